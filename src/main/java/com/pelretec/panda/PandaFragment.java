/*
 * Base fragment that reports a screen view to PandaAnalytics each time the fragment is made
 * visible to the user and, when hosted in a TabActivity, tells that activity which screen is
 * showing. The screen name is trackedViewName when set, otherwise one derived from the class name.
 * Subclasses also get the application's database helper and event bus, plus two bitmap helpers
 * that crop a full-width strip whose height is given in dip at screen scale.
 */
package com.pelretec.panda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.squareup.otto.Bus;

public abstract class PandaFragment extends Fragment {
    /**
     * Set by callers through setModuleId; protected so subclasses can read it.
     */
    protected String moduleId;
    /**
     * When non-null, replaces the class-derived name sent as the screen name.
     */
    protected String trackedViewName;

    public PandaFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tracking runs only when the hint becomes true; a false hint just passes through to the
     * superclass.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            onFragmentBecameVisible();
        }
    }

    /**
     * If getActivity() is null the instanceof test fails, so only the analytics call happens.
     */
    protected void onFragmentBecameVisible() {
        String screenName = this.getFragmentName();
        PandaAnalytics.sendView(screenName);
        if (this.getActivity() instanceof TabActivity) {
            TabActivity parentActivity = (TabActivity)this.getActivity();
            parentActivity.setCurrentlyDisplayedFragmentName(screenName);
        }
    }

    protected String getFragmentName() {
        String screenName;
        if (this.trackedViewName != null) {
            screenName = this.trackedViewName;
        } else {
            // Example: "PlaceListFragment" becomes "PlaceListViewController"; replace acts on
            // every occurrence of "Fragment" in the name.
            screenName = this.getClass().getSimpleName().replace("Fragment", "ViewController");
        }
        return screenName;
    }

    /**
     * Returns null while detached instead of throwing; the application must be a PandaApplication
     * or the cast throws ClassCastException.
     */
    protected PandaDbHelper getPandaDbHelper() {
        PandaDbHelper helper = null;
        if (getActivity() != null) {
            PandaApplication app = ((PandaApplication)getActivity().getApplication());
            if (app != null) {
                helper = app.getDbHelper();
            }
        }

        return helper;
    }

    protected PandaFragmentActivity getPandaActivity() {
        return (PandaFragmentActivity)getActivity();
    }

    /**
     * Unlike getPandaDbHelper there is no null check, so calling this while detached throws
     * NullPointerException.
     */
    protected Bus getPandaDbEventBus() {
        return ((PandaApplication)getActivity().getApplication()).getDbEventBus();
    }


    /**
     * Example: at density 3.0, 100 dip gives 300 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Keeps the full bitmap width and starts 20% down. The crop must fit: y plus croppedHeight may
     * not exceed the bitmap height, or createBitmap throws IllegalArgumentException. Example: a
     * 1440 px tall bitmap gives y = 288; a 600 px crop covers rows 288 to 887.
     */
    public Bitmap bitmapCroppedToHeightDip(Bitmap bitmap, float heightDip) {
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        // Bitmap width over screen width. E.g. a 2160 px bitmap on a
        // 1080 px screen gives 2.0, so 100 dip at density 3 crops 600 px.
        float widthRatio = imageWidth / (float)size.x;
        // Scaling the dip height by widthRatio means that once the bitmap is drawn at screen
        // width, the strip is heightDip tall on screen.
        int croppedWidth = (int)imageWidth, croppedHeight = (int)(widthRatio * dipToPixels(getActivity().getApplicationContext(), heightDip));
        int x = 0, y = (int)(imageHeight * 0.20f);
        Bitmap croppedHeaderBitmap = Bitmap.createBitmap(bitmap, x, y, croppedWidth, croppedHeight, null, false);

        return croppedHeaderBitmap;
    }

    /**
     * Same calculation as bitmapCroppedToHeightDip, but the strip starts at the top row, so
     * croppedHeight only has to fit within the bitmap height.
     */
    public Bitmap bitmapMoreCroppedToHeightDip(Bitmap bitmap, float heightDip) {
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        float widthRatio = imageWidth / (float)size.x;
        int croppedWidth = (int)imageWidth, croppedHeight = (int)(widthRatio * dipToPixels(getActivity().getApplicationContext(), heightDip));
        int x = 0, y = 0;
        Bitmap croppedHeaderBitmap = Bitmap.createBitmap(bitmap, x, y, croppedWidth, croppedHeight, null, false);

        return croppedHeaderBitmap;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }
}
