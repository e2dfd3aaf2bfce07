/*
 * Shows the current section's places, optionally limited to groups passed as "groupIDs", on an
 * offline Mapbox map backed by an MBTiles layer. onCreate queries the places when extras exist,
 * shows a progress dialog and starts loading tiles in the background. When the tile layer arrives,
 * reloadMapView asks MapMarkerHelper for each place's marker. Markers come back through setMarker,
 * which adds each one to the map and collects it and its point for the later zoom and tap overlay.
 * User location tracking is tied to onResume and onPause, and the tile provider is detached in
 * onDestroy.
 */
package com.pelretec.evp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.TTSection;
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

public class CampingOfflineMapActivity extends PandaFragmentActivity implements MapMarkerHelper.MapMarkerInterface {
    protected List<Place> mPlaces;
    /**
     * Rebuilt on each reloadMapView call and filled by setMarker; used to compute the zoom bounds.
     */
    private List<LatLng> mPoints;
    /**
     * Markers handed to setMarker, later wrapped by the ItemizedIconOverlay that handles taps.
     */
    private ArrayList<Marker> mMarkers;
    private String mTitle;
    protected MapView mMapView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackedViewName = "Camping > Map";
        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.activity_routes_offline_map);
        if (extras != null) {
            setPlaces();
            mTitle = extras.getString("title");
        }

        mMarkers = new ArrayList<>();
        setupToolbar(mTitle);
        // The dialog stays open until reloadMapView dismisses it.
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Loading offline map");
        progressDialog.show();
        mMapView = (MapView) this.findViewById(R.id.offline_map_routes);
        // Tile loading runs off the UI thread. The callback installs the layer before placing
        // markers, so markers and bounds are applied to a map that already has its tile source.
        new TileLoader().loadTilesAsync(this, new TileLoader.OnTilesLoaded() {
            @Override
            public void onTileLoaded(MBTilesLayer tileLayer) {
                mMapView.setTileSource(tileLayer);
                reloadMapView();
            }
        });

        ImageButton userLocButton = (ImageButton) findViewById(R.id.offline_map_group_userloc_button);
        userLocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapView.goToUserLocation(true);

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.setUserLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.setUserLocationEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.getTileProvider().detach();
    }

    /**
     * Builds a join chain of Place to PlaceGroupLink to PlaceGroup, plus Place to TTSection. When
     * no group ids are given, the group join is skipped and only the section filter applies. On
     * SQLException the trace is printed and mPlaces keeps its previous value.
     */
    public void setPlaces() {
        ArrayList<String> groupIds = this.getIntent().getStringArrayListExtra("groupIDs");
        // Places of the current section, optionally limited to the given groups
        final QueryBuilder<Place, Integer> placeQueryBuilder = this.getPandaDbHelper().getPlaceDao().queryBuilder();
        QueryBuilder<PlaceGroupLink, Integer> placeGroupLinkQueryBuilder = this.getPandaDbHelper().getPlaceGroupLinkDao().queryBuilder();
        QueryBuilder<PlaceGroup, Integer> groupQueryBuilder = this.getPandaDbHelper().getPlaceGroupDao().queryBuilder();
        QueryBuilder<TTSection, Integer> sectionQuery = this.getPandaDbHelper().getSectionDao().queryBuilder();

        try {
            if (groupIds != null && groupIds.size() > 0) {
                // The ids are matched as strings against the group "id" column.
                groupQueryBuilder.where().in("id", groupIds);
                placeGroupLinkQueryBuilder.join(groupQueryBuilder);
                placeQueryBuilder.join(placeGroupLinkQueryBuilder);
            }
            sectionQuery.where().eq("id", PandaDbHelper.sectionId);
            placeQueryBuilder.join(sectionQuery);
            final List<Place> places = this.getPandaDbHelper().getPlaceDao().query(placeQueryBuilder.prepare());
            mPlaces = new ArrayList<>(places);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    void reloadMapView() {
        // mPoints is reset here, before any marker is requested, because setMarker appends to it.
        mPoints = new ArrayList<>();
        for (Place place : mPlaces) {
            // A place whose latitude or longitude is exactly 0 is skipped and gets no marker.
            if (place.latitude != 0 && place.longitude != 0) {
                MapMarkerHelper markerHelper = new MapMarkerHelper(place, this, null);
                markerHelper.getConfiguredOfflineMapMarkerForPlace(this, this.getPandaDbHelper());
            }
        }

        // The bounding box uses only the points setMarker has added by the time the loop ends.
        BoundingBox boundingBox = BoundingBox.fromLatLngs(mPoints);

        // A single point gives a box with no extent, so the map is centred on it at zoom 16
        // instead. With no points, the view is left unchanged.
        if (mPoints.size() == 1) {
            mMapView.setCenter(boundingBox.getCenter());
            mMapView.setZoom(16);
        } else if (mPoints.size() > 1)
            mMapView.zoomToBoundingBox(boundingBox);
        // A single tap selects the marker and hooks its tooltip view. Returning true marks the tap
        // as handled, while long presses are not handled.
        ItemizedIconOverlay items = new ItemizedIconOverlay(this, mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
            @Override
            public boolean onItemSingleTapUp(int index, final Marker marker) {
                mMapView.selectMarker(marker);
                marker.getToolTip(mMapView).getView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN on the tooltip opens ViewPlaceActivity with the place's
                        // _id. Returning false lets the touch continue to the tooltip view.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mMapView.selectMarker(marker);
                            Place place = (Place) marker.getRelatedObject();
                            PandaUtility.openActivityWithAutoIdArgument(mMapView.getContext(), ViewPlaceActivity.class, place._id);
                        }
                        return false;
                    }
                });
                return true;
            }
            @Override
            public boolean onItemLongPress(final int pos, final Marker item) {
                return false;
            }
        });
        mMapView.addItemizedOverlay(items);
        // The dialog shown in onCreate is closed only after the markers and overlay are in place.
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setMarker(Place place, Object marker) {
        // Only Mapbox Marker instances are accepted, and the instanceof check also rejects null.
        // Each accepted marker is added to the map, to mMarkers and, with the place's coordinates,
        // to mPoints.
        if (marker != null && marker instanceof Marker) {
            mMapView.addMarker((Marker) marker);
            mMarkers.add((Marker) marker);
            LatLng point = new LatLng(place.latitude, place.longitude);
            mPoints.add(point);
        }
    }

    @Override
    public Executor getImageDownloadExecutor() {
        return null;
    }
}
