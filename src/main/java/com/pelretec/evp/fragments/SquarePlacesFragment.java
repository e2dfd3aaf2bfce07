/*
 * Shows places in a two-column grid, leaving the query that supplies them to subclasses through
 * queryPlaces. refreshData swaps the list that the inner adapter reads directly, tells the
 * adapter, and restores the scroll position saved in onPause. When fine location permission is
 * granted, a Google Play services client delivers location updates; a first fix or a move of more
 * than 100 meters stores the location, clears the distance-sorted flag and refreshes. Module
 * settings loaded in onCreate decide whether places are sorted by the user's location and whether
 * distances are shown. Database update events reach the grid through a private bus subscriber
 * registered in onCreate and removed in onDestroy.
 */
package com.pelretec.evp.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.triptale.base.R;

public abstract class SquarePlacesFragment extends PandaFragment implements PandaTabFragment, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Log tag for this fragment.
     */
    public static final String Tag = "PlacesTabFragment";
    /**
     * Bundle key under which the module id survives recreation.
     */
    static final String STATE_MODULE_ID = "moduleId";

    protected RecyclerView.LayoutManager mLayoutManager;

    protected RecyclerView mGridView;
    protected SquarePlacesAdapter mArrayAdapter;
    /**
     * Sorting by distance happens only when this holds "user_location"; it stays null when the
     * module has no block settings.
     */
    protected String sortMode;
    /** Provides the entry point to Google Play services. */
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    /** Represents a geographical location. */
    protected Location mLastLocation;
    /**
     * Scroll position of the grid, captured in onPause and applied again on each refreshData.
     */
    protected Parcelable state;
    /**
     * Thumbnail width in density-independent pixels, computed in the adapter's constructor; while
     * it is 0 the adapter shows the no-image placeholder instead of loading a thumbnail.
     */
    private int viewholderWidth = 0;
    /**
     * Thumbnail height passed to the Cloudinary loader together with the width.
     */
    private int viewholderHeight = 0;
    /**
     * Shared with the adapter, which reads this list for every count, bind and click, so replacing
     * it must be followed by notifyDataSetChanged.
     */
    protected List<Place> mPlaces = new ArrayList<Place>();
    /**
     * True once the current list is known to be in distance order; a new location clears it so the
     * order can be recomputed.
     */
    protected boolean isSortedByDistance = false;
    /**
     * Decided once in onCreate; it is false without location permission, whatever the settings
     * say.
     */
    protected boolean showDistance = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A grid that the pager gets back from the saved state (after a rotation) has only the
        // module id it saved.
        if (savedInstanceState != null) {
            // This must run before the settings lookup below, which is keyed by the module id.
            moduleId = savedInstanceState.getString(STATE_MODULE_ID);
        }

        //Get the sortmode for this fragment
        PandaPlacesBlockSettings settings = (PandaPlacesBlockSettings)(PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId));
        if (settings != null) {
            sortMode = settings.getPlacesSortMode();
        }

        // Without the permission no client is built, so mGoogleApiClient stays null and every
        // later use checks for null.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleApiClient.connect();
            showDistance = showDistance();
        } else {
            showDistance = false;
        }

        // Paired with the unregister in onDestroy, so the bus holds no reference to a destroyed
        // fragment.
        getPandaDbEventBus().register(mDbUpdateSubscriber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_places, container, false);

        mGridView = (RecyclerView) view.findViewById(R.id.fragment_places_gridview);
        if (mGridView != null) {

            // Two columns; each cell's thumbnail width is derived in the adapter from half the
            // screen width.
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            mGridView.setLayoutManager(mLayoutManager);

            mArrayAdapter = new SquarePlacesAdapter(getActivity());
            mGridView.setAdapter(mArrayAdapter);

            // 5 dp on every side of each cell, converted to pixels by the decoration.
            mGridView.addItemDecoration(new PaddingDecoration(5));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so places changed while the fragment was paused appear again.
        refreshData();

        // Nested scrolling is off for 0 to 2 places and on for 3 or more.
        if (mPlaces.size() < 3)
            mGridView.setNestedScrollingEnabled(false);
        else
            mGridView.setNestedScrollingEnabled(true);


        // The client is disconnected in onPause, so it is reconnected here; onConnected then
        // requests location updates again.
        if (mGoogleApiClient != null && (!mGoogleApiClient.isConnecting() || !mGoogleApiClient.isConnected())) {
            mGoogleApiClient.connect();
        }
    }

    public void onPause() {
        // Captured before the pause so the next refreshData can return the grid to the same scroll
        // position.
        state = mLayoutManager.onSaveInstanceState();
        super.onPause();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The module id is saved so onCreate can restore which module's places this grid shows.
        outState.putString(STATE_MODULE_ID, this.moduleId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(mDbUpdateSubscriber);
    }

    public void refreshData() {
        // Subclasses build the new list; mPlaces is replaced rather than changed, so the adapter
        // only sees it after the notify below.
        mPlaces = queryPlaces();
        if (mArrayAdapter != null) {
            mArrayAdapter.notifyDataSetChanged();
        }
        // Re-applying the saved state keeps the scroll position after the data behind the grid
        // changes.
        if (state != null) {
            mLayoutManager.onRestoreInstanceState(state);
        }
    }

    /**
     * Supplies the places to show; it runs on every refresh, including after a location change or
     * a database update.
     */
    public abstract List<Place> queryPlaces();

    /**
     * Sorts the given list in place, nearest to the last location first, and returns true only
     * when the sort mode is "user_location" and a location is known; in every other case the list
     * is left in its order and false is returned.
     */
    public boolean sortPlacesByLocationIfNeeded(List<Place> rawPlacesList) {
        boolean didSort = false;
        if (sortMode != null && sortMode.equals("user_location")) {

            if (mLastLocation != null) {
                Collections.sort(rawPlacesList, Place.getPlaceDistanceComparator(mLastLocation));
                isSortedByDistance = true;
                didSort = true;
            } else {
                didSort = false;
            }
        }
        return didSort;
    }

    /**
     * Reads the module's show-distance setting; with no block settings for the module it returns
     * false.
     */
    private boolean showDistance() {
        PandaConfiguration configuration = PandaConfiguration.getInstance(PandaApplication.getContext());

        PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings) configuration.moduleConfiguration.blockSettingsForModuleId(this.moduleId);

        if(blockSettings!=null) {
            return blockSettings.getShowDistance();
        } else {
            return false;
        }
    }

    /**
     * Reselecting the tab gives a list that was not sorted by distance another chance, for example
     * when the location arrived after the list was built; an empty list or no location leaves it
     * as it is.
     */
    public void onTabReselected(TabLayout.Tab tab) {
        if (!isSortedByDistance) {
            //If the list of places was not initially sorted by location
            // we can try to sort it if we have our location

            if (mPlaces != null && mPlaces.size() > 0) {
                //try to sort it
                if (sortPlacesByLocationIfNeeded(mPlaces)) {
                    mArrayAdapter.notifyDataSetChanged();
                    isSortedByDistance = true;
                }
            }
        }
    }

    /**
     * Reloads the places after a database change; subclasses may override it, since the subscriber
     * below calls it on this fragment.
     */
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        refreshData();
    }

    /**
     * The bus finds only the handlers that the registered class itself declares, so this object,
     * not the subclass, is registered and hands each update on to databaseContentUpdate.
     */
    private final Object mDbUpdateSubscriber = new Object() {
        @Subscribe
        public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
            SquarePlacesFragment.this.databaseContentUpdate(event);
        }
    };


    /**
     * Reads the enclosing fragment's mPlaces directly instead of keeping its own copy, so every
     * count, bind and click uses the list refreshData last stored.
     */
    private class SquarePlacesAdapter extends RecyclerView.Adapter<SquarePlacesAdapter.SquarePlaceViewHolder> {

        private Context mContext;

        LayoutInflater mInflater;

        private DisplayImageOptions.Builder mBuilder;
        private PandaDbHelper mDbHelper;

        /**
         * The thumbnail width comes from the screen width in pixels divided by the density, minus
         * 34, halved: a 1080-pixel screen at density 3 gives (360 - 34) / 2 = 163, with the cast
         * dropping any fraction.
         */
        SquarePlacesAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mContext = context;
            mBuilder = PandaImageHandler.createBuilderWithPlaceholder();
            mDbHelper = ((PandaApplication) mContext.getApplicationContext()).getDbHelper();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            float density = getResources().getDisplayMetrics().density;
            viewholderWidth = (int) (((size.x / density) - 34) / 2);
            viewholderHeight = 160;
        }

        @Override
        public SquarePlaceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // No parent is passed, so the layout is inflated without a parent's layout parameters.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.staggeredgriditem_place, null);
            return new SquarePlaceViewHolder(getActivity(), view);
        }

        @Override
        public void onBindViewHolder(SquarePlaceViewHolder viewHolder, int i) {
            Place place = mPlaces.get(i);

            try {
                // The favorite label is set for a favorite and cleared otherwise, as a holder is
                // bound again when the places change.
                if (place.isFavorite) {
                    viewHolder.isFavoriteImageView.setImageResource(R.drawable.favorite_label);
                } else {
                    viewHolder.isFavoriteImageView.setImageDrawable(null);
                }
                configureTagsView(place, viewHolder.tagsLayout);
                configureDistanceView(place, viewHolder.distanceLayout);

                // The default image is read through the database helper, which can throw the
                // SQLException caught below.
                Image defaultImage = place.getDefaultImage(this.mDbHelper);

                // Image choice: no default image shows the no-image placeholder; an image without
                // a URL goes to the generic loader with its thumbnail URI; with a URL, a bundled
                // drawable named after its thumbnail is used if present, otherwise Cloudinary is
                // asked for a fill of the thumbnail size.
                if (defaultImage != null) {
                    if (defaultImage.imageUrl != null) {
                        if (viewholderWidth == 0) {
                            viewHolder.imageView.setImageResource(R.drawable.placeholder_thumb_noimg);
                        } else {
                            // Inserts "_thumb" before the last dot, so "a/b.jpg" becomes
                            // "a/b_thumb.jpg"; a URL with no dot gets it at its end.
                            int dotIndex = defaultImage.imageUrl.lastIndexOf(".");
                            String thumbName = new StringBuilder(defaultImage.imageUrl).insert(dotIndex >= 0 ? dotIndex : defaultImage.imageUrl.length(), "_thumb").toString();
                            Drawable image = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), thumbName);
                            if (image != null) {
                                viewHolder.imageView.setImageDrawable(image);
                            } else {
                                PandaImageHandler.tryDisplayFromCloudinary(defaultImage.imageUrl, viewHolder.imageView, "lfill", viewholderWidth, viewholderHeight, this.mBuilder, true);
                            }
                        }
                    } else {
                        PandaImageHandler.tryDisplayFromGenericLoader(defaultImage.getThumbnailUriString(), viewHolder.imageView, false);
                    }
                } else {
                    viewHolder.imageView.setImageResource(R.drawable.placeholder_thumb_noimg);
                }

                viewHolder.nameTextView.setText(place.name);

            } catch (SQLException except) {
                except.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // An absent list counts as empty.
            return mPlaces != null ? mPlaces.size() : 0 ;
        }

        /**
         * Holds one grid cell's views; fonts, dark-theme colors and the click handler are set once
         * when the holder is created.
         */
        class SquarePlaceViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            TextView nameTextView;
            ImageView categoryImageView;
            ImageView isFavoriteImageView;
            LinearLayout tagsLayout, distanceLayout;

            SquarePlaceViewHolder(Context context, View rootview) {
                super(rootview);

                this.imageView = (ImageView) rootview.findViewById(R.id.staggeredgriditem_place_placeimage);
                this.nameTextView = (TextView) rootview.findViewById(R.id.staggeredgriditem_place_placename);
                PandaFontHelper.setFontToTextView(context, this.nameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
                this.categoryImageView = (ImageView) rootview.findViewById(R.id.staggeredgriditem_place_categoryimage);
                this.isFavoriteImageView = (ImageView) rootview.findViewById(R.id.staggeredgriditem_place_isfavoriteimage);
                this.tagsLayout = (LinearLayout) rootview.findViewById(R.id.listitem_tags_layout);
                this.distanceLayout = (LinearLayout) rootview.findViewById(R.id.lisitem_distance_layout);


                // The colors below are applied only when the theme is not light; a light theme
                // keeps the layout's own colors.
                Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
                if (!lightTheme) {
                    this.nameTextView.setBackgroundColor(Color.parseColor("#2f2f2f"));
                    this.nameTextView.setTextColor(Color.parseColor("#ffffff"));
                    View placeRootView = rootview.findViewById(R.id.staggeredgriditem_place);
                    placeRootView.setBackgroundColor(Color.parseColor("#000000"));
                }

                rootview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time so the place opened matches the
                        // current list after a refresh or sort; a tap while the grid waits to be
                        // redrawn for changed places has no position and opens nothing.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Place place = mPlaces.get(getAdapterPosition());
                        PandaUtility.openActivityWithAutoIdArgument(getActivity(), ViewPlaceActivity.class, place._id);
                    }
                });
            }

        }

        /**
         * The distance is shown only when distances are enabled and the place reports a distance
         * above 0; every other case hides the layout, so a recycled cell never keeps an earlier
         * place's distance.
         */
        private void configureDistanceView(Place place, LinearLayout distanceLayout) {
            if(showDistance) {
                float distance = place.getDistanceToLastLocation();
                if (distance > 0.0f)
                {
                    TextView distanceView = (TextView) distanceLayout.findViewById(R.id.listitem_place_distance_textview);
                    distanceView.setText(PandaUtility.formatDist(distance));
                    distanceLayout.setVisibility(View.VISIBLE);
                } else {
                    distanceLayout.setVisibility(View.GONE);
                }
            } else {
                distanceLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Tags are split on commas without trimming, so "a, b" gives the tags "a" and " b"; old
         * tag views are removed first so rebinding a cell does not add to them, and a place with
         * no tags hides the layout.
         */
        private void configureTagsView(Place place, LinearLayout tagsLayout) {
            if(place.tags!=null && place.tags.trim().length()>0) {
                if(tagsLayout.getVisibility() == View.GONE) {
                    tagsLayout.setVisibility(View.VISIBLE);
                }
                tagsLayout.removeAllViews();
                String[] tags = place.tags.split(",");
                for(String tag : tags) {
                    tagsLayout.addView(createNewTagView(tag));
                }
            } else {
                if(tagsLayout.getVisibility() == View.VISIBLE) {
                    tagsLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Padding is in pixels, while the text size is 15 scaled pixels.
         */
        private TextView createNewTagView(String tag) {
            TextView tagTv = new TextView(mContext);
            tagTv.setPadding(10, 3, 10, 3);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            tagTv.setLayoutParams(params);
            tagTv.setBackgroundColor(mContext.getResources().getColor(R.color.theme_accent_color));
            tagTv.setAlpha(0.9f);
            tagTv.setTextColor(mContext.getResources().getColor(R.color.white));
            tagTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            tagTv.setText(tag);
            return tagTv;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the positions, so an id names a slot in the current list rather than a
            // particular place.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets its own view type, so the grid reuses a holder only for the same
            // position.
            return position;
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        // The permission is checked again because it can change after the client was built in
        // onCreate.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Updates are asked for every 10000 milliseconds, that is every 10 seconds, at high
            // accuracy.
            mLocationRequest.setInterval(10000L);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // Refreshes once on connecting so the list is queried again now that location updates
            // are flowing.
            refreshData();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Small moves are ignored: only the first fix, or a fix more than 100 meters from the
        // stored one, is stored and triggers a refresh.
        if (mLastLocation == null || mLastLocation.distanceTo(location) > 100) {
            mLastLocation = location;
            // Cleared so that the new location can produce a new distance order.
            isSortedByDistance = false;
            refreshData();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public boolean isSortedByDistance() {
        return isSortedByDistance;
    }

    /**
     * Only stores the location; it neither refreshes the grid nor clears the distance-sorted flag.
     */
    public void setLastLocation(Location mLastLocation) {
        this.mLastLocation = mLastLocation;
    }

    /**
     * Adds the same padding on all four sides of every item, so neighboring cells end up twice the
     * padding apart.
     */
    class PaddingDecoration extends RecyclerView.ItemDecoration {
        private int padding;

        PaddingDecoration(int padding) {
            // Converts dp to pixels once: 5 dp at density 2 gives 10 pixels, with the cast
            // dropping any fraction.
            this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getActivity().getResources().getDisplayMetrics());
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = padding;
            outRect.right = padding;
            outRect.bottom = padding;
            outRect.top = padding;
        }
    }
}
