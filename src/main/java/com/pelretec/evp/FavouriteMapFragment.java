/*
 * Map variant that shows only favourite places in the current section. It combines an isFavorite
 * filter with a join to the section whose id is PandaDbHelper.sectionId. Routes are loaded by
 * section, but only when a place group is set. An SQLException replaces the affected list with an
 * empty one.
 */
package com.pelretec.evp;

import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

public class FavouriteMapFragment extends GroupMapFragment {

	@Override
	 protected void reloadRoutes()
	 {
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
			// Because this where clause sits on the place query and the join adds the section
			// condition, a place must be a favourite and in the section to appear.
			placesQB.where().eq("isFavorite", true);
			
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
}
