/*
 * Shows a fixed "all places" screen: a title, a collapsible description area, a place list
 * fragment and a small map fragment, with both fragments added in onCreate. The activity registers
 * itself with the map fragment, so onMapAttached runs once a GoogleMap is ready. It then turns the
 * map into a static preview whose taps open GroupMapActivity for the all-places group. onStart
 * runs after onCreate and applies dark-theme colours to the list fragment's view and the title
 * container. The options menu and its share item appear only when both configuration checks pass.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.AllGroupMapFragment;
import com.pelretec.evp.AllGroupPlacesFragment;
import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.views.CollapsableLinearLayout;
import com.pelretec.panda.views.ExpandableTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.triptale.base.R;

public class AllGroupActivity extends PandaFragmentActivity implements PandaSupportMapFragment.MapAttachedListener {

    protected TextView mNameTextView;
    protected ImageButton mExpandButton;
    protected ExpandableTextView mDescriptionTextView;
    protected AllGroupPlacesFragment mPlaceListFragment;
    protected GroupMapFragment mMapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        setupToolbar(getString(R.string.all_places));
        // The screen background starts as the light-theme colour and switches to the dark one when
        // the theme_light resource is false.
        int backgroundColorResourceId = R.color.light_theme_background;
        Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
        if (!lightTheme)
            backgroundColorResourceId = R.color.dark_theme_background;
        final View v = findViewById(R.id.group_layout);
        v.setBackgroundResource(backgroundColorResourceId);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mPlaceListFragment = AllGroupPlacesFragment.newInstance();
        // Both fragments replace whatever their containers hold (a recreated screen gets its old
        // ones back); both go in one transaction, so they appear together.
        ft.replace(R.id.activity_group_listcontainer, mPlaceListFragment);
        mMapFragment = AllGroupMapFragment.newInstance();
        // Registering here, before the commit, means the callback is in place by the time the
        // fragment has a map to report.
        mMapFragment.setMapFragmentAttachedListener(this);
        mMapFragment.setZoomToBoundsPadding(75);
        ft.replace(R.id.activity_group_mapcontainer, mMapFragment);
        ft.commit();
        mNameTextView = (TextView) findViewById(R.id.activity_group_name);
        PandaFontHelper.setFontToTextView(this, mNameTextView,
                PandaFontHelper.FontKind.CONDENSED_MEDIUM);
        mNameTextView.setText(getString(R.string.all_places));
        // This needs mNameTextView's layout to be inflated already, since it looks up views in the
        // same content view.
        setupDescription();
    }

    private void setupDescription() {
        final CollapsableLinearLayout expandButtonLayout = (CollapsableLinearLayout) findViewById(
                R.id.activity_group_expandbutton_layout);
        expandButtonLayout.setAnimationDuration(350);
        mExpandButton = (ImageButton) findViewById(R.id.activity_group_expandbutton);
        // One listener is shared by the arrow button, the "read more" link and the invisible text
        // button, so every one of them collapses or expands in the same way. Toggling the button
        // layout and the text together keeps the two in step.
        final View.OnClickListener expandListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                expandButtonLayout.toggleGone();
                mDescriptionTextView.toggle();
            }
        };
        mExpandButton.setOnClickListener(expandListener);
        final TextView readMoreView = (TextView) findViewById(R.id.activity_group_readmore);
        final SpannableString content = new SpannableString(getResources().getString(R.string.read_more));
        // The underline spans the whole string, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        readMoreView.setText(content);
        readMoreView.setOnClickListener(expandListener);
        final Button invisibleTextExpandButton = (Button) findViewById(
                R.id.activity_group_text_expandbutton);
        invisibleTextExpandButton.setOnClickListener(expandListener);
        mDescriptionTextView = (ExpandableTextView) findViewById(
                R.id.activity_group_description);
        PandaFontHelper.setFontToTextView(this, mDescriptionTextView,
                PandaFontHelper.FontKind.REGULAR);
        mDescriptionTextView.setAnimationDuration(350);
        final String description = "";
        // With text, the line count is known only after layout, so the decision waits for the
        // first global layout pass. Without text, the whole description block is hidden instead.
        if (!TextUtils.isEmpty(description)) {
            mDescriptionTextView.setText(description);
            mDescriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first, so it runs only once and is not
                            // called again on later layout passes.
                            mDescriptionTextView
                                    .getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            // Short texts of 1 to 6 lines are shown in full and the expand
                            // controls are hidden. A 7-line text, for example, is clipped to 4
                            // lines, and the controls stay visible to expand it.
                            if (mDescriptionTextView.getLayout().getLineCount() < 7) {
                                mDescriptionTextView.setMaxLines(1000);
                                expandButtonLayout.setVisibility(View.GONE);
                                invisibleTextExpandButton.setVisibility(View.GONE);
                            } else {
                                mDescriptionTextView.setMaxLines(4);
                            }
                        }
                    });
        } else {
            final LinearLayout metaLayout = (LinearLayout) findViewById(
                    R.id.activity_group_description_metalayout);
            metaLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // super.onStart runs first so that the fragment committed in onCreate has created its view
        // before getView is called below.
        super.onStart();
        Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
        if (!lightTheme) {
            int backgroundColorResourceId = R.color.dark_theme_background;
            mPlaceListFragment.getView().setBackgroundResource(backgroundColorResourceId);
            int color = getResources().getColor(backgroundColorResourceId);
            int border = Color.parseColor("#000000");
            float radius = 0;
            // The dark background colour is passed twice, black is passed as the border colour,
            // and 1 and a zero radius complete the call, giving the title container a
            // square-cornered shape.
            Drawable shape = generateShape(color, color, border, 1, radius);
            View container = findViewById(R.id.group_text_container);
            container.setBackground(shape);
            TextView textView = (TextView) container.findViewById(R.id.activity_group_name);
            textView.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when group sharing is among the active sharing features and
        // place favoriting is enabled. Returning false in any other case means no options menu is
        // shown.
        if (PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup) &&
                PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {

            getMenuInflater().inflate(R.menu.menu_group, menu);
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            shareGroup();
        }
        // super is called for every item, including home and share, after the local handling.
        return super.onOptionsItemSelected(item);
    }

    public void shareGroup() {
    }

    @Override
    public void onMapAttached(final GoogleMap map) {
        // Location button, zoom controls and all gestures are turned off, and info-window clicks
        // are cleared, so the map works as a non-interactive preview.
        final UiSettings settings = map.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(false);
        map.setOnInfoWindowClickListener(null);
        final GoogleMap.OnMapClickListener listener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng point) {
                Intent intent = new Intent(AllGroupActivity.this, GroupMapActivity.class);
                // -2 stands for the "all places" pseudo group
                intent.putExtra("content_autoid", GroupMapActivity.ALL_PLACES_GROUP);
                startActivity(intent);
            }
        };
        map.setOnMapClickListener(listener);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(final Marker marker) {
                // A marker tap reuses the map-click listener, which ignores the point, so passing
                // null is harmless. Returning true consumes the tap, so the map's default marker
                // handling (info window, camera move) does not run.
                listener.onMapClick(null);
                return true;
            }
        });
    }
}
