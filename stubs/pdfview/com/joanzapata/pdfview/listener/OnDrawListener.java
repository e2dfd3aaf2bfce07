// Stand-in for android-pdfview (served in no version): draws over PDFView's page after the page.
package com.joanzapata.pdfview.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    void onDraw(Canvas canvas, int page);
}
