/*
 * Shows the map for the whole current section instead of a single place group. Routes are fetched
 * by PandaDbHelper.sectionId, but only when a place group is set. Places are all places joined to
 * that section, sorted by name. If a query throws SQLException, the affected list is replaced with
 * an empty one.
 */
package com.pelretec.evp;

import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

public class AllGroupMapFragment extends GroupMapFragment {

	@Override
	 protected void reloadRoutes()
	 {
		 // With no group the previous mMapRoutes is left as it was, so no section routes are
		 // loaded.
		 if(mPlaceGroup != null)
		 {
			 try
			 {
				 mMapRoutes = getPandaDbHelper().getRouteDao().queryForEq("section", PandaDbHelper.sectionId);
			 } 
			 catch (SQLException e) 
			 {
				 mMapRoutes = new ArrayList<Route>();
				 e.printStackTrace();
			 }
		 }
	 }
	
	@Override
	public void reloadPlaces() {
		try 
		{
			QueryBuilder<Place, Integer> placesQB = getPandaDbHelper().getPlaceDao().queryBuilder();
			placesQB.orderBy("name", true);
			
			QueryBuilder<TTSection, Integer> tSectionQB = getPandaDbHelper().getSectionDao().queryBuilder();
    		tSectionQB.where().eq("id", PandaDbHelper.sectionId);
    		
			placesQB.join(tSectionQB);
			placesQB.query();
			mMapPlaces = placesQB.query();
		} 
		catch (SQLException e) 
		{
			mMapPlaces = new ArrayList<Place>();
			e.printStackTrace();
		}
	}
	
	public static AllGroupMapFragment newInstance() 
	{
		AllGroupMapFragment mapFrag = new AllGroupMapFragment();
		return mapFrag;
	}
}
