/*
 * Hosts a GroupMapFragment and acts as its PlacesProvider, exposing the loaded places through
 * getPlacesList. onCreate sets the toolbar, adds the map fragment for the group id, asks for the
 * map only when clustering is used, and then loads places. loadPlaces picks the source from the
 * group id: negative sentinel constants select all, favourite or listed-group places in the
 * current section; -1 loads nothing; any other value is a real PlaceGroup id. An optional search
 * term filters the section-based queries.
 */
package com.pelretec.evp;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.pelretec.evp.activities.GroupActivity;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.triptale.base.R;

public class GroupMapActivity extends PandaFragmentActivity implements
		GroupPlacesFragment.PlacesProvider, OnMapReadyCallback {

	public static final String SEARCH_TERM_EXTRA = "searchTerm";
	/**
	 * Negative sentinels passed as the group auto id in place of a real group id; -1 is handled
	 * separately as no group.
	 */
	public static final int ALL_PLACES_GROUP = -2;
	public static final int FAVORITE_PLACES_GROUP = -3;
	public static final int GROUPS_PLACES_GROUP = -4;
	private GroupMapFragment mMapFragment;
	private List<Place> mPlaces;
	private PlaceGroup mPlaceGroup = null;

	/**
	 * True only after a group with child groups had its children's featured places loaded instead
	 * of its own.
	 */
	private boolean mShowingPopularPlaces = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupmap);
		// The empty title is a default; an intent "title" replaces it, and for a real group
		// loadPlaces later sets the group's name.
		setupToolbar("");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String title = extras.getString("title");
			setupToolbar(title);
		}

		mMapFragment = GroupMapFragment.newInstance(getAutoIdArgument());

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.activity_groupmap_mapcontainer,
				mMapFragment, "groupMapFrag" + GroupActivity.class.getName());
		transaction.commit();
		// The clusterer is built in onMapReady, so it is only set up when clustering is enabled
		// and the map has loaded.
		if (mMapFragment.getUseClustering()) {
			mMapFragment.getMapAsync(this);
		}

		// commit() schedules the transaction rather than running it immediately, so mPlaces is
		// normally filled before the fragment asks the provider for places.
		loadPlaces();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMapFragment.setUpClusterer();
	}

	private void loadPlaces() {
		try {
			// get the places list from group data
			int groupId = getAutoIdArgument();
			String searchTerm = getIntent().getStringExtra(SEARCH_TERM_EXTRA);

			QueryBuilder<Place, Integer> placesQB = getPandaDbHelper().getPlaceDao().queryBuilder();
			// The search term matches name, notes or address as a substring; an empty or missing
			// term adds no filter. SelectArg binds it as a parameter, not as query text.
			Where<Place, Integer> searchWhere = null;
			if (!TextUtils.isEmpty(searchTerm)) {
				searchWhere = placesQB.where();
				searchWhere.like("name", new SelectArg("%" + searchTerm + "%"));
				searchWhere.or(); // or
				searchWhere.like("notes", new SelectArg("%" + searchTerm + "%"));
				searchWhere.or(); // or
				searchWhere.like("addressString", new SelectArg("%" + searchTerm + "%"));
			}
			placesQB.orderBy("name", true);

			QueryBuilder<TTSection, Integer> tSectionQB = getPandaDbHelper().getSectionDao().queryBuilder();
			tSectionQB.where().eq("id", PandaDbHelper.sectionId);

			placesQB.join(tSectionQB);

			// Example: groupId -3 with search "park" gives section places whose name, notes or
			// address contain "park" and whose isFavorite is true, sorted by name.
			switch (groupId) {
			case ALL_PLACES_GROUP:
				mPlaces = placesQB.query();
				break;

			case FAVORITE_PLACES_GROUP:
				// The favourite filter is ANDed with the search filter, if there is one.
				(searchWhere == null ? placesQB.where() : searchWhere.and()).eq("isFavorite", true);
				mPlaces = placesQB.query();
				break;

			case GROUPS_PLACES_GROUP:
				getGroupsPlaces();
				break;

			default:
				// For -1 nothing is queried, so mPlaces keeps its previous value, null on first
				// load.
				if (groupId != -1) {
					mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().queryForId(groupId);
					setToolbarTitle(mPlaceGroup.name);
					// if this group contain more groups, get the featured
					List<PlaceGroup> chilGroups = getPandaDbHelper().getPlaceGroupDao().getGroups(groupId, 0, -1);
					if (chilGroups.size() > 0) {
						mShowingPopularPlaces = true;
						mPlaces = getPandaDbHelper().getPlaceGroupDao().getFeaturedPlaces(chilGroups);
					} else
						mPlaces = mPlaceGroup.getPlaces(getPandaDbHelper(), searchTerm);
				}
				break;
			}
		} catch (SQLException e) {
			// On failure mPlaces is not reset and keeps whatever value it had before.
			e.printStackTrace();
		}
	}

	/**
	 * Reads group ids from the "groupIDs" extra. If any are present, places are joined through
	 * PlaceGroupLink to those groups; if none are present, only the section join applies, so every
	 * place in the section is returned. The search term is not used here, and the result is copied
	 * into a new ArrayList.
	 */
	public void getGroupsPlaces() {
		ArrayList<String> groupIds = getIntent().getStringArrayListExtra("groupIDs");

		QueryBuilder<Place, Integer> placesQB = getPandaDbHelper().getPlaceDao().queryBuilder();
		QueryBuilder<PlaceGroupLink, Integer> groupLinkQB = getPandaDbHelper().getPlaceGroupLinkDao().queryBuilder();
		QueryBuilder<PlaceGroup, Integer> groupQB = getPandaDbHelper().getPlaceGroupDao().queryBuilder();

		QueryBuilder<TTSection, Integer> tSectionQB = getPandaDbHelper().getSectionDao().queryBuilder();

		try {

			if (groupIds != null && groupIds.size() > 0) {
				groupQB.where().in("id", groupIds);
				groupLinkQB.join(groupQB);
				placesQB.join(groupLinkQB);
			}
			tSectionQB.where().eq("id", PandaDbHelper.sectionId);

			placesQB.join(tSectionQB);

			List<Place> resList = getPandaDbHelper().getPlaceDao().query(placesQB.prepare());
			mPlaces = new ArrayList<Place>(resList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean hasHandledItem = false;
		// Only the toolbar home item is handled, by acting as Back; other items return false.
		if (item.getItemId() == android.R.id.home) {
			hasHandledItem = true;
			onBackPressed();
		}
		return hasHandledItem;
	}

	@Override
	public boolean displayingPopularPlaces() {
		return mShowingPopularPlaces;
	}

	@Override
	public List<Place> getPlacesList() {
		return mPlaces;
	}

	@Override
	public void onLocationUpdated() {
	}

	/**
	 * This activity always reports a full, unsorted marker set to its consumers.
	 */
	@Override
	public boolean displayingSubsetMapMarkers() {
		return false;
	}

	@Override
	public boolean isPlaceListSorted() {
		return false;
	}

}
