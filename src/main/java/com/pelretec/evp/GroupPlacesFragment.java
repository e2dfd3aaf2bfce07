/*
 * Lists places supplied by the host activity through the PlacesProvider contract declared here.
 * The provider is cast in onAttach, and a host without it throws ClassCastException. onCreateView
 * copies the provider's list and tells the provider that the location was updated. Location fixes
 * that move more than 100 metres clear the distance-sorted flag, notify the provider and refresh
 * the list.
 */
package com.pelretec.evp;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelretec.evp.fragments.SquarePlacesFragment;
import com.pelretec.panda.model.Place;

import java.util.ArrayList;
import java.util.List;

public class GroupPlacesFragment extends SquarePlacesFragment{
    private PlacesProvider mPlacesProvider=null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View view = super.onCreateView(inflater, container, savedInstanceState);
		mPlaces = queryPlaces();
		// onAttach runs before onCreateView, so the provider is already set here, because a failed
		// cast throws.
		mPlacesProvider.onLocationUpdated();
		
		return view;
    }
	
	@Override
	public void onTabUnselected(TabLayout.Tab tab) {}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {}
    
    @Override
    public List<Place> queryPlaces()
    {
		List<Place> placesList = new ArrayList<>();
		if (mPlacesProvider != null) {
			// The provider's list is copied, so later changes to mPlaces do not alter the
			// provider's own list.
			placesList.addAll(mPlacesProvider.getPlacesList());
		}
		return placesList;    	
    }
    
    /**
     * Implemented by GroupMapActivity and read by GroupPlacesFragment, FavoritePlacesFragment and
     * GroupMapFragment to share one place list.
     */
    public interface PlacesProvider {
        public List<Place> getPlacesList();
        public boolean displayingPopularPlaces();
        public boolean displayingSubsetMapMarkers();
        public void onLocationUpdated();
        public boolean isPlaceListSorted();
    }

    @Override
    public void onAttach(Context context) 
    {
       super.onAttach(context);

       try {
           mPlacesProvider = (PlacesProvider) context;
       } catch (ClassCastException e) {
           throw new ClassCastException(context.toString() + " must implement PlacesProvider");
       }
    }

    @Override
    public void onLocationChanged(Location location) {
		// only react when the position moved more than 100 metres
		if (mLastLocation == null || mLastLocation.distanceTo(location) > 100.0F){
			mLastLocation = location;
			// Example: a fix 150 m from the stored one triggers a re-sort and refresh; an 80 m
			// move is ignored and the stored point is kept, so small moves add up against it.
			isSortedByDistance = false;
			mPlacesProvider.onLocationUpdated();
			refreshData();
		}
    }
}
