/*
 * Shows the current module's places and offers a menu action that opens them on a map. queryPlaces
 * builds an ORMLite join from places through group links to place groups and sections, and returns
 * the matching places. While it runs it also records which group ids it filtered on. The options
 * menu later passes those same ids to the map activity, so the map shows the groups the list last
 * used.
 */
package com.pelretec.evp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.activities.CampingOfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

public class MapListPlacesFragment extends SquarePlacesFragment implements PandaTabFragment {
	public static final String Tag = "MapListPlacesFragment";
	/**
	 * Group ids kept as strings. Only queryPlaces fills this, so it stays null until the first
	 * query, and the map intent then carries no id list.
	 */
	private ArrayList<String> mGroupIDs;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this call the fragment's menu callbacks below are never invoked, and the map
		// button never appears.
		setHasOptionsMenu(true);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);	
		super.onCreateOptionsMenu(menu,inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the map button is handled here; every item, this one included, is still passed on
		// to super, and super's result is returned.
		if(item.getItemId()==R.id.menu_button_show_map){
            boolean useOffline = PandaConfiguration.getInstance(getActivity()).loadsOfflineMap();
            
            Intent mapIntent = null;
            // The offline map is chosen only when both conditions hold: there is no network and
            // the configuration allows offline maps. With a network, or with offline maps
            // disabled, the online group map is used.
            if(!PandaUtility.isNetworkAvailable(getActivity()) && useOffline)
                mapIntent = new Intent(getActivity(), CampingOfflineMapActivity.class);
            else
                mapIntent = new Intent(getActivity(), GroupMapActivity.class);
            
            mapIntent.putExtra("content_autoid", GroupMapActivity.GROUPS_PLACES_GROUP);
			mapIntent.putStringArrayListExtra("groupIDs", mGroupIDs);
			// Assumes the hosting activity is a TabActivity; the current tab title becomes the
			// map's title.
			mapIntent.putExtra("title",((TabActivity)getActivity()).getCurrentPageTitle());
			startActivity(mapIntent);
		}
		return super.onOptionsItemSelected(item);
	}	

		@Override
		@SuppressWarnings ("unchecked")
		public List<Place> queryPlaces() {
			List<Place> tempPlaces = new ArrayList<Place>();
			PandaDbHelper helper = this.getPandaDbHelper();
			if (helper != null) {
	
				try {
					PlaceDaoImpl placesDao = helper.getPlaceDao();
					QueryBuilder<PlaceGroup, Integer > placeGroupsQueryBuilder = getPandaDbHelper().getPlaceGroupDao().queryBuilder();
					QueryBuilder<PlaceGroupLink, Integer > placeGroupsLinkQueryBuilder = getPandaDbHelper().getPlaceGroupLinkDao().queryBuilder();
					QueryBuilder<Place, Integer> placesQueryBuilder = placesDao.queryBuilder();
					QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
					// Reset on every query, so ids from an earlier module are not reused.
					this.mGroupIDs = new ArrayList<String>();
					
					// use the place groups configured for this module, if there are any
					PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext())
							.moduleConfiguration.blockSettingsForModuleId(this.moduleId);
					if(blockSettings != null) {
						this.mGroupIDs = blockSettings.getMapListPlacesPlaceGroups();
					}
					// Covers both a missing setting and an empty one. For example, settings that
					// list no groups lead to every group of the module being collected here.
					if(this.mGroupIDs == null || this.mGroupIDs.size() == 0) {
						// otherwise fall back to all groups of the module
						TTModule module = getPandaDbHelper().getModuleDao().queryBuilder().where().eq("module", this.moduleId).queryForFirst();
						List<PlaceGroup> list = helper.getPlaceGroupDao().getGroups(-1, 0, module._id);
						this.mGroupIDs = new ArrayList<String>();
						for (PlaceGroup group : list) {
							// Ids are converted to strings to match the settings' list type and
							// the string array extra sent to the map.
							this.mGroupIDs.add(("" + group.id));
						}
					}
	
					// Filtering on groups only happens when at least one id exists; otherwise
					// every place qualifies and only the section join below narrows the result.
					if (this.mGroupIDs != null && this.mGroupIDs.size() > 0) {
					    //filter with ids; distinct lists a place of several of the groups once
						placeGroupsQueryBuilder.where().in("id", this.mGroupIDs);	
						placeGroupsLinkQueryBuilder.join(placeGroupsQueryBuilder);
						placesQueryBuilder.distinct().join(placeGroupsLinkQueryBuilder);					
					}
					
					//filter places with section_id
					sectionQuery.where().eq("id",PandaDbHelper.sectionId);
					// Always applied, so only places whose section matches the helper's static
					// sectionId are returned, whatever the group filter is.
					placesQueryBuilder.join(sectionQuery);
					
					tempPlaces = placesDao.query(placesQueryBuilder.prepare());
					
					// Sorting happens after the query, so the database order is only what callers
					// see if the sort chooses not to reorder.
					sortPlacesByLocationIfNeeded(tempPlaces);
					
					
				} catch (SQLException e) {
					e.printStackTrace();
				}
	
			}
			return tempPlaces;
		}
	
		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			//do nothing
		}
	
		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			//do nothing
		}

}
