/*
 * Shows places on an offline map whose tiles come from an MBTiles layer. onCreate picks the places
 * from its extras (a group, a single place or an event position), shows a progress dialog and
 * starts loading tiles. When TileLoader reports the layer, the map gets it and reloadMapView
 * builds markers through MapMarkerHelper, receiving them via setMarker, fits the view and attaches
 * a tap overlay. Tapping a marker's tooltip opens ViewPlaceActivity for a stored place. The user
 * location layer is switched on in onResume and off in onPause.
 */
package com.pelretec.evp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.Place;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

public class OfflineMapActivity extends PandaFragmentActivity implements MapMarkerHelper.MapMarkerInterface {
    /**
     * Shown in the progress dialog from onCreate until the markers are on the map or the activity
     * pauses.
     */
    public static final String LOADING_MESSAGE = "Loading offline map";
    // Housekeeping
    protected int mGroupID;
    public MapView mMapView;

    // Data
    private List<Place> mPlaces;
    /**
     * Stays null when no extras are given, and setupToolbar then receives null.
     */
    private String mTitle;

    /**
     * Markers currently on the map; cleared and refilled by each reloadMapView and used as the tap
     * overlay's item list.
     */
    private ArrayList<Marker> mMarkers;
    private ItemizedIconOverlay mMarkerOverlay;
    /**
     * Coordinates of the plotted markers, gathered by setMarker and used only to choose center and
     * zoom.
     */
    private List<LatLng> mPoints;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        setContentView(R.layout.activity_map_offline);

        mMarkers = new ArrayList<Marker>();

        // groupId takes precedence over placeId, then eventId (an event without a place of its
        // own, shown at its coordinates). If none is given, mPlaces stays null and reloadMapView
        // will throw on it.
        if (extras != null) {
            if (extras.containsKey("groupId")) {
                mGroupID = extras.getInt("groupId");
                reloadGroupPlaces(mGroupID);
            } else if (extras.containsKey("placeId")) {
                reloadPlaces(extras.getInt("placeId"));
            } else if (extras.containsKey("eventId")) {
                reloadEventPlace(extras.getInt("eventId"));
            }

            mTitle = extras.getString("title");
        }

        setupToolbar(mTitle);

        // Created and shown before the map view is looked up, so it covers the time tile loading
        // takes.
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage(LOADING_MESSAGE);

        progressDialog.show();

        mMapView = (MapView) findViewById(R.id.offline_map);
        setupTileLoader();
    }

    protected void setupTileLoader(){
        // Load tiles and set them as the map's tile source
        TileLoader tileLoader = new TileLoader();
        tileLoader.loadTilesAsync(OfflineMapActivity.this, new TileLoader.OnTilesLoaded() {
            @Override
            public void onTileLoaded(MBTilesLayer tileSource) {
                // The tile source is set first and markers are built only afterwards.
                mMapView.setTileSource(tileSource);
                reloadMapView();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location tracking runs only while the activity is in the foreground; onPause turns it
        // off again.
        mMapView.setUserLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Close progress Dialog
        progressDialog.dismiss();
        mMapView.setUserLocationEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.getTileProvider().detach();
    }

    protected void reloadMapView() {
        // Default zoom and center; with no plotted points neither fitting branch below runs, so
        // this view stays.
        mMapView.setZoom(15f);
        mMapView.setCenter(new LatLng(56, 12));
        // A reload (after a map download) replaces the markers and their overlay. mPoints is reset
        // before the markers are built, because setMarker appends to it during the loop.
        for (Marker marker : mMarkers) {
            mMapView.removeMarker(marker);
        }
        mMarkers.clear();
        mMapView.removeOverlay(mMarkerOverlay);
        mPoints = new ArrayList<LatLng>();

        // Go through each place and place marker
        for (Place place : mPlaces) {
            // A latitude or longitude of exactly 0.0 counts as missing, and such places get no
            // marker.
            if (place.latitude != 0.0 && place.longitude != 0.0) {
                // The helper gets this activity as its MapMarkerInterface; the configured marker
                // arrives in setMarker.
                MapMarkerHelper markerHelper = new MapMarkerHelper(place, this,
                        null);
                markerHelper.getConfiguredOfflineMapMarkerForPlace(this,
                        getPandaDbHelper());
            }
        }

        // Create Bounding BOX for markers
        BoundingBox box = BoundingBox.fromLatLngs(mPoints);

        // One point: center on it at zoom 16. Several: fit the box, then step out one zoom level
        // for margin around the outermost markers, for example from 14 to 13.
        if(this.mPoints.size() == 1) {
        	this.mMapView.setCenter(box.getCenter());
            this.mMapView.setZoom(16f);
        } else if(this.mPoints.size() > 1) {
        	this.mMapView.zoomToBoundingBox(box, true);
            this.mMapView.setZoom(this.mMapView.getZoomLevel() - 1f);
        }

        // Setup Marker overlay
        mMarkerOverlay = new ItemizedIconOverlay(this, mMarkers,
                new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
                    @Override
                    public boolean onItemSingleTapUp(final int index,
                                                     final Marker marker) {

                        // A single tap selects the marker to show its tooltip and attaches a touch
                        // listener to the tooltip view; returning true consumes the tap.
                        OfflineMapActivity.this.mMapView.selectMarker(marker);
                        marker.getToolTip(OfflineMapActivity.this.mMapView)
                                .getView().setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {

                                        // The cast expects each marker's related object to be a
                                        // Place.
                                        Place p = (Place) marker
                                                .getRelatedObject();

                                        // An event's own position (_id 0) is no place to open.
                                        if (event.getAction() == MotionEvent.ACTION_DOWN && p._id != 0) {
                                            OfflineMapActivity.this.mMapView
                                                    .selectMarker(marker);

                                            // Opens ViewPlaceActivity with the place's _id as the
                                            // auto id argument; returning false lets the touch
                                            // reach other handlers.
                                            PandaUtility.openActivityWithAutoIdArgument(
                                                    OfflineMapActivity.this.mMapView.getContext(),
                                                    ViewPlaceActivity.class,
                                                    p._id);

                                        }
                                        return false;
                                    }
                                });
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(final int index, final Marker item) {
                        // Long presses are not consumed.
                        return false;
                    }
                });

        mMapView.addItemizedOverlay(mMarkerOverlay);

        progressDialog.dismiss();
    }

    @Override
    public Executor getImageDownloadExecutor() {
        // Returns null, so no download executor is supplied.
        return null;
    }

    @Override
    public void setMarker(Place place, Object item) {
        // Items that are not a Marker, null included, are ignored and add neither a marker nor a
        // point to the bounds.
        if (item != null && item instanceof Marker) {
            mMapView.addMarker((Marker) item);
            mMarkers.add((Marker) item);
            LatLng point = new LatLng(place.latitude, place.longitude);
            this.mPoints.add(point);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the activity; the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ALL_PLACES_GROUP loads every place sorted by name; any other id asks the place group DAO for
     * that group's places. On a database error the list becomes empty rather than null, so
     * reloadMapView can still iterate it.
     */
    protected void reloadGroupPlaces(int groupId) {

        QueryBuilder<Place, Integer> placeQuery = this.getPandaDbHelper()
                .getPlaceDao().queryBuilder();

        try {

            // This ordering only affects the ALL_PLACES_GROUP query; the default branch does not
            // use placeQuery.
            placeQuery.orderBy("name", true);

            switch (groupId) {

                case GroupMapActivity.ALL_PLACES_GROUP:
                    this.mPlaces = placeQuery.query();
                    break;

                default:
                    this.mPlaces = this.getPandaDbHelper().getPlaceGroupDao()
                            .getPlaces(groupId, 0, null);
                    break;
            }

        } catch (SQLException exception) {
            exception.printStackTrace();
            this.mPlaces = new ArrayList<Place>();
        }
    }

    /**
     * Builds an unsaved Place from the event's name and coordinates; its _id is left unset, which
     * the tooltip handler relies on to skip opening it. On a database error the list stays empty.
     */
    protected void reloadEventPlace(int eventId) {
        this.mPlaces = new ArrayList<Place>();
        try {
            Event event = this.getPandaDbHelper().getEventDao().queryForId(eventId);
            Place eventPlace = new Place();
            eventPlace.name = event.name;
            eventPlace.latitude = event.latitude;
            eventPlace.longitude = event.longitude;
            this.mPlaces.add(eventPlace);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Filters by _id and runs the prepared query through the DAO; on a database error the list is
     * set empty.
     */
    protected void reloadPlaces(int placeId) {

        QueryBuilder<Place, Integer> placeQuery = this.getPandaDbHelper()
                .getPlaceDao().queryBuilder();

        try {

            placeQuery.orderBy("name", true);

            placeQuery.where().eq("_id", placeId);
            mPlaces = this.getPandaDbHelper().getPlaceDao()
                    .query(placeQuery.prepare());

        } catch (SQLException exception) {
            exception.printStackTrace();
            this.mPlaces = new ArrayList<Place>();
        }
    }
}
