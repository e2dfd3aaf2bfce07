// Stand-in for android-pdfview's PDFView (served in no version), with the members the app calls:
// shows a PDF asset one page at a time, rendered by the framework's PdfRenderer; a horizontal
// swipe turns the page when enabled. No minimap is drawn. PdfRenderer needs API 21.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFView extends View {

    private PdfRenderer renderer;
    private int currentPage;
    private float zoom = 1f;
    private Bitmap pageBitmap;
    private boolean swipeEnabled;
    private OnDrawListener drawListener;
    private OnLoadCompleteListener loadListener;
    private OnPageChangeListener pageChangeListener;
    private final GestureDetector swipeDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int page = currentPage + (velocityX < 0 ? 1 : -1);
                if (Math.abs(velocityX) < Math.abs(velocityY) || page < 0 || page >= renderer.getPageCount()) {
                    return false;
                }
                currentPage = page;
                loadPages();
                if (pageChangeListener != null) {
                    pageChangeListener.onPageChanged(page + 1, renderer.getPageCount());
                }
                return true;
            }
        });
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public void resetZoom() {
        zoom = 1f;
    }

    public void zoomTo(float zoom) {
        this.zoom = zoom;
    }

    /**
     * The width of the current page when the whole page fits the view.
     */
    public float getOptimalPageWidth() {
        PdfRenderer.Page page = renderer.openPage(currentPage);
        float width = page.getWidth() * fitScale(page);
        page.close();
        return width;
    }

    /**
     * Renders the current page at its fitting size times the zoom.
     */
    public void loadPages() {
        PdfRenderer.Page page = renderer.openPage(currentPage);
        float scale = fitScale(page) * zoom;
        pageBitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)),
                Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        pageBitmap.eraseColor(Color.WHITE);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        page.render(pageBitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        invalidate();
    }

    private float fitScale(PdfRenderer.Page page) {
        return Math.min((float) getWidth() / page.getWidth(), (float) getHeight() / page.getHeight());
    }

    /**
     * The load listener hears of the document once the view has its size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw == 0 && w > 0) {
            reportLoaded();
        }
    }

    private void reportLoaded() {
        if (renderer != null && loadListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    loadListener.loadComplete(renderer.getPageCount());
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageBitmap != null) {
            canvas.drawBitmap(pageBitmap, (getWidth() - pageBitmap.getWidth()) / 2f, 0, null);
            if (drawListener != null) {
                drawListener.onDraw(canvas, currentPage);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && renderer != null ? swipeDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    public class Configurator {
        private final String assetName;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        /**
         * No minimap is drawn either way.
         */
        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            swipeEnabled = enableSwipe;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            drawListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            loadListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChangeListener = listener;
            return this;
        }

        /**
         * PdfRenderer needs a seekable file: the asset is copied to the cache first.
         */
        public void load() {
            try {
                File file = new File(getContext().getCacheDir(), new File(assetName).getName());
                InputStream in = getContext().getAssets().open(assetName);
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                currentPage = 0;
            } catch (IOException e) {
                Log.e("PDFView", "cannot open " + assetName, e);
                return;
            }
            if (getWidth() > 0) {
                reportLoaded();
            }
        }
    }
}
