/*
 * Shows a single place on a fixed Google map. The place id travels in the fragment arguments,
 * onCreate reads it back and sets the zoom to 17, and reloadPlaces fills the parent's place list
 * with that one place.
 */
package com.pelretec.evp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.pelretec.evp.fragments.OnlineMapFragment;
import com.pelretec.panda.model.Place;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.sql.SQLException;
import java.util.ArrayList;

public class PlaceMapFragment
        extends OnlineMapFragment
implements OnMapReadyCallback
{

    /**
     * Stays 0 when the arguments lack the key.
     */
    private int mPlaceId;

    /**
     * Use this factory rather than the constructor, because onCreate dereferences getArguments(),
     * which is null for a fragment created without arguments.
     */
    public static PlaceMapFragment newInstance(int placeAutoId) {
        PlaceMapFragment fragment = new PlaceMapFragment();
        Bundle argsBundle = new Bundle();
        argsBundle.putInt("content_autoid", placeAutoId);
        fragment.setArguments(argsBundle);
        return fragment;
    }

    public PlaceMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey("content_autoid")) {
            mPlaceId = getArguments().getInt("content_autoid");
        }

        setZoomFactor(17.0F);
    }

    @Override
    public void onMapReady(GoogleMap map){
        super.onMapReady(map);
        if(map != null) {
            // The my-location dot needs the fine location permission; without it the map still
            // shows, just without the dot.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                map.setMyLocationEnabled(true);
            }
            // With all gestures and controls off, the map cannot be moved away from the place.
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

    }

    @Override
    public void reloadPlaces() {
        try {
            Place place = getPandaDbHelper().getPlaceDao().queryForId(mPlaceId);
            // The list is made anew, so a reload after a content update holds the place once, and
            // none once it is gone.
            mMapPlaces = new ArrayList<>();
            if (place != null) {
                mMapPlaces.add(place);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A query failure leaves an empty list rather than the previous places.
            mMapPlaces = new ArrayList<>();
        }
    }

}
