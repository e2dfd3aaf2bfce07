/*
 * Lists every place in the current section, sorted by name, by joining the Place query to the
 * TTSection row whose id is PandaDbHelper.sectionId. getNewCursor returns this as a raw cursor and
 * queryPlaces returns it as a list, which is then passed through sortPlacesByLocationIfNeeded.
 * When the location client connects, it requests one-second high-accuracy updates if fine location
 * is granted, then calls refreshData. Each new fix only updates mLastLocation.
 */
package com.pelretec.evp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelretec.evp.fragments.SquarePlacesFragment;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AllGroupPlacesFragment extends SquarePlacesFragment{
	
	/**
	 * Builds the same section join as queryPlaces but hands the prepared query to
	 * getCursorWithQuery; returns null if preparing or running it throws SQLException.
	 */
	protected Cursor getNewCursor() {
		Cursor cursor = null;
		try {
			QueryBuilder<Place, Integer> placesQB = getPandaDbHelper().getPlaceDao().queryBuilder();
			placesQB.orderBy("name", true);
			
			QueryBuilder<TTSection, Integer> tSectionQB = getPandaDbHelper().getSectionDao().queryBuilder();
    		tSectionQB.where().eq("id", PandaDbHelper.sectionId);
    		
    		placesQB.join(tSectionQB);
			cursor = getPandaDbHelper().getPlaceDao().getCursorWithQuery(placesQB.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public List<Place> queryPlaces() {
		// Starts as an empty list, so a missing helper or a failed query yields an empty result
		// rather than null.
		List<Place> tempPlaces = new ArrayList<Place>();
		PandaDbHelper dh = getPandaDbHelper();
		if (dh != null) {
			try {
				PlaceDaoImpl placesDao = dh.getPlaceDao();
				
				QueryBuilder<Place, Integer> placesQB = placesDao.queryBuilder();
				placesQB.orderBy("name", true);
				
				QueryBuilder<TTSection, Integer> tSectionQB = getPandaDbHelper().getSectionDao().queryBuilder();
        		tSectionQB.where().eq("id", PandaDbHelper.sectionId);
        		
				placesQB.join(tSectionQB);
				
				tempPlaces = placesDao.query(placesQB.prepare());
				// Applied only to a successful query result; the ordering by name above is what
				// remains if no location sort happens.
				sortPlacesByLocationIfNeeded(tempPlaces);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return tempPlaces;
	}
	
	public static AllGroupPlacesFragment newInstance() {
        AllGroupPlacesFragment fragment = new AllGroupPlacesFragment();
		return fragment;
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 1 second
        mLocationRequest.setInterval(1000L);
        
        // Updates are requested only with fine location permission; refreshData still runs without
        // it, so the list is built without live positions.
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
		// Unlike GroupPlacesFragment, every fix is stored and no refresh or provider callback
		// follows.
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
