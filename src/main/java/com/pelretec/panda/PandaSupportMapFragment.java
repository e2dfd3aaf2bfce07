package com.pelretec.panda;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelretec.panda.model.PandaDbHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.squareup.otto.Bus;

import net.triptale.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for map fragments. It requests the map once, turns on the location layer when that
 * permission was granted, and sends an analytics view when the fragment becomes visible.
 */
public abstract class PandaSupportMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * The interface you implement in your activity if you want to receive a notification when
     * the map has been initialized.
     */
    public interface MapAttachedListener {

        /**
         * This event/method gets called when the map fragment has been attached and initialized.
         *
         * @param mapAttached  - The Google map instance in this fragment.
         */
        void onMapAttached(GoogleMap mapAttached);
    }

    /** The module ID associated with this fragment.  */
    protected String moduleId;

    /** The tracked view name associated with this fragment. If not provided, it will default to class name. */
    protected String trackedViewName;

    /** The map instance in this fragment. */
    protected GoogleMap mMap;

    /** The listener that will be notified when the map is attached / ready. */
    private MapAttachedListener mFragmentAttachedListener = null;

    /**
     * The Google map view this support-library fragment hosts (Play services' own map fragment is
     * an AndroidX one), and the map requests made before the view exists.
     */
    private MapView mMapView;
    private final List<OnMapReadyCallback> mPendingMapCallbacks = new ArrayList<>();

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView != null) {
            mMapView.getMapAsync(callback);
        } else {
            mPendingMapCallbacks.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity());
        mMapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : mPendingMapCallbacks) {
            mMapView.getMapAsync(callback);
        }
        mPendingMapCallbacks.clear();
        return mMapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is requested only if it is not already known, so this does not register a second
        // callback.
        if (mMap == null) {
            getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // User has previously accepted this permission
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The location layer is enabled only if the permission was already granted. This
            // method never asks for it.
            mMap.setMyLocationEnabled(true);
        }

        // Map setup.
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Call the attached listener if we're ready to go.
        if ((mFragmentAttachedListener != null) && (mMap != null)) {
            // The listener must be set before the map is ready. If it is set later, it is not
            // called for this map.
            mFragmentAttachedListener.onMapAttached(mMap);
        }

        // Setup info window adapter.
        mMap.setInfoWindowAdapter(new PaddedInfoWindowAdapter(getActivity()));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // The view is tracked only when the fragment becomes visible. It is not tracked again
            // when it is hidden.
            onFragmentBecameVisible();
        }
    }

    /**
     * Gets an instance of this application's database helper. See the PandaDB helper for
     * functionality available.
     *
     * @return An instance of the PandaDBHelper or null if not available.
     */
    protected PandaDbHelper getPandaDbHelper() {
        return ((getActivity() != null) && (getActivity().getApplication() != null)) ?
                ((PandaApplication) getActivity().getApplication()).getDbHelper() : null;
    }

    protected Bus getPandaDbEventBus() {
        // Unlike getPandaDbHelper, this method does not check for a detached activity.
        return ((PandaApplication)getActivity().getApplication()).getDbEventBus();
    }

    public void setMapFragmentAttachedListener(MapAttachedListener listener) {
        mFragmentAttachedListener = listener;
    }

    public MapAttachedListener getMapFragmentAttachedListener() {
        return mFragmentAttachedListener;
    }

    protected void onFragmentBecameVisible() {

        // Send an analytics event, use the provided tracked view name, or default to an
        // estimated name based on fragment class name.
        String viewName = trackedViewName;

        if (viewName == null) {
            // For example, "PlacesMapFragment" becomes "PlacesMapViewController".
            viewName = this.getClass()
                    .getSimpleName()
                    .replace("Fragment", "ViewController");
        }

        PandaAnalytics.sendView(viewName);
    }

    /**
     * Sets the module ID associated with this fragment.
     *
     * @param moduleId - The module ID to set.
     */
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Set up clusterer for map fragment.
     */
    protected abstract void setUpClusterer();

    /**
     * The padded info window adapter will draw the map marker caption following the padded
     * layout style.
     */
    private class PaddedInfoWindowAdapter implements GoogleMap.InfoWindowAdapter  {

        /**
         * A single inflated view is reused for every marker. It is filled in again each time
         * contents are requested.
         */
        private final View contentsView;

        PaddedInfoWindowAdapter(Activity context) {
            contentsView = context.getLayoutInflater().inflate(R.layout.padded_map_info_contents, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, and only the contents are replaced.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = ((TextView) contentsView.findViewById(R.id.title));
            tvTitle.setText(marker.getTitle());

            return contentsView;
        }
    }
}
