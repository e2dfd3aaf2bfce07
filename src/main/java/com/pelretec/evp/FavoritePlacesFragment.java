/*
 * Shows the places supplied by the host activity, which must implement
 * GroupPlacesFragment.PlacesProvider. The provider is cast in onAttach, and the list is re-read on
 * every onResume. Location handling matches AllGroupPlacesFragment: updates are requested on
 * connect when permission allows, and each fix only updates mLastLocation.
 */
package com.pelretec.evp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelretec.evp.fragments.SquarePlacesFragment;
import com.pelretec.panda.model.Place;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class FavoritePlacesFragment extends SquarePlacesFragment {
	/**
	 * Set in onAttach from the host context; stays null before attachment.
	 */
	private GroupPlacesFragment.PlacesProvider mPlacesProvider;
	
	@Override
	public void onResume() {
		// Fetched before super.onResume so the parent's resume work sees the current provider
		// list, e.g. after favourites changed on another screen.
		mPlaces = queryPlaces();
		super.onResume();
	}

	@Override
	public List<Place> queryPlaces() {
		// Returns the provider's list object as given, whereas GroupPlacesFragment copies it;
		// before attachment an empty list is returned.
		if (mPlacesProvider != null)
			return mPlacesProvider.getPlacesList();
		return new ArrayList<Place>();
	}
	
    @Override
    public void onAttach(Context context) {
       super.onAttach(context);

    	// Verify that the host activity implements the callback interface
	   try {
		  // Instantiate the PlacesProvider so we can send events to the host
		  mPlacesProvider = (GroupPlacesFragment.PlacesProvider) context;
	   } catch (ClassCastException e) {
		 // The context doesn't implement the interface, throw exception
		 throw new ClassCastException(context.toString() + " must implement PlacesProvider");
	   }    	
    }
    
	@Override
	public void onConnected(Bundle bundle) {
		// Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 1 second
        mLocationRequest.setInterval(1000L);
        
        // Without fine location permission no updates are requested, but refreshData still runs.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
        			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		}        
        
        refreshData();		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only stores the fix; no refresh or provider callback is triggered here.
		mLastLocation = location;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {}
}
