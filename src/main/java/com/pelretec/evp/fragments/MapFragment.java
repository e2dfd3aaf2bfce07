/*
 * Shows the active places on one of two maps: a tile-based offline MapView, used only when there
 * is no network and the configuration enables offline maps, or a child OnlineMapFragment in every
 * other case. onResume attaches the online fragment, switches visibility through toggleMap and
 * reloads when the shown map changed or the offline map is showing. refreshData loads places into
 * mMapPlaces, which the online fragment reads through getPlacesList, and then refreshes whichever
 * map the network test selects. On the offline map, MapMarkerHelper is given this fragment as its
 * MapMarkerInterface, and setMarker collects each Marker it receives into the view, mMarkers and
 * mPoints, which then drive the zoom and the tap overlay. Database update events on the bus start
 * the same reload.
 */
package com.pelretec.evp.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Place;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

public class MapFragment extends PandaFragment
        implements PandaTabFragment, GroupPlacesFragment.PlacesProvider, OnMapReadyCallback, MapMarkerHelper.MapMarkerInterface {
    private MapView mOfflineMapView;
    /**
     * Coordinates of markers added in the current offline refresh. refreshOfflineMap creates a new
     * list each time, and setMarker appends to it, so that list must exist before setMarker runs.
     */
    private List<LatLng> mPoints;
    /**
     * Read from the configuration on each view creation; offline is chosen only when this is true
     * and the network is down.
     */
    private boolean useOfflineMap = false;
    /**
     * Becomes true only inside the tile-load callback, so tiles are requested only while no load
     * has completed.
     */
    private boolean offlineMapLoaded = false;
    /**
     * Markers currently on the offline view; the same list is passed as the item list of the tap
     * overlay.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    /**
     * Last loaded places, served to the online fragment; on a query failure it is an empty list.
     */
    private List<Place> mMapPlaces = new ArrayList<>();
    private OnlineMapFragment mOnlineMapFragment;
    private boolean mapWasSwitched = false;
    private View mOnlineMapView;

    public MapFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trackedViewName = getActivity().getString(R.string.tab_title_map);
        // Runs again each time the pager gives the page its views back; onDestroyView unregisters.
        getPandaDbEventBus().register(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only registered when the online fragment uses clustering (see
        // initializeOnlineMapFragment), so the clusterer is set up once the Google map exists.
        mOnlineMapFragment.setUpClusterer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View myFragmentView = inflater.inflate(R.layout.fragment_map, container, false);
        mOfflineMapView = (MapView) myFragmentView.findViewById(R.id.map_view_offline);
        mOnlineMapView = myFragmentView.findViewById(R.id.map_view_online);

        useOfflineMap = PandaConfiguration.getInstance(getActivity()).loadsOfflineMap();
        // Both maps start hidden, so the first toggleMap always finds its target GONE, reports a
        // switch and causes the first data load.
        mOnlineMapView.setVisibility(View.GONE);

        mOfflineMapView.setVisibility(View.GONE);

        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, which turns location tracking off again.
        mOfflineMapView.setUserLocationEnabled(true);
        initializeOnlineMapFragment();
        // Data is reloaded when the visible map changes, and on the offline map, whose markers
        // onPause removed.
        mapWasSwitched =  toggleMap();
        if (mapWasSwitched || mOfflineMapView.getVisibility() == View.VISIBLE) {
            refreshData();
        }
    }

    private void initializeOnlineMapFragment() {
        FragmentManager fm = getChildFragmentManager();
        // The tag lookup reuses the child fragment the child FragmentManager kept across view
        // recreation instead of adding a second one.
        mOnlineMapFragment = (OnlineMapFragment) fm.findFragmentByTag("onlineMapFrag" + MapFragment.class.getName());
        if (mOnlineMapFragment == null) {
            mOnlineMapFragment = new OnlineMapFragment();
            mOnlineMapFragment.setZoomToBoundsPadding(75);

            // getMapAsync is requested only with clustering, so onMapReady is called back only in
            // that mode.
            if (mOnlineMapFragment.getUseClustering()) {
                mOnlineMapFragment.getMapAsync(this);
            }

            FragmentTransaction transaction = fm.beginTransaction();

            // The transaction is committed, not executed immediately; the fragment fills the
            // map_view_online container once the manager runs it.
            transaction.replace(R.id.map_view_online, mOnlineMapFragment, "onlineMapFrag" + MapFragment.class.getName()).commit();
        }
        // A restored fragment does not keep its provider.
        mOnlineMapFragment.setPlacesProvider(this);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Returns true only when it changed which map is visible. Example: offline maps enabled, no
     * network, offline view GONE: the online view is hidden, the offline view shown, tiles are
     * requested if not yet loaded, and the result is true; calling again finds it VISIBLE and
     * returns false.
     */
    private boolean toggleMap() {

        if (((!PandaUtility.isNetworkAvailable(getActivity())) && (useOfflineMap))) {
            if (mOfflineMapView.getVisibility() == View.GONE) {
                mOnlineMapView.setVisibility(View.GONE);
                mOfflineMapView.setVisibility(View.VISIBLE);
                if (!offlineMapLoaded) {
                    TileLoader tileLoader = new TileLoader();

                    tileLoader.loadTilesAsync(getActivity(), new TileLoader.OnTilesLoaded() {
                        @Override
                        public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                            //add tiles to map.
                            mOfflineMapView.setTileSource(mbTilesLayer);
                            offlineMapLoaded = true;
                        }
                    });

                }

                return true;


            }
            else {
                return false;
            }
        }
        else {
            if (mOnlineMapView.getVisibility() ==View.GONE) {
                mOfflineMapView.setVisibility(View.GONE);
                mOnlineMapView.setVisibility(View.VISIBLE);
                return true;
            }
            else {
                return false;
            }
        }
    }

    public void refreshData() {
        // Places must be reloaded first, since both map refreshes read mMapPlaces.
        reloadPlaces();
        refreshMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOfflineMapView != null) {
            // Markers are removed here and the list is cleared; onResume puts them back through
            // refreshOfflineMap.
            if (mMarkers.size() > 0) {
                for (Marker m :
                        mMarkers) {
                    mOfflineMapView.removeMarker(m);
                }
            }
        }

        // Clearing keeps the next refreshOfflineMap from removing these markers a second time.
        mMarkers.clear();
        mOfflineMapView.setUserLocationEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getPandaDbEventBus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the offline tile provider when the fragment itself is destroyed, not merely its
        // view.
        mOfflineMapView.getTileProvider().detach();
    }

    public void reloadPlaces() {
        try {
            // Only active places are loaded. On an SQLException the list is emptied so the maps
            // show no places rather than stale ones.
            mMapPlaces = getPandaDbHelper().getPlaceDao().queryForAllActive();
        } catch (SQLException e) {
            e.printStackTrace();
            mMapPlaces = new ArrayList<>();
        }
    }

    protected void refreshMap() {

        // Same test as toggleMap, so the refresh goes to the map that toggleMap made visible for
        // the same network state.
        if ((!PandaUtility.isNetworkAvailable(getActivity())) && (useOfflineMap)) {
            refreshOfflineMap();
        }
        else if (mOnlineMapFragment != null) {
            // The online fragment was given this fragment as its PlacesProvider, and its places
            // come from getPlacesList.
            mOnlineMapFragment.refresh();

        }

    }

    private void refreshOfflineMap() {
        if (mOfflineMapView !=null) {
            // These fixed zoom and centre values remain when no place yields a marker.
            mOfflineMapView.setZoom(15);
            mOfflineMapView.setCenter(new LatLng(56,12));
            if (mMarkers.size() > 0) {
                for (Marker m : mMarkers) {
                    mOfflineMapView.removeMarker(m);
                }
            }
            mMarkers.clear();

            mPoints = new ArrayList<>();
            for (Place place : mMapPlaces) {
                // A place with latitude or longitude exactly 0 is treated as having no position
                // and gets no marker.
                if (place.latitude != 0 && place.longitude != 0) {
                    MapMarkerHelper markerHelper = new MapMarkerHelper(place, this, null);
                    markerHelper.getConfiguredOfflineMapMarkerForPlace(getActivity(), getPandaDbHelper());
                }
            }

            //if places exist zoom around them
            BoundingBox box = BoundingBox.fromLatLngs(mPoints);

            // One point: centre on it at zoom 16. Several: fit the box, then step one zoom level
            // out so the view covers more than the fitted area.
            if (mPoints.size() == 1) {
                mOfflineMapView.setCenter(box.getCenter());
                mOfflineMapView.setZoom(16f);
            } else if (mPoints.size() > 1) {
                mOfflineMapView.zoomToBoundingBox(box, true);
                mOfflineMapView.setZoom(mOfflineMapView.getZoomLevel() -1);
            }


            // Removes the first itemized overlay before adding a new one, so repeated refreshes do
            // not stack tap handlers; the first refresh without markers finds none.
            if (!mOfflineMapView.getItemizedOverlays().isEmpty()) {
                mOfflineMapView.removeOverlay(mOfflineMapView.getItemizedOverlays().get(0));
            }
            ItemizedIconOverlay overlay = new ItemizedIconOverlay(getActivity(), mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
                @Override
                public boolean onItemSingleTapUp(int index, final Marker marker) {
                    mOfflineMapView.selectMarker(marker);
                    // The tooltip listener is set again on every tap, replacing the one set before
                    // on the same tooltip view.
                    marker.getToolTip(mOfflineMapView).getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Touching the tooltip opens the place
                            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                                mOfflineMapView.selectMarker(marker);
                                Place p = (Place) marker.getRelatedObject();
                                PandaUtility.openActivityWithAutoIdArgument(mOfflineMapView.getContext(), ViewPlaceActivity.class, p._id);
                            }
                            // Returning false leaves the touch unconsumed, so the tooltip's own
                            // handling still runs.
                            return false;
                        }
                    });
                    return true; // We 'handled' this event.
                }

                @Override
                public boolean onItemLongPress(int index, Marker item) {
                    return false;
                }
            });
            mOfflineMapView.addItemizedOverlay(overlay);
        }
    }

    /**
     * These provider and marker-interface answers are constants for this map: no popular places,
     * no marker subset and no sorted list.
     */
    @Override
    public boolean displayingPopularPlaces() {
        return false;
    }

    @Override
    public List<Place> getPlacesList() {
        return mMapPlaces;
    }


    @Override
    public void onLocationUpdated() {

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
    public void setMarker(Place place, Object marker) {
        // Anything that is not an offline Marker, including null, is ignored and adds no point.
        if ((marker == null) || (!(marker instanceof Marker))) {
            return;
        }

        mOfflineMapView.addMarker((Marker)marker);
        mMarkers.add((Marker)marker);
        LatLng latLng = new LatLng(place.latitude, place.longitude);
        mPoints.add(latLng);
    }

    @Subscribe
    public void databaseContentUpdated(DatabaseContentUpdatedEvent e) {
        // Events can arrive while detached; the refresh needs the activity, so it is skipped then.
        if (getActivity() != null) {
            refreshData();

        }
    }

    @Override
    public Executor getImageDownloadExecutor() {
        return null;
    }

}
