/*
 * Shows one place group together with its route. The group and its places are loaded from the
 * database by the auto-id argument, and the screen shows the group's name, route length and
 * description plus a small map preview. It also hosts a GroupPlacesFragment, which reads the
 * places back through getPlacesList. refreshMapView draws the map: it asks MapMarkerHelper for
 * each place's marker, receives each one in setMarker, then draws the path of the group's first
 * child route and zooms to it. onPause takes the markers off and onResume redraws them. The
 * download button fetches the offline map and loads its tiles onto the map.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.MapDownloader;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupDaoImpl;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.CollapsableLinearLayout;
import com.pelretec.panda.views.ExpandableTextView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

/**
 * Acts as the places provider for the embedded list fragment and as the map marker callback
 * target, so markers built by MapMarkerHelper come back to setMarker here.
 */
public class RouteGroupActivity extends PandaFragmentActivity implements GroupPlacesFragment.PlacesProvider, MapMarkerHelper.MapMarkerInterface {

    /**
     * Assigned in setupDescription and toggled by the shared expand listener; that listener reads
     * the field when clicked, after it has been set.
     */
    protected ExpandableTextView mDescriptionTextView;

    protected TextView mNameTextView;
    protected ImageButton mExpandButton;
    /**
     * Set by loadPlaces from queryForId, which yields null when no group has the id, hence the
     * null checks in onCreate, setupDescription, onResume and onCreateOptionsMenu.
     */
    private PlaceGroup mPlaceGroup;
    /**
     * Places linked to this group within the current section, in link order then place order, as
     * built by the joined query in loadPlaces.
     */
    private List<Place> mPlaces;
    private MapView mMapBoxView;
    private Button downloadButton;
    protected GroupPlacesFragment mPlaceListFragment;
    /**
     * Markers currently added to the map; filled only by setMarker and emptied by onPause and
     * refreshMapView, so it always lists what must be removed.
     */
    private ArrayList<Marker> mMarkers;
    /**
     * Kept from the last refresh so the next refresh can remove it; a non-null value also tells
     * onResume that the map has been drawn at least once.
     */
    private ItemizedIconOverlay mMarkerOverlay;
    private PathOverlay mPathOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_group);
        // Created before loadPlaces and before any map refresh, because setMarker, onPause and
        // refreshMapView all use the list.
        mMarkers = new ArrayList<>();
        // Runs first because everything below depends on mPlaceGroup and mPlaces being loaded.
        loadPlaces();

        Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
        int backgroundColorResourceId;
        if (lightTheme) {
            backgroundColorResourceId = R.color.light_theme_background;
        } else {
            backgroundColorResourceId = R.color.dark_theme_background;
        }

        View groupLayout = findViewById(R.id.group_layout);
        groupLayout.setBackgroundResource(backgroundColorResourceId);

        mMapBoxView = (MapView) findViewById(R.id.activity_group_map_offline);
        Button trackRouteButton = (Button) findViewById(R.id.activity_group_track_button);
        downloadButton = (Button) findViewById(R.id.activity_group_download_button);
        LinearLayout distance = (LinearLayout) findViewById(R.id.distance_view);
        TextView distanceTv = (TextView) findViewById(R.id.activity_group_distance_textview);
        PandaFontHelper.setFontToTextView(this, distanceTv, PandaFontHelper.FontKind.REGULAR);
        mMapBoxView.setVisibility(View.VISIBLE);
        FrameLayout mapContainer = (FrameLayout) findViewById(R.id.activity_group_mapcontainer);
        mapContainer.setVisibility(View.GONE);

        if(mPlaceGroup != null) {
            setupToolbar(mPlaceGroup.name);

	        mNameTextView = (TextView) findViewById(R.id.activity_group_name);
            PandaFontHelper.setFontToTextView(this, mNameTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);
            mNameTextView.setText(mPlaceGroup.name);

            distance.setVisibility(View.VISIBLE);

            ImageView icon = (ImageView) findViewById( R.id.distance_view_icon);
            icon.setImageResource(R.drawable.icon_length);

            // Only the first element of childRoutes is used; refreshMapView draws that same first
            // route, so the length shown matches the path on the map.
            Route route = (Route) mPlaceGroup.childRoutes.toArray()[0];
            distanceTv.setText(route.lengthString());

            Drawable img = ContextCompat.getDrawable(this, R.drawable.icon_download);
            downloadButton.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
            downloadButton.setVisibility(View.VISIBLE);
            // An already downloaded map hides the button at once; the click listener below is
            // still attached.
            if (mPlaceGroup.mapDownloaded(this)) {
                downloadButton.setVisibility(View.GONE);
            }
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label changes before the download starts; if it fails, onUpdateFailed
                    // replaces it with the inactive label.
                    downloadButton.setText(getString(R.string.downloading_map));
                    downloadMap();
                }
            });

            trackRouteButton.setVisibility(View.VISIBLE);
            trackRouteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), TrackRouteActivity.class);
                    intent.putExtra("content_autoid", mPlaceGroup._id);
                    startActivity(intent);
                }
            });

            // The map is first drawn only after the tiles have loaded: the tile source is set
            // first, then refreshMapView adds the markers and the route.
            TileLoader.OnTilesLoaded listener = new TileLoader.OnTilesLoaded() {
                @Override
                public void onTileLoaded(MBTilesLayer layer) {
                    mMapBoxView.setTileSource(layer);
                    refreshMapView();
                }
            };

            TileLoader tileLoader = new TileLoader();
            tileLoader.loadTilesAsync(this, listener);

	        // Returning true for every event except ACTION_UP consumes the gesture, so the preview
	        // does not pan. The lifting finger opens the full offline map for this group, with its
	        // name and id as extras.
	        mMapBoxView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                        Intent intent = new Intent(getApplicationContext(), GroupOfflineMapActivity.class);
                        intent.putExtra("title", mPlaceGroup.name);
                        intent.putExtra("groupId", mPlaceGroup._id);
                        startActivity(intent);

                        return false;
	                }
                    return true;
	            }
            });

        }

        // The list fragment is created even when no group was found; it gets the "moduleId" intent
        // extra and later reads its places through getPlacesList.
        mPlaceListFragment = new GroupPlacesFragment();

        String moduleId = getIntent().getStringExtra("moduleId");
        mPlaceListFragment.setModuleId(moduleId);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_group_listcontainer, mPlaceListFragment);
        transaction.commit();

        // Runs last; it handles a null group itself by hiding the description block.
        setupDescription();
    }

    private void setupDescription() {
        // Holds the expand button; it is toggled together with the text, so the button and the
        // collapsed text change state as a pair.
        final CollapsableLinearLayout expandButtonLayout = (CollapsableLinearLayout) findViewById(R.id.activity_group_expandbutton_layout);

        expandButtonLayout.setAnimationDuration(350L);

        mExpandButton = (ImageButton)findViewById(R.id.activity_group_expandbutton);
        // One listener serves the expand button, the read-more link and the invisible button over
        // the text, so any of the three toggles both the layout and the text in step.
        View.OnClickListener expandListener = new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                expandButtonLayout.toggleGone();
	            mDescriptionTextView.toggle();
            }
        };

        mExpandButton.setOnClickListener( expandListener );

        TextView readMoreView  = (TextView)findViewById( R.id.activity_group_readmore );
        SpannableString content = new SpannableString( getResources().getString(R.string.read_more) );
        // The underline spans the whole string, from index 0 to its length.
        content.setSpan( new UnderlineSpan(), 0, content.length(), 0 );
        readMoreView.setText(content);
        readMoreView.setOnClickListener(expandListener);

        final Button invisibleTextExpandButton = (Button)findViewById(R.id.activity_group_text_expandbutton);
        invisibleTextExpandButton.setOnClickListener(expandListener);

        mDescriptionTextView = (ExpandableTextView)findViewById(R.id.activity_group_description);
        PandaFontHelper.setFontToTextView(this, mDescriptionTextView, PandaFontHelper.FontKind.REGULAR);
        mDescriptionTextView.setAnimationDuration(350L);

        // A missing group or an empty or missing description hides the whole description block. No
        // layout listener is installed in that case.
        if( mPlaceGroup == null || mPlaceGroup.description == null || mPlaceGroup.description.length() <= 0) {
            LinearLayout metaLayout = (LinearLayout)findViewById(R.id.activity_group_description_metalayout);
            metaLayout.setVisibility( View.GONE);
            return;
        }

        mDescriptionTextView.setText( PandaUtility.spannedStringFromHtmlString(mPlaceGroup.description));
        ViewTreeObserver vto = mDescriptionTextView.getViewTreeObserver();

        // The line count is known only after layout, so this waits for the first global layout and
        // removes itself at once so it runs a single time.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mDescriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Text shorter than 7 lines is shown in full and the expand controls are hidden.
                // For example, 5 lines stay fully visible, while 10 lines collapse to 4, with the
                // controls left visible to expand them.
                if(mDescriptionTextView.getLayout().getLineCount() < 7) {
                    mDescriptionTextView.setMaxLines(1000);
                    expandButtonLayout.setVisibility( View.GONE );
                    invisibleTextExpandButton.setVisibility( View.GONE );
                }
                else {
                    mDescriptionTextView.setMaxLines(4);
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen and share launches the sharing intent; in both cases the item is
        // still passed to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            shareGroup();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
        super.onStart();
        Boolean lightTheme = getResources().getBoolean(R.bool.theme_light);
        // Only the dark theme needs changes here: the list fragment's view gets the dark
        // background, the text container gets a shape drawn by generateShape from the dark color
        // and black, and the group name is set to white.
        if (!lightTheme) {
            int backgroundColorResourceId = R.color.dark_theme_background;
            mPlaceListFragment.getView().setBackgroundResource(backgroundColorResourceId);
            int backgroundColor = getResources().getColor(backgroundColorResourceId);
            int strokeColor = Color.parseColor("#000000");
            Drawable backgroundDrawable = generateShape(backgroundColor, backgroundColor, strokeColor, 1, 0.0f);
            View textContainer = findViewById(R.id.group_text_container);
            textContainer.setBackground(backgroundDrawable);
            TextView groupName = (TextView) textContainer.findViewById(R.id.activity_group_name);
            groupName.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing group, which onCreate also allows for, has no map to check.
        if (mPlaceGroup != null && mPlaceGroup.mapDownloaded(this)) {
            downloadButton.setVisibility(View.GONE);
        }
        if (mMapBoxView != null) {
            // User location is on only while the screen is resumed; onPause turns it off again.
            mMapBoxView.setUserLocationEnabled(true);
            // onPause took the markers off the map: once the map has been drawn, they are put back.
            if (mMarkerOverlay != null) {
                refreshMapView();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapBoxView != null) {
            // Markers are removed on pause and the list is cleared. This keeps the markers in step
            // with the map contents until onResume has refreshMapView add them again.
            if (mMarkers.size() > 0) {
                for (Marker marker : mMarkers) {
                    mMapBoxView.removeMarker(marker);
                }
            }
            mMarkers.clear();
            // Pairs with the location being enabled in onResume.
            mMapBoxView.setUserLocationEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for an existing group, when group sharing is active and place
        // favoriting is enabled. Returning false means no options menu is shown.
        if (mPlaceGroup != null && PandaConfiguration.getInstance(this).activeSharingFeatures().contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup)
                && PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled() ) {
            getMenuInflater().inflate(R.menu.menu_group, menu);
            return super.onCreateOptionsMenu(menu);
        }

        return false;
    }

    private void refreshMapView() {
        if (mMapBoxView != null) {
            // Markers, their overlay and the route from an earlier refresh are removed from the map
            // before new ones are requested. refreshMapView runs again after a map download and on
            // resume, and without this removal every place would appear twice.
            if (mMarkers.size() > 0) {
                for (Marker marker : mMarkers) {
                    mMapBoxView.removeMarker(marker);
                }
            }
            mMarkers.clear();
            mMapBoxView.removeOverlay(mMarkerOverlay);
            mMapBoxView.removeOverlay(mPathOverlay);

            // Each place is refreshed from the database before its marker is requested, so
            // MapMarkerHelper works from the stored values.
            for (Place place : mPlaces) {
                try {
                    getPandaDbHelper().getPlaceDao().refresh(place);

                    // markers are delivered back through setMarker
                    MapMarkerHelper helper = new MapMarkerHelper(place, this, null);
                    helper.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // The overlay is built with the mMarkers list that setMarker filled during the loop
            // above; the marker overlay is then added to the map.
            mMarkerOverlay = new ItemizedIconOverlay(this, mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
                @Override
                public boolean onItemSingleTapUp(int index, final Marker marker) {
                    mMapBoxView.selectMarker(marker);

                    marker.getToolTip(mMapBoxView).getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            mMapBoxView.selectMarker(marker);
                                // Each marker's related object is cast to Place, so markers
                                // reaching this overlay must carry their place.
                                Place p = (Place) marker.getRelatedObject();

                                PandaUtility.openActivityWithAutoIdArgument(mMapBoxView.getContext(), ViewPlaceActivity.class, p._id);
                            }
                            return false;
                        }
                    });
                    return true;
                }

                @Override
                public boolean onItemLongPress(int i, Marker marker) {
                    return false;
                }
            });
            mMapBoxView.addItemizedOverlay(mMarkerOverlay);


            // The same first child route as in onCreate is refreshed from the database so that its
            // colour, width and path fields are loaded before drawing.
            Route route = (Route) mPlaceGroup.childRoutes.toArray()[0];

            try {
                getPandaDbHelper().getRouteDao().refresh(route);
                mPathOverlay = new PathOverlay(route.getStrokeColor(), (float) route.lineWidth);
                for (LatLng loc : route.getOfflinePathArrayLatLng()) {
                    mPathOverlay.addPoint(loc.getLatitude(), loc.getLongitude());
                }

                mMapBoxView.addOverlay(mPathOverlay);

                // This list is separate from the one drawn above, so adding the two padding points
                // below does not change the drawn path.
                ArrayList<LatLng> routePoints = route.getOfflinePathArray();

                //add end points to allow space on edges
                BoundingBox boundingBox = BoundingBox.fromLatLngs(routePoints);
                // For example, a route spanning latitudes 46.0 to 46.2 has a buffer of 0.06. The
                // added points at 45.94 and 46.26 stretch the box 30% of its height both north and
                // south. Their longitudes are the box's own east and west edges, so its width is
                // unchanged.
                double latBuffer = 0.3 * (boundingBox.getLatNorth() - boundingBox.getLatSouth());

                routePoints.add(new LatLng(boundingBox.getLatSouth() - latBuffer, boundingBox.getLonEast() + 0));
                routePoints.add(new LatLng(boundingBox.getLatNorth() + latBuffer, boundingBox.getLonWest() - 0));

                boundingBox = BoundingBox.fromLatLngs(routePoints);

                mMapBoxView.zoomToBoundingBox(boundingBox, true);

            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }

    private void loadPlaces() {
        try {
            // The group id is the auto-id argument the activity was started with.
            int groupId = getAutoIdArgument();
            PlaceGroupDaoImpl dao = getPandaDbHelper().getPlaceGroupDao();

            mPlaceGroup = dao.queryForId(groupId);

            QueryBuilder<PlaceGroup, Integer> place_group_builder = getPandaDbHelper().getPlaceGroupDao().queryBuilder();
            QueryBuilder<PlaceGroupLink, Integer> place_group_link_builder = getPandaDbHelper().getPlaceGroupLinkDao().queryBuilder();
            QueryBuilder<Place, Integer> place_builder = getPandaDbHelper().getPlaceDao().queryBuilder();
            QueryBuilder<TTSection, Integer> section_builder = getPandaDbHelper().getSectionDao().queryBuilder();

            // The chain filters groups to this id and joins links to that group, ordered by link
            // "order". It joins places to those links and to the section whose id is
            // PandaDbHelper.sectionId, then orders them by place "order".
            place_group_builder.where().eq("_id", groupId);

            place_group_link_builder.orderBy("order", true);
            place_group_link_builder.join(place_group_builder);

            place_builder.join(place_group_link_builder);

            section_builder.where().eq("id", PandaDbHelper.sectionId);

            place_builder.join(section_builder);
            place_builder.orderBy("order", true);

            mPlaces = place_builder.query();
        } catch (SQLException e) {
            // On a database error the trace is printed and the fields keep whatever values they
            // already had.
            e.printStackTrace();
        }
    }

    public void shareGroup() {
        // Reached from the share menu item, which onCreateOptionsMenu inflates only when a group
        // exists.
        getSharingUtility().launchSharingIntent(mPlaceGroup);
    }

    @Override
    public boolean displayingPopularPlaces() {
        return false;
    }

    @Override
    public List<Place> getPlacesList() {
        // Returns the list loaded in loadPlaces itself, which the list fragment reads through the
        // places provider interface.
        return mPlaces;
    }

    @Override
    public void onLocationUpdated() {
        //no op
    }

    @Override
    public boolean displayingSubsetMapMarkers() {
        return false;
    }

    @Override
    public boolean isPlaceListSorted() {
        return false;
    }

    @Override
    public Executor getImageDownloadExecutor() {
        return null;
    }

    /**
     * On success, tiles for this group are loaded and added as another tile source next to the one
     * set in onCreate. The map is then redrawn and the button hidden. On failure, the button stays
     * visible with the inactive label.
     */
    public void downloadMap() {
        MapDownloader mapDownloader = new MapDownloader(this, getPandaDbHelper());
        mapDownloader.downloadOfflineMap(mPlaceGroup, new MapDownloader.OnMapUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {
                TileLoader.OnTilesLoaded listener = new TileLoader.OnTilesLoaded() {
                    @Override
                    public void onTileLoaded(MBTilesLayer layer) {
                        mMapBoxView.addTileSource(layer);
                        refreshMapView();
                        downloadButton.setVisibility(View.GONE);
                    }
                };

                TileLoader tileLoader = new TileLoader();
                tileLoader.loadTilesAsync(getApplicationContext(), mPlaceGroup, listener);
            }

            @Override
            public void onUpdateFailed() {
                downloadButton.setText(getString(R.string.button_download_inactive));
            }
        });
    }



    /**
     * Callback from MapMarkerHelper. Objects that are not a Marker are ignored; each accepted
     * marker goes both onto the map and into mMarkers so that onPause and refreshMapView can
     * remove it later.
     */
    @Override
    public void setMarker(Place place, Object marker) {
       if (marker instanceof Marker) {
           mMapBoxView.addMarker((Marker)marker);
           mMarkers.add((Marker)marker);
       }
    }
}
