/*
 * Shows a list of places as markers on a Google map, either one marker per place or grouped
 * through a ClusterManager when useClustering is true. Places come from a PlacesProvider through
 * reloadPlaces, and reloadMapMarkers clears the map and may cut the list down to the nearest
 * subset. It then either feeds the places to the cluster manager or posts a delayed pass in which
 * MapMarkerHelper builds each marker and calls back into setMarker and addMarker. mMarkerMapping
 * links markers back to places so that info-window taps open ViewPlaceActivity, and the shared
 * boundsBuilder drives the camera. Database update events, the first global layout and tab
 * reselection each start a reload.
 */
package com.pelretec.evp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.SerialExecutor;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.triptale.base.R;

public class OnlineMapFragment extends PandaSupportMapFragment implements PandaTabFragment, MapMarkerHelper.MapMarkerInterface, ClusterManager.OnClusterClickListener<Place>, ClusterManager.OnClusterInfoWindowClickListener<Place>, ClusterManager.OnClusterItemClickListener<Place>, ClusterManager.OnClusterItemInfoWindowClickListener<Place> {
    public final static String TAG = "onlineMapFrag";
    /**
     * A place whose latitude or longitude lies within ±0.001 of zero counts as having no location
     * and is left out of clustering; for example, a longitude of 0.0004 drops the place even if
     * its latitude is 48.2.
     */
    public static final double NO_LOCATION_TOLERANCE = 0.001;

    protected GroupPlacesFragment.PlacesProvider mPlacesProvider = null;
    protected boolean mFirstZoomComplete = false;
    /**
     * Holds the places to draw; replaced by the provider's list in reloadPlaces and possibly by
     * the nearest subset in reloadMapMarkers.
     */
    protected List<Place> mMapPlaces = new ArrayList<Place>();
    /**
     * Filled by addMarker and cleared together with the map, so the info-window listener only
     * resolves markers from the current pass.
     */
    protected HashMap<Marker, Place> mMarkerMapping = new HashMap<Marker, Place>();
    protected int mZoomToBoundsPadding = 70; //in pixels.
    /**
     * Zero means fit the camera to the marker bounds with mZoomToBoundsPadding; any other value
     * centres on those bounds at this zoom level.
     */
    protected float mZoomFactor = 0;
    /**
     * Recreated at the start of each reloadMapMarkers pass and extended by addMarker; it stays
     * null until the first pass runs.
     */
    protected LatLngBounds.Builder boundsBuilder;
    protected boolean useClustering;

    /**
     * Static, so every instance shares one executor, built with the handler of whichever instance
     * asks first.
     */
    private static Executor serialExecutor;

    /**
     * Loop counter of the delayed marker pass, kept as a field.
     */
    private int mapPlaceIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that a later refresh can cancel a marker pass that has not run yet.
     */
    private Runnable addMarkersRunnable;
    private ClusterManager<Place> mClusterManager;
    private Algorithm<Place> mClusterManagerAlgorithm;
    private PlaceRenderer mPlaceRenderer;


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        useClustering = false;
        reloadData();
        trackedViewName = getActivity().getString(R.string.tab_title_map);

        //be notified about database content updates, until onDestroyView
        getPandaDbEventBus().register(mDbUpdateSubscriber);
    }

    public boolean getUseClustering(){
        return useClustering;
    }

    @Override
    public void setUpClusterer() {
        if (mMap != null) {
           mMap.getUiSettings().setZoomControlsEnabled(true);

            mClusterManager = new ClusterManager<>(getActivity(), mMap);
            mPlaceRenderer = new PlaceRenderer(getActivity(), mMap, mClusterManager);
            mClusterManager.setRenderer(mPlaceRenderer);

            mClusterManagerAlgorithm = new NonHierarchicalDistanceBasedAlgorithm<>();

            mClusterManager.setAlgorithm(mClusterManagerAlgorithm);

            // The cluster manager regroups markers whenever the camera changes.
            mMap.setOnCameraChangeListener(mClusterManager);

            mMap.setOnMarkerClickListener(mClusterManager);

            mMap.setOnInfoWindowClickListener(mClusterManager);

            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterInfoWindowClickListener(this);

            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterItemInfoWindowClickListener(this);

            if (mMapPlaces == null) {
                reloadPlaces();
            }
            reloadMapMarkers();
        }
    }

    private class PandaClusterAlgorithm implements Algorithm{
        public PandaClusterAlgorithm() {}

        @Override
        public void addItem(ClusterItem clusterItem) {

        }

        @Override
        public void addItems(Collection collection) {

        }

        @Override
        public void clearItems() {

        }

        @Override
        public void removeItem(ClusterItem clusterItem) {

        }

        @Override
        public Set<? extends Cluster> getClusters(double v) {
            return null;
        }

        @Override
        public Collection getItems() {
            return null;
        }
    }

    /**
     * Draws single places through MapMarkerHelper and leaves cluster drawing to the default
     * renderer.
     */
    private class PlaceRenderer extends DefaultClusterRenderer<Place>{
        private final IconGenerator mIconGenerator = new IconGenerator(getActivity().getApplicationContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getActivity().getApplicationContext());
        private final ImageView mImageView;
        private final ImageView mClusterImageView = null;
        private final int mDimension;
        private Context mContext;

        public PlaceRenderer(Context context, GoogleMap map, ClusterManager<Place> placeClusterManager) {
            super(context, map, placeClusterManager);
            mDimension = 0;

            mContext = context;
            mImageView = new ImageView(getActivity().getApplicationContext());
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(Place place, MarkerOptions markerOptions) {
            // Passes the renderer's own MarkerOptions to the helper, whereas the non-clustered
            // pass passes null.
            MapMarkerHelper markerHelper = new MapMarkerHelper(place, OnlineMapFragment.this, markerOptions);
            markerHelper.getConfiguredOnlineMapMarkerForPlace(mContext, getPandaDbHelper());
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Place> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Always render clusters with more than 10 items, otherwise render it as an icon.
            return cluster.getSize() > 10;
        }



    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewTreeObserver observer = view.getViewTreeObserver();

        if (!mFirstZoomComplete && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (!mFirstZoomComplete) {
                        refreshMapData();
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mFirstZoomComplete = true;
                    }
                }
            });

        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        if(mMap != null && !useClustering) {
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (mMarkerMapping.containsKey(marker)) {
                        Place place = mMarkerMapping.get(marker);
                        PandaUtility.openActivityWithAutoIdArgument(getActivity(), ViewPlaceActivity.class, place._id);
                    }
                }
            });

            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // This waits until at least one marker exists, because boundsBuilder is null
                    // before the first pass and cannot build without an included point; the
                    // listener then removes itself, so it fits only once.
                    if (mMarkerMapping.size() > 0) {
                        if (mZoomFactor == 0) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mZoomToBoundsPadding));
                        } else {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(boundsBuilder.build().getCenter(), mZoomFactor));
                        }
                        mMap.setOnCameraChangeListener(null);
                    }
                }
            });
        }
        refreshMapData();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //stop listening to database updates
        getPandaDbEventBus().unregister(mDbUpdateSubscriber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Marker helper resources are released here, after onDestroyView unregistered from the
        // event bus, so no update can rebuild markers afterwards.
        MapMarkerHelper.freeUpResources();
    }

    public void setZoomToBoundsPadding(int newPadding) {
        mZoomToBoundsPadding = newPadding;
    }

    public void refresh() {
        // Reloads the places first so the redraw uses the provider's latest list.
        reloadData();
        refreshMapData();
    }

    protected void reloadData() {
        //in this base class, only the places are reloaded.
        reloadPlaces();
    }

    protected void refreshMapData() {
        reloadMapMarkers();
    }

    public void reloadPlaces() {
        // With no provider set, the current list stays, which is the initial empty list if none
        // was ever set.
        if (mPlacesProvider != null) {
            mMapPlaces = mPlacesProvider.getPlacesList();
        }
    }

    public void reloadMapMarkers() {
        // Does nothing when the map is missing or the list is null or empty, so an empty reload
        // leaves the previous markers on the map.
        if (mMap != null && mMapPlaces != null && mMapPlaces.size() != 0) {
            mMap.clear();
            mMarkerMapping.clear();

            long DELAY = 10;
            //empty the boundsbuilder
            boundsBuilder = new LatLngBounds.Builder();

            // The subset is taken only from a sorted list, because getSubsetOfPlaces reads the
            // distance cut-off from the last of the top places. mMapPlaces is overwritten, so a
            // later redraw without reloadPlaces starts from the subset; if an
            // IndexOutOfBoundsException is thrown, the full list stays.
            if (mPlacesProvider != null && mPlacesProvider.displayingSubsetMapMarkers() && mPlacesProvider.isPlaceListSorted()) {
                try{
                    this.mMapPlaces = getSubsetOfPlaces();
                }catch(IndexOutOfBoundsException ioobe){
                    ioobe.printStackTrace();
                }
            }

            if(useClustering){
                if (mClusterManager == null) {
                    setUpClusterer();
                }

                mClusterManager.clearItems();

                // places without a location (lat or long near 0) are skipped
                for (Place p : mMapPlaces){
                    if(!((p.latitude <= NO_LOCATION_TOLERANCE && p.latitude >= (-1)*NO_LOCATION_TOLERANCE) ||
                            (p.longitude <= NO_LOCATION_TOLERANCE && p.longitude >= (-1*NO_LOCATION_TOLERANCE)))) {
                        mClusterManager.addItem(p);
                    }
                }

                // Clusters the added items; getItems then returns every place that was added, and
                // the camera animates to fit all of them.
                mClusterManager.cluster();

                //let's move the camera to contain all clusters
                List<Place> allClusterMarkersCollection = new ArrayList<>();
                allClusterMarkersCollection.addAll(mClusterManagerAlgorithm.getItems());

                if (allClusterMarkersCollection.size() > 0) {
                    calculateAndZoomToBounds(allClusterMarkersCollection);
                }
            }else {
                // Markers are built after a 10 ms delay on the main looper, so the map clear and
                // the fresh bounds builder are in place before the helpers call back into
                // setMarker. A pass still waiting from an earlier refresh is dropped, as the map
                // was cleared again.
                handler.removeCallbacks(addMarkersRunnable);
                addMarkersRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Reads mMapPlaces when the pass runs, not when it was posted.
                        for (mapPlaceIndex = 0; mapPlaceIndex < mMapPlaces.size(); mapPlaceIndex++) {
                            Place place = mMapPlaces.get(mapPlaceIndex);
                            MapMarkerHelper markerHelper = new MapMarkerHelper(place, OnlineMapFragment.this, null);
                            markerHelper.getConfiguredOnlineMapMarkerForPlace(getActivity(), getPandaDbHelper());
                        }
                    }
                };

                handler.postDelayed(addMarkersRunnable, DELAY);
            }
        }
    }

    @Override
    public Executor getImageDownloadExecutor() {
        if (serialExecutor == null) {
            serialExecutor = new SerialExecutor(Executors.newSingleThreadExecutor(), handler);
        }
        return serialExecutor;
    }

    @Override
    public void setMarker(Place place, Object marker) {
        // Callback from MapMarkerHelper; any object other than MarkerOptions is ignored.
        if(marker != null && marker instanceof MarkerOptions){
            addMarker(place, (MarkerOptions)marker);
        }
    }

    // Add one marker to the map
    public void addMarker(Place place, MarkerOptions markerOptions){
        // Needs boundsBuilder, so a reloadMapMarkers pass must have run before any helper calls
        // back. While any image task is still pending, the marker is added without a camera move.
        if(markerOptions != null) {
            Marker marker = mMap.addMarker(markerOptions);
            boundsBuilder.include(markerOptions.getPosition());
            mMarkerMapping.put(marker, place);

            //we only zoom while items exist AND all image download tasks are finished
            if (mMapPlaces.size() > 0 && ((SerialExecutor) getImageDownloadExecutor()).allTasksFinished()) {
                if (mZoomFactor == 0) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mZoomToBoundsPadding));
                } else {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(boundsBuilder.build().getCenter(), mZoomFactor));
                }
            }
        }
    }

    // the first 15 places plus all places within 1000 m beyond the 15th one
    private List<Place> getSubsetOfPlaces() throws IndexOutOfBoundsException{
        // For example, if the last of the top places is 800 m away, the cut-off is 800 m plus the
        // tolerance. Each place in the full list within the cut-off is kept in its original order,
        // so a sorted list keeps at least its top places; an empty list gives an empty result.
        List<Place> finalPlacesSelection = new ArrayList<>();
        if(mMapPlaces != null && mMapPlaces.size() != 0) {
            // The min keeps lists shorter than the top count whole.
            List<Place> topPlaces = mMapPlaces.subList(0, Math.min(mMapPlaces.size(), MapListFragment.TOP_MAP_PLACES_TO_LOAD));
            if(topPlaces.size() > 0){
                Place lastTopPlace = topPlaces.get(topPlaces.size()-1);
                float marginDistance = lastTopPlace.getDistanceToLastLocation() + MapListFragment.TOP_PLACES_DISTANCE_TOLERANCE;
                for(Place p : mMapPlaces){
                    if(p.getDistanceToLastLocation() <= marginDistance){
                        finalPlacesSelection.add(p);
                    }
                }
            }

        }
        return finalPlacesSelection;
    }

    /**
     * The bus finds only the handlers that the registered class itself declares, so this object,
     * not the subclass, is registered and hands each update on to databaseContentUpdated.
     */
    private final Object mDbUpdateSubscriber = new Object() {
        @Subscribe
        public void databaseContentUpdated(DatabaseContentUpdatedEvent evt) {
            OnlineMapFragment.this.databaseContentUpdated(evt);
        }
    };

    public void databaseContentUpdated(DatabaseContentUpdatedEvent evt) {
        // Skipped while detached, because a reload needs the activity.
        if (getActivity() != null) {
            reloadData();
            refreshMapData();
        }
    }

    public void setPlacesProvider(GroupPlacesFragment.PlacesProvider placesProvider) {
        // Must be set before onActivityCreated for the first load to find places.
        this.mPlacesProvider = placesProvider;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Before the first layout zoom, a reselect does nothing and leaves the first draw to the
        // layout listener.
        if (mFirstZoomComplete) {
            //reload map data (this will include a zoom to bounds)
            refreshMapData();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean onClusterClick(Cluster<Place> cluster) {
        // Show a toast with some info when the cluster is clicked.
        mPlaceRenderer.getMarker(cluster).hideInfoWindow();
        String firstName = cluster.getItems().iterator().next().name;
        Toast.makeText(getActivity(), cluster.getSize() + " (including " + firstName + ")", Toast.LENGTH_SHORT).show();

        calculateAndZoomToBounds(cluster.getItems());


        return true;
    }

    private void calculateAndZoomToBounds(Collection<Place> clusterItems) {
        // Create the builder to collect all essential cluster items for the bounds.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : clusterItems) {
            builder.include(item.getPosition());
        }
        // Get the LatLngBounds
        LatLngBounds bounds = builder.build();

        try{
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mZoomToBoundsPadding));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Place> cluster) {
        //nothing
    }

    @Override
    public boolean onClusterItemClick(Place place) {
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(Place place) {
        PandaUtility.openActivityWithAutoIdArgument(getActivity(), ViewPlaceActivity.class, place._id);
    }

    public void setZoomFactor(float zoomFactor){
        // Takes effect at the next camera move.
        mZoomFactor = zoomFactor;
    }
}
