/*
 * Builds the home screen as a two-section header list. Section 0 shows configured activity tiles
 * from the HomeScreenModel passed in the intent, and section 1 shows TTSection rows loaded from
 * the database. When fine-location permission is granted, a Google API client connects, and
 * onConnected then lets updateSections sort the sections by distance from the last known location.
 * Database update events on the Panda bus re-query the sections and refresh the adapter. Tapping a
 * section synchronizes it through the main service and opens TabActivity for it only when the sync
 * succeeds.
 */
package com.pelretec.evp.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.HSActivityModel;
import com.pelretec.panda.HomeScreenModel;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.api.PandaAPI;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.pelretec.thirdparty.headerlistview.HeaderListView;
import com.pelretec.thirdparty.headerlistview.SectionAdapter;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.triptale.base.R;

public class HomeScreenActivity extends PandaFragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    protected HomeScreenAdapter mAdapter;
    HomeScreenModel homeScreenModel;
    /**
     * Rows of section 1. They are replaced on every updateSections call, and a database error sets
     * an empty list.
     */
    List<TTSection> sections;
    /**
     * Built only when fine-location permission is held at creation and null otherwise, which
     * onStop and updateSections check.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Overwritten by every location update, but sorting reads a fresh getLastLocation in
     * updateSections rather than this stored value.
     */
    private Location mLastLocation;
    protected LocationRequest mLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // connect() is asynchronous, so the first updateSections call below runs without a
        // connected client and keeps the query order.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        }

        // Registering makes databaseContentUpdate receive each posted DatabaseContentUpdatedEvent.
        getPandaDbEventBus().register(this);
        // homeScreenModel must be read before updateSections and before the adapter exists, since
        // both dereference it.
        homeScreenModel = (HomeScreenModel) this.getIntent().getSerializableExtra("homeScreenModel");

        updateSections();

        HeaderListView listView = new HeaderListView(this);
        mAdapter = new HomeScreenAdapter();
        listView.setAdapter(mAdapter);
        setContentView(listView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getIdentifier returns 0 when no matching resource exists, so app event logging is only
        // switched on and off when the app defines that id.
        if (getResources().getIdentifier("facebook_app_id", "strings", getPackageName()) != 0)
            AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getResources().getIdentifier("facebook_app_id", "strings", getPackageName()) != 0)
            AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The client is null when permission was missing at creation, so there is then nothing to
        // disconnect.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Reloads sections by homeScreenModel.sectionSortMode: "name_ascending" sorts by name in the
     * query, "user_location" sorts in memory by distance, any other mode keeps the query order.
     * On a database error the list becomes empty.
     */
    private void updateSections() {
        try {
            // A null sort mode matches neither string, so it falls through to queryForAll with no
            // sorting.
            String sectionSortMode = homeScreenModel.sectionSortMode;
            if ("name_ascending".equals(sectionSortMode)) {
                sections = getPandaDbHelper().getSectionDao().queryBuilder().orderBy("name", true).query();
            } else {
                sections = getPandaDbHelper().getSectionDao().queryForAll();
                // Distance sorting needs permission, a connected client and a last known location.
                // If any of them is missing, the list stays in queryForAll order, as it does in
                // onCreate before the client connects.
                if ("user_location".equals(sectionSortMode) && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLastLocation != null) {
                            Collections.sort(sections, new SectionsDistanceComparator(mLastLocation));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // An empty list keeps numberOfRows and getRowView working after a failed query.
            sections = new ArrayList<>();
        }
    }


    /**
     * Orders sections by straight-line distance from one fixed location, nearest first.
     */
    public class SectionsDistanceComparator implements Comparator<TTSection> {

        private Location mLocation;

        public SectionsDistanceComparator(Location mLocation) {
            this.mLocation = mLocation;
        }

        @Override
        public int compare(TTSection s1, TTSection s2) {
            // Without a location every pair compares equal, and because Collections.sort is stable
            // the original order stays.
            if (mLocation == null) return 0;

            // Temporary Location objects carry only the section coordinates so that
            // Location.distanceTo can give the distance in meters; the provider names are only
            // labels.
            Location l1 = new Location("locationSection1");
            l1.setLongitude(s1.longitude);
            l1.setLatitude(s1.latitude);
            Location l2 = new Location("locationSection2");
            l2.setLongitude(s2.longitude);
            l2.setLatitude(s2.latitude);

            float sDistance1 = l1.distanceTo(mLocation);
            float sDistance2 = l2.distanceTo(mLocation);

            // 300 plus twice the distance grows with the distance, so comparing these values gives
            // the same order as comparing raw distances. For example, 100 m and 250 m become 500
            // and 800, which returns -1 and places s1 first.
            double sOrderNumber1 = 300 + 2 * sDistance1;
            double sOrderNumber2 = 300 + 2 * sDistance2;

            return sOrderNumber1 < sOrderNumber2 ? -1 : sOrderNumber2 < sOrderNumber1 ? 1 : 0;
        }
    }


    /**
     * Re-queries the sections with the current sort mode and redraws both list sections whenever
     * the database content changes.
     */
    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        this.updateSections();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The client connects after onCreate, so the sections are sorted by distance once it is
        // connected. Continuous high-accuracy updates then only refresh mLastLocation; the list is
        // re-sorted only on the next updateSections call.
        updateSections();
        mAdapter.notifyDataSetChanged();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Each new fix is delivered to onLocationChanged, because this activity is passed as
            // the listener.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000); // Update location every second
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the stored field changes; the list order is not touched here.
        mLastLocation = location;
    }

    /**
     * Nothing reacts here; while the client is disconnected, updateSections falls back to query
     * order.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Shows a spinner while the section syncs. The dialog is dismissed on both outcomes, but
     * TabActivity opens only when success is true.
     */
    private void openTabActivityWithSectionId(final int sectionId) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(this.getString(R.string.loading));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        MainActivity.getService().synchronizeSection(sectionId, new PandaAPI.OnSyncCompleteHandler() {
            @Override
            public void onSyncComplete(boolean success) {
                progress.dismiss();

                if (success) {
                    // The static sectionId is set before TabActivity starts, so code reading it
                    // during that launch sees the chosen section.
                    PandaDbHelper.sectionId = sectionId;
                    Intent intent = new Intent(getApplicationContext(), TabActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("multipleSectionBundle", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity triggers a redraw of the rows, including HomeScreenMapActivity,
        // which the header starts with request code 1.
        mAdapter.notifyDataSetChanged();
    }

    //// End of main class methods.

    //// HomeScreenAdapter class.
    private class HomeScreenAdapter extends SectionAdapter {
        public HomeScreenAdapter() {
            super();
        }

        /**
         * Section 0 holds one row per HSActivityModel, and section 1 holds one row per TTSection,
         * with a header carrying the title and the list/map buttons.
         */
        @Override
        public int numberOfSections() {
            return 2;
        }

        @Override
        public int numberOfRows(int section) {
            // Section 0 counts the HS activities and any other index counts the TTSection list, so
            // both lists must be non-null before the list first draws.
            return (section == 0 ? homeScreenModel.hsActivities.size() : sections.size());
        }

        @Override
        public Object getRowItem(int section, int row) {
            // No row items are exposed; onRowItemClick resolves clicks by section and row index
            // instead.
            return null;
        }

        @Override
        public boolean hasSectionHeaderView(int section) {
           // Only the database section gets a header; section 0 starts at the top without one.
           return (section == 1);
        }



        @Override
        public View getRowView(int section, int row, View convertView, ViewGroup parent) {

            if (section == 0) {
                // Both sections recycle through the same pool, so the tag tells which layout a
                // convertView holds. A view from the other layout is inflated anew instead of
                // being reused.
                if (convertView == null || !convertView.getTag().equals("hsactivity")) {
                    convertView = HomeScreenActivity.this.getLayoutInflater().
                            inflate(HomeScreenActivity.this.getResources().
                                    getLayout(R.layout.home_screen_hsactivity_row_view), null);
                    convertView.setTag("hsactivity");
                }

                final HSActivityModel hsaModel = homeScreenModel.hsActivities.get(row);

                // First get view controls from convertView.
                Button mainButton = (Button) convertView.findViewById(R.id.mainButton);
                TextView mainTextView1 = (TextView) convertView.findViewById(R.id.mainTextView1);
                TextView mainTextView2 = (TextView) convertView.findViewById(R.id.mainTextView2);

                // buttonText decides whether the tile shows any text; without it only the
                // background image remains.
                if (hsaModel.buttonText != null) {
                    // A recycled view may come from a row that hid its text controls.
                    mainButton.setVisibility(View.VISIBLE);
                    mainTextView1.setVisibility(View.VISIBLE);
                    mainTextView2.setVisibility(View.VISIBLE);
                    mainButton.setText(hsaModel.buttonText.toUpperCase());
                    mainButton.setTextColor(Color.parseColor("#ffffff"));
                    mainButton.setBackgroundColor(hsaModel.buttonColor);

                    mainButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Every tile button opens GameActivity; the row's model does not
                            // change the target.
                            Intent intent = new Intent(getApplicationContext(), GameActivity.class);
                            startActivity(intent);
                        }
                    });

                    PandaFontHelper.setFontToTextView(HomeScreenActivity.this,
                                                      mainTextView1,
                                                      PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                    mainTextView1.setTextColor(Color.parseColor("#ffffff"));
                    mainTextView1.setText(hsaModel.heading1);

                    PandaFontHelper.setFontToTextView(HomeScreenActivity.this,
                                                      mainTextView2,
                                                      PandaFontHelper.FontKind.REGULAR);
                    mainTextView2.setTextColor(Color.parseColor("#ffffff"));
                    mainTextView2.setText(hsaModel.heading2);
                }
                else {
                    // Hide all of text controls.
                    mainButton.setVisibility(View.INVISIBLE);
                    mainTextView1.setVisibility(View.INVISIBLE);
                    mainTextView2.setVisibility(View.INVISIBLE);
                }

                ImageView mainImageView = (ImageView) convertView.findViewById(R.id.mainImageView);

                Drawable drawable;

                // The lookup order is bundled drawable, then asset, then remote, and
                // backgroundImageUrl also serves as the local resource name.
                drawable = PandaImageHandler.tryGetDrawableFromDrawables(getApplicationContext(), hsaModel.backgroundImageUrl);
                if (drawable == null) {
                    drawable = PandaImageHandler.tryGetDrawableFromAssets(getApplicationContext(), hsaModel.backgroundImageUrl);
                }

                if (drawable != null) {
                    // In case local drawable or asset found, set it.
                    mainImageView.setImageDrawable(drawable);
                }
                else {
                    // Use Cloudinary displayer here.
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // The screen width is converted from pixels to dp. A 1080 px wide screen at
                    // density 3.0 gives 360, requested as a 360 by 360 fill image.
                    float density = getResources().getDisplayMetrics().density;

                    // Assuming the quadratic view.
                    Integer dimension = new Integer((int)(size.x / density));

                    PandaImageHandler.tryDisplayFromCloudinary(hsaModel.backgroundImageUrl, mainImageView,
                                                               "fill", dimension, dimension, null, true);
                }
            } else {
                if (convertView == null || !convertView.getTag().equals("section")) {
                    convertView = HomeScreenActivity.this.
                            getLayoutInflater().inflate(
                                    HomeScreenActivity.this.getResources().
                                            getLayout(R.layout.home_screen_section_row_view), null);
                    convertView.setTag("section");
                }
                TTSection sectionObject = sections.get(row);


                TextView textViewSectionTitle = (TextView) convertView.findViewById(R.id.mainTextView);
                ImageView imageViewSection = (ImageView) convertView.findViewById(R.id.mainImageView);

                // Calculate the width of the view.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // We need to exclude default screen contents paddings, manually measured.
                final float padding = 14;
                float density = getResources().getDisplayMetrics().density;
                // The width is the screen width in dp minus the padding on both sides: 1080 px at
                // density 3.0 gives 360 − 28 = 332. The height is a fixed 120.
                Integer viewWidth = new Integer((int)(size.x / density - 2 * padding));
                Integer viewHeight = new Integer(120);

                // Try to find local drawable or local asset with the name of the given URL.
                Drawable drawable = PandaImageHandler.tryGetDrawableFromDrawables(getApplicationContext(), sectionObject.imageUrl);
                if (drawable == null) {
                    drawable = PandaImageHandler.tryGetDrawableFromAssets(getApplicationContext(), sectionObject.imageUrl);
                }

                if (drawable != null) {
                    // In case local drawable or asset found, set it.
                    imageViewSection.setImageDrawable(drawable);
                }
                else {
                    // Use Cloudinary displayer here.
                    PandaImageHandler.tryDisplayFromCloudinary(sectionObject.imageUrl, imageViewSection,
                                                               "fill", viewWidth, viewHeight, null, true);
                }

                // The tag carries this row's section, and the listener is rebound on every call,
                // so a click reads the right section even in a recycled view. Both this image and
                // onRowItemClick lead to openTabActivityWithSectionId.
                imageViewSection.setTag(sectionObject);
                imageViewSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TTSection sectionObject = (TTSection) v.getTag();
                        openTabActivityWithSectionId(sectionObject.id);
                    }
                });

                PandaFontHelper.setFontToTextView(HomeScreenActivity.this,
                        textViewSectionTitle,
                        PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                textViewSectionTitle.setText(sectionObject.name);
                textViewSectionTitle.setTextColor(Color.parseColor("#ffffff"));
            }

            return convertView;
        }

        @Override
        public int getSectionHeaderViewTypeCount() {
            // Two header types, chosen by section % 2, give sections 0 and 1 separate recycling
            // types.
            return 2;
        }

        @Override
        public int getSectionHeaderItemViewType(int section) {
            return section % 2;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // A recycled header is reused as is. The title is only overwritten when the configured
            // title is non-empty, so an empty title keeps the text from the layout or from an
            // earlier bind.
            if (convertView == null) {
                convertView = HomeScreenActivity.this.getLayoutInflater().
                        inflate(HomeScreenActivity.this.getResources().
                                getLayout(R.layout.home_screen_section_header_view), null);
            }

            final int colorOn = R.color.theme_accent_color;
            final int colorOff = R.color.gray_light;

            TextView sectionTitle = (TextView)convertView.findViewById(R.id.textView);
            Button listButton = (Button)convertView.findViewById(R.id.listButton);
            Button mapButton = (Button)convertView.findViewById(R.id.mapButton);

            // Get section title from the config, fill it, and set font.
            String title = homeScreenModel.sectionTitle;
            if (title != null && !title.equals("")) {
                // First set font into the control.
                PandaFontHelper.setFontToTextView(HomeScreenActivity.this,
                                                  sectionTitle,
                                                  PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                // After that set any text into the control or this changes will be lost.
                sectionTitle.setText(title);
            }


            // In map mode the list button is tinted with the accent color as the active choice,
            // and the map button is tinted gray. Both lookups take the left compound drawable, so
            // the layout must give each button one.
            if (homeScreenModel.showMapView) {
                    listButton.setCompoundDrawablePadding(30);
                    Drawable drawable = listButton.getCompoundDrawables()[0];
                    drawable.setColorFilter(getApplicationContext().getResources().getColor(colorOn), PorterDuff.Mode.SRC_IN);
                    listButton.setTextColor(getApplicationContext().getResources().getColor(colorOn));


                    mapButton.setCompoundDrawablePadding(30);
                    drawable = mapButton.getCompoundDrawables()[0];
                    drawable.setColorFilter(getApplicationContext().getResources().getColor(colorOff), PorterDuff.Mode.SRC_IN);
                    mapButton.setTextColor(getApplicationContext().getResources().getColor(colorOff));

                    mapButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Started for a result so that returning from the map runs
                            // onActivityResult and refreshes the list.
                            Intent intent = new Intent(getApplicationContext(), HomeScreenMapActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });
                }
            else {
                // Hide both of the buttons in the case of there is not need in them,
                // and set distance between header and title of the section.
                listButton.setVisibility(View.GONE);
                mapButton.setVisibility(View.GONE);

                // setPadding takes pixels, so the title gets 39 px above and below at any screen
                // density.
                int paddingValue = 13;

                sectionTitle.setPadding(0, paddingValue * 3, 0, paddingValue * 3);
            }


            return convertView;
        }

        @Override
        public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            super.onRowItemClick(parent, view, section, row, id);

            // Only rows of section 1 are sections; section 0's rows act through their own button.
            if (section == 1) {
                TTSection sectionObject = sections.get(row);
                openTabActivityWithSectionId(sectionObject.id);
            }
        }
    }
    //// End of HomeScreenAdapter class.
}
