// Stand-in for android-pdfview (served in no version): told when PDFView has opened its document.
package com.joanzapata.pdfview.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
