// Stand-in for android-pdfview (served in no version): told when a swipe turns PDFView's page.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
