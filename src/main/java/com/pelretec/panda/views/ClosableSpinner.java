package com.pelretec.panda.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells its listener when its open popup closes, whether the user dismissed it or
 * the owner closed it through onDetachedFromWindow.
 */
public class ClosableSpinner extends Spinner {

    public interface ClosableSpinnerListener {
        void onPopupDismissed();
    }

    private ClosableSpinnerListener mListener;
    private boolean mOpened;

    public ClosableSpinner(Context context) {
        super(context);
    }

    public ClosableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClosableSpinnerListener(ClosableSpinnerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        mOpened = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The window gets its focus back when the popup is gone.
        if (hasWindowFocus) {
            popupClosed();
        }
    }

    /**
     * Closes the popup (the Spinner dismisses it here).
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        popupClosed();
    }

    private void popupClosed() {
        if (mOpened) {
            mOpened = false;
            if (mListener != null) {
                mListener.onPopupDismissed();
            }
        }
    }
}
