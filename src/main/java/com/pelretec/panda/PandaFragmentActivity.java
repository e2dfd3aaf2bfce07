/*
 * Base activity that takes moduleId from the launching intent, reports a screen view to
 * PandaAnalytics on every resume, and sets up a toolbar with a back button and a custom-font
 * title. The toolbar helpers need R.id.toolbar and R.id.toolbar_title in the current layout, so
 * setupToolbar belongs after the content view is set. The class also exposes the application's
 * database helper, event bus and configuration, builds a SharingUtility from that configuration,
 * and creates gradient shapes.
 */
package com.pelretec.panda;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelretec.panda.model.PandaDbHelper;
import com.squareup.otto.Bus;

import net.triptale.base.R;

public abstract class PandaFragmentActivity extends AppCompatActivity {
    /**
     * Public so it can be set before onResume to replace the class-derived screen name.
     */
    public String trackedViewName;
    public String moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // moduleId stays null when the intent has no extras or no "moduleId" key.
       Bundle extras = getIntent().getExtras();
       if (extras != null) {
           this.moduleId = extras.getString("moduleId");
       }
    }

    /**
     * Runs on every resume, including a return from another activity, so one screen can be
     * reported many times. Example: "PlaceDetailActivity" is sent as "PlaceDetailViewController".
     */
    public void onResume() {
        super.onResume();
        String screenName;
        if (this.trackedViewName != null) {
            screenName = this.trackedViewName;
        } else {
            screenName = this.getClass().getSimpleName().replace("Activity", "ViewController");
        }
        PandaAnalytics.sendView(screenName);
    }

    /**
     * Needs the current layout to contain R.id.toolbar and R.id.toolbar_title; a null or empty
     * title falls back to the app name.
     */
    protected void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title shows in toolbar_title, not as the action bar's own title beside it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Set after the action bar setup so this drawable replaces the default up indicator.
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.button_back));

        // Navigation Icon Clickable
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow behaves like the system Back key, finishing or popping this screen,
                // not navigating up to a parent activity.
                onBackPressed();
            }
        });
        TextView titleView = (TextView)findViewById(R.id.toolbar_title);
        PandaFontHelper.setFontToTextView(this, titleView, PandaFontHelper.FontKind.REGULAR);

        if (TextUtils.isEmpty(title)) {
            titleView.setText(this.getString(R.string.app_name));
        } else {
            titleView.setText(title);
        }
    }

    /**
     * Has no null check, so the layout must contain toolbar_title.
     */
    protected void setToolbarTitle(String title) {
        TextView titleView = (TextView)findViewById(R.id.toolbar_title);
        titleView.setText(title);
    }

    public String getToolbarTitle() {
        TextView titleView = (TextView)findViewById(R.id.toolbar_title);
        return titleView.getText().toString();
    }

    /**
     * Tolerates layouts without a toolbar; GONE also removes the space it took.
     */
    protected void hideToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 when there are no extras or no key, because Bundle.getInt defaults to 0, so 0
     * cannot be told apart from a missing id.
     */
    protected int getAutoIdArgument() {
        int autoID = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            autoID = extras.getInt(PandaGlobal.ARGUMENT_CONTENT_AUTOID);
        }

        return autoID;
    }

    protected PandaDbHelper getPandaDbHelper() {
        return ((PandaApplication)getApplication()).getDbHelper();
    }

    protected Bus getPandaDbEventBus() {
        return ((PandaApplication)getApplication()).getDbEventBus();
    }

    protected PandaApplication getPandaApplication() {
        return ((PandaApplication)getApplication());
    }

    protected SharingUtility getSharingUtility() {
        return this.getSharingUtility(null);
    }

    /**
     * chooserTitle may be null, which is what the no-argument overload passes. The app name comes
     * from the manifest label resource; a literal label leaves labelRes at 0 and getString then
     * throws Resources.NotFoundException.
     */
    protected SharingUtility getSharingUtility(String chooserTitle) {
        int stringId = this.getApplicationInfo().labelRes;
        return new SharingUtility(this, getPandaApplication().getPandaConfiguration().getSharingConfiguration(), chooserTitle, this.getString(stringId));
    }

    /**
     * BOTTOM_TOP puts colorStart at the bottom and colorEnd at the top; stroke_size and radius are
     * in pixels, and radius applies to all four corners.
     */
    protected static Drawable generateShape(int colorStart, int colorEnd, int stroke_color, int stroke_size, float radius) {
        Drawable shape;
        int[] colorPlaces = new int[2];
        colorPlaces[0] = colorStart;
        colorPlaces[1] = colorEnd;
        shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colorPlaces);
        ((GradientDrawable) shape).setStroke(stroke_size, stroke_color);
        ((GradientDrawable) shape).setCornerRadius(radius);

        return shape;
    }
}
