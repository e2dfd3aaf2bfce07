/*
 * Map fragment for one place group, built on OnlineMapFragment. onCreate resolves the group from
 * the "content_autoid" or "unique_id" argument, and for ALL_PLACES_GROUP it preloads the active
 * places. Markers come from a PlacesProvider when one is set, either the host activity or one
 * passed in, and otherwise from the group's database places. Routes are queried for the group and
 * drawn as polylines. On each map refresh the previous polylines are removed before new ones are
 * drawn.
 */
package com.pelretec.evp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pelretec.evp.fragments.OnlineMapFragment;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupMapFragment extends OnlineMapFragment
{
	public static final String TAG = "groupMapFrag";
	PlaceGroup mPlaceGroup = null;
	/**
	 * Routes of the current group; starts empty so drawing works before any load.
	 */
	List<Route> mMapRoutes = new ArrayList<Route>();
	
	/**
	 * Polylines currently on the map, kept so that each redraw can remove them first.
	 */
	List<Polyline> mRoutePolylines = new ArrayList<Polyline>();
	
	public static GroupMapFragment newInstance(int groupAutoId)	
	{
		GroupMapFragment mapFrag = new GroupMapFragment();

		Bundle argsBundle = new Bundle();
		argsBundle.putInt("content_autoid", groupAutoId);
		mapFrag.setArguments(argsBundle);
		
		return mapFrag;
	}
	
    private int autoId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (getArguments()!= null)
		{
			try
			{
				if (getArguments().containsKey("content_autoid"))
				{
		    		autoId = getArguments().getInt("content_autoid");
		    		// Example: autoId 12 loads PlaceGroup 12, and -2 loads all active places; -1
		    		// and FAVORITE_PLACES_GROUP load nothing here.
		    		if (autoId != -1 && autoId != GroupMapActivity.ALL_PLACES_GROUP && autoId != GroupMapActivity.FAVORITE_PLACES_GROUP)
		    			mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().queryForId(autoId);
		    		else if(autoId == GroupMapActivity.ALL_PLACES_GROUP)
		    			mMapPlaces = getPandaDbHelper().getPlaceDao().queryForAllActive();
				}
				else if (getArguments().containsKey("unique_id"))
				{
					String uid = getArguments().getString("unique_id");
					mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().queryForFirstUID(uid);
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void reloadData()
	{
		// Routes are reloaded after the parent's data reload, and refreshMapData below draws them
		// after the parent's refresh.
		super.reloadData();
		reloadRoutes();
	}
		
    @Override
	protected void refreshMapData()
    {
    	super.refreshMapData();
    	reloadRoutesOnMap();
	}
    
	 protected void reloadRoutes()
	 {
		 // Without a group, mMapRoutes keeps its last value, which is an empty list initially.
		 if(mPlaceGroup != null)
		 {
			 try
			 {
				 mMapRoutes = getPandaDbHelper().getRouteDao().queryForEq("group", mPlaceGroup._id);
			 } 
			 catch (SQLException e) 
			 {
				 mMapRoutes = new ArrayList<Route>();
				 e.printStackTrace();
			 }
		 }
	 }
	 
	 private void reloadRoutesOnMap()
	 {
		 // If the map is not ready, nothing is drawn and existing polylines stay as they are.
		 if(mMap != null)
		 {
			 // Old lines are removed first; otherwise each refresh would stack another copy of
			 // every route.
			 for (Polyline existingPolyline : mRoutePolylines)
			 {
				 existingPolyline.remove();
			 }
			 mRoutePolylines.clear();
			 
			 for(Route route : mMapRoutes)
			 {
				 PolylineOptions polylineOptions = new PolylineOptions();
				 polylineOptions.addAll(route.getPathList());
				 polylineOptions.color(route.getStrokeColor());
				 // The drawn width is the route's lineWidth plus 2, e.g. lineWidth 3 gives a width
				 // of 5.
				 polylineOptions.width((float) route.lineWidth+2);
				 Polyline polyline = mMap.addPolyline(polylineOptions); 
				 
				 mRoutePolylines.add(polyline);
			 }
		 }
	 }
	 
	 @Override
	 public void reloadPlaces() 
     {
		 // Places are reloaded only for a real group or a sentinel id; the provider's list takes
		 // priority over the database.
		 if(mPlaceGroup != null || (autoId == -1 || autoId == GroupMapActivity.ALL_PLACES_GROUP 
				 || autoId == GroupMapActivity.FAVORITE_PLACES_GROUP || autoId == GroupMapActivity.GROUPS_PLACES_GROUP ))
		 {
			 if(mPlacesProvider != null)
			 {
				 mMapPlaces = mPlacesProvider.getPlacesList();
			 }
			 else
			 {
				 try 
				 {
					 if(mPlaceGroup != null)
						 mMapPlaces = mPlaceGroup.getPlaces(getPandaDbHelper());
				 } 
				 catch (SQLException e) 
				 {
					 mMapPlaces = new ArrayList<Place>();
					 e.printStackTrace();
				 }
			 }
		 }
	 }
	
    public void refreshMapMarkers()
    {
    	// Needs mPlacesProvider to be set; an empty list skips refreshMapData, so markers already
    	// shown are left in place.
    	mMapPlaces = mPlacesProvider.getPlacesList();
    	if (mMapPlaces.size() > 0) {
    		refreshMapData();
    	}
    }

    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        // A provider set earlier through setPlacesProvider is kept. Otherwise the activity is
        // used, and a failed cast is only logged, leaving the provider null.
        if (mPlacesProvider == null) 
        {
        	try {
            mPlacesProvider = (GroupPlacesFragment.PlacesProvider) activity;
        	}
        	catch (ClassCastException cce)
        	{
        		Log.e("MapFragment", "Activity must implement PlacesProvider, or another PlacesProvider must be set through setPlacesProvider");
        	}
        }
    }
    
    @Override
    public void setPlacesProvider(GroupPlacesFragment.PlacesProvider provider)
    {
        mPlacesProvider = provider;
    }

}
