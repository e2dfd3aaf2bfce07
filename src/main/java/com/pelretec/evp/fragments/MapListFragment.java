/*
 * Shows the places of one module as a list under a small map header, with a toolbar spinner that
 * picks a place group (or every top-level group) and a search view that filters by text. Group
 * choice, search, database events and location fixes all end in refreshData, which reloads the
 * groups, refreshes the list through the base class, redraws the map and rewrites the header. The
 * map is either a child GroupMapFragment online or an MBTiles MapView when there is no network and
 * the configuration loads offline maps. queryPlaces builds the place list, joining through group
 * links and sorting by distance when the module asks for it and a fused location fix is known.
 */
package com.pelretec.evp.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.blockSettings.PandaBlockSettings;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.TTModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

/**
 * Besides showing the page, the fragment supplies places to the map fragment, receives its
 * attached map, and takes both location-client and location-update callbacks, so most of its state
 * is touched from several of these entry points.
 */
public class MapListFragment extends BasePlaceListTabFragment implements GroupPlacesFragment.PlacesProvider,
        PandaSupportMapFragment.MapAttachedListener, PandaTabFragment, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener,
        OnMapReadyCallback, MapMarkerHelper.MapMarkerInterface {

    /**
     * Marks the spinner's trailing "All" entry; tryLoadFromResources falls back to a drawable of
     * this same name when no asset is found for it.
     */
    private static final String SPINNER_ITEM_ALL_ICON_NAME = "icon_all";
    static final int TOP_MAP_PLACES_TO_LOAD = 15;
    static final float TOP_PLACES_DISTANCE_TOLERANCE = 1000F;
    /**
     * Bundle key under which moduleId is saved in onSaveInstanceState and read back in onCreate.
     */
    static final String STATE_MODULE_ID = "moduleId";

    private ActionBarArrayAdapter mBarArrayAdapter;
    /**
     * Names and icon names run in parallel with mPlaceGroupArrayList, plus one trailing "All"
     * entry, so position N in the spinner equals the group count only for "All".
     */
    private ArrayList<String> mPlaceGroupNames;
    private ArrayList<String> mPlaceGroupImages;
    private ArrayList<PlaceGroup> mPlaceGroupArrayList;
    /**
     * Null means "All": queryPlaces then spans every top-level group, and the header and
     * full-screen map use the all-attractions wording and group.
     */
    private PlaceGroup mSelectedPlaceGroup;
    private Spinner mSpinner;
    private TextView mHeaderTextView;
    private MapView mMapView;
    /**
     * Null when no search is active; set only on submit, so typing alone never requeries, and
     * cleared when the search view closes.
     */
    private String mSearchTerm;
    private SearchView mSearchView;
    private GroupMapFragment mMapFragment;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Written both by queryPlaces from the fused provider and by onLocationChanged; queryPlaces
     * sorts by distance only while it is non-null.
     */
    private Location mLastLocation;
    /**
     * Read once in onActivityCreated and again in loadFullScreenMap, so both pick the offline path
     * under the same condition.
     */
    private boolean useOffline;
    private TileLoader tileLoader;
    /**
     * Offline markers handed back through setMarker, kept so refreshMap and onPause can remove
     * them from the MapView before they are rebuilt.
     */
    private java.util.ArrayList<com.mapbox.mapboxsdk.overlay.Marker> mMarkers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // moduleId picks the module whose groups and sort settings the whole page uses, so it
            // must be back before onActivityCreated queries groups.
            moduleId = savedInstanceState.getString(STATE_MODULE_ID);
        }
        mMarkers = new ArrayList<>();

        // The location client is built only if fine location is already granted here; otherwise it
        // stays null and onStart, onStop and queryPlaces skip every location step.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        }
        // Registers for database change events, which call refreshData while the page has its views, until onDestroy.
        getPandaDbEventBus().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must run before the adapter below is built, since it creates the name and image lists
        // the adapter is given.
        getPlaceGroups();
        // The header is inflated and its text view found before super.onActivityCreated runs, so
        // mMapHeaderView is already set by then.
        mMapHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_explore_header, null);

        mHeaderTextView = (TextView) mMapHeaderView.findViewById(R.id.explore_header_text_view);
        PandaFontHelper.setFontToTextView(getActivity(), mHeaderTextView, PandaFontHelper.FontKind.CONDENSED_MEDIUM);

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        mMapView = (MapView) mMapHeaderView.findViewById(R.id.explore_map_view_offline);

        View mOnlineMapView = mMapHeaderView.findViewById(R.id.explore_map_view_online);
        useOffline = PandaConfiguration.getInstance(getActivity()).loadsOfflineMap();

        // The offline map is used only when the network is down and offline maps are configured;
        // in every other case the online fragment is used and the MapView is hidden.
        if (!PandaUtility.isNetworkAvailable(getActivity())
                && useOffline) {
            mOnlineMapView.setVisibility(View.GONE);
            tileLoader = new TileLoader();
            // Tiles load asynchronously; only once they arrive is the tile source set and the
            // markers drawn over it.
            tileLoader.loadTilesAsync(getActivity(), new TileLoader.OnTilesLoaded() {
                @Override
                public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                    mMapView.setTileSource(mbTilesLayer);
                    refreshMap();
                }
            });
            // Every touch except a finger lift is consumed, so the preview map cannot be panned or
            // zoomed; lifting the finger opens the full-screen map instead.
            mMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        loadFullScreenMap();
                        return false;
                    } else {
                        return true;
                    }
                }
            });
           
        } else {
            mMapView.setVisibility(View.GONE);
            // The online map fragment is created only when this tab is the one displayed or none
            // is recorded yet; other tabs skip it here.
            if (getActivity() instanceof TabActivity) {
                TabActivity tabActivity = ((TabActivity) getActivity());
                if (tabActivity.getCurrentlyDisplayedFragmentName() == null
                        || tabActivity.getCurrentlyDisplayedFragmentName().equalsIgnoreCase(getFragmentName())) {
                    initializeOnlineMapFragment();
                }
            }
        }

        // The adapter holds the names list itself, so refreshCategories later refills it through
        // clear and addAll rather than building a new adapter.
        mBarArrayAdapter = new ActionBarArrayAdapter(getActivity(), mPlaceGroupNames, mPlaceGroupImages);
        mBarArrayAdapter.setDropDownViewResource(R.layout.spinner_row);

        // The spinner and its listener are made once per fragment instance, so rebuilt views reuse
        // the existing spinner rather than stacking listeners.
        if (mSpinner == null) {
            mSpinner = (Spinner) LayoutInflater.from(getActivity()).inflate(R.layout.spinner, null);
            mSpinner.setAdapter(mBarArrayAdapter);
            // Starts on the last entry, which getPlaceGroups always appends as "All".
            mSpinner.setSelection(mPlaceGroupNames.size() - 1);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if(mPlaceGroupArrayList != null){
                        // With three groups, positions 0 to 2 pick a group and position 3, the
                        // appended "All" entry, clears the selection.
                        if(i == mPlaceGroupArrayList.size()) {
                            mSelectedPlaceGroup = null;
                        }else{
                            mSelectedPlaceGroup = mPlaceGroupArrayList.get(i);
                        }
                    }
                    //null out last saved instance state to force requery
                    state = null;
                    refreshData();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Only the page on screen shows its spinner; a page built beside it shows it when
            // selected.
            if (getUserVisibleHint()) {
                setSpinnerVisibility(true);
            }
        }

        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.explorer_empty_view, null, false);
        // Hands the base class the view it shows when the place list is empty.
        updateEmptyView(emptyView);
    }

    private void setupSearchView() {
        // Called from onCreateOptionsMenu right after mSearchView is taken from the menu item; it
        // depends on that field being set.
        mSearchView.setIconified(true);
        // Caps the expanded search field at 740 pixels.
        mSearchView.setMaxWidth(740);
        // Looks up the support SearchView's inner text, close and magnifier views by id to restyle
        // them.
        TextView searchText = (TextView) mSearchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        ImageView closeBtn = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
        closeBtn.setImageResource(R.drawable.button_close);
        ImageView mag = (ImageView) mSearchView.findViewById(R.id.search_mag_icon);
        mag.setImageResource(R.drawable.ic_menu_search);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                mSearchTerm = s;
                //null out last saved instance state to force requery
                state = null;
                refreshData();
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true without touching mSearchTerm means the list only changes on
                // submit.
                return true;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing drops the filter and refreshes, so the list returns to the current group
                // without a search term.
                mSearchTerm = null;
                refreshData();
                return false;
            }
        });
    }

    /**
     * Swaps the spinner in for the shared toolbar title while this tab is shown, and back out
     * again when it is hidden.
     */
    private void setSpinnerVisibility(boolean isVisible) {
        LinearLayout toolbarContent = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
        TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);

        if (isVisible) {
            // Adds the spinner to the shared toolbar while this tab is shown and removes it again
            // on unselect; removing it first keeps a repeated call from adding it twice, which
            // would throw, since a view can only have one parent.
            toolbarContent.removeView(mSpinner);
            toolbarContent.addView(mSpinner);
            toolbarTitle.setVisibility(View.GONE);
        } else {
            toolbarContent.removeView(mSpinner);
            toolbarTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After recreation the child fragment is found again by its tag instead of being added a
     * second time; only a new fragment gets the all-places group, 75 px bounds padding and a map
     * callback.
     */
    private void initializeOnlineMapFragment(){
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (GroupMapFragment) fm.findFragmentByTag("groupMapFrag");

        if (mMapFragment == null) {
            mMapFragment = GroupMapFragment.newInstance(GroupMapActivity.ALL_PLACES_GROUP);
            mMapFragment.setZoomToBoundsPadding(75);
            // onMapReady is registered only when clustering is on, since all it does is set up the
            // clusterer.
            if (mMapFragment.getUseClustering()) {
                mMapFragment.getMapAsync(this);
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.explore_map_view_online, mMapFragment, "groupMapFrag")
                    .commit();
        }
        // A restored fragment keeps neither its provider nor its listener.
        mMapFragment.setPlacesProvider(this);
        mMapFragment.setMapFragmentAttachedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves moduleId so onCreate can restore the same module after the fragment is recreated.
        outState.putString(STATE_MODULE_ID, this.moduleId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the full-screen map for the current selection, choosing the offline activity under the
     * same condition as onActivityCreated.
     */
    private void loadFullScreenMap() {
        Intent mapIntent;
        if (!PandaUtility.isNetworkAvailable(getActivity()) & useOffline) {
            mapIntent = new Intent(getActivity(), OfflineMapActivity.class);
            if (mSelectedPlaceGroup != null) {
                mapIntent.putExtra("title", mSelectedPlaceGroup.name);
                mapIntent.putExtra("groupId", mSelectedPlaceGroup._id);
            } else {
                // With no group selected the offline map gets the all-attractions title and the
                // all-places group id.
                mapIntent.putExtra("title", getActivity().getString(MainActivity.ResourceNamed("string/all_attractions")));
                mapIntent.putExtra("groupId", GroupMapActivity.ALL_PLACES_GROUP);
            }
        } else {
            mapIntent = new Intent(getActivity(), GroupMapActivity.class);
            if (mSelectedPlaceGroup != null) {
                mapIntent.putExtra("content_autoid", mSelectedPlaceGroup._id);
            } else {
                mapIntent.putExtra("content_autoid", GroupMapActivity.ALL_PLACES_GROUP);
            }
            // Only the online full-screen map receives the search term, and only when it is
            // non-empty.
            if (!TextUtils.isEmpty(mSearchTerm)) {
                mapIntent.putExtra("searchTerm", mSearchTerm);
            }
        }
        startActivity(mapIntent);
    }

    @Override
    protected void onFragmentBecameVisible() {
        super.onFragmentBecameVisible();
        // A page can be made visible before its views exist; onActivityCreated shows the spinner then.
        if (getActivity() != null && mSpinner != null) {
            setSpinnerVisibility(true);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // As in onFragmentBecameVisible: a page restored without its views has no spinner yet.
        if (getActivity() != null && mSpinner != null) {
            setSpinnerVisibility(true);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (getActivity() != null) {
            setSpinnerVisibility(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search item comes from this menu; its action view becomes mSearchView before
        // setupSearchView uses it.
        inflater.inflate(R.menu.menu_map_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        setupSearchView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the user's location on the offline map while resumed; onPause switches it off
        // again.
        mMapView.setUserLocationEnabled(true);
    }

    @Override
    public void refreshData() {
        refreshCategories();
        super.refreshData();
        refreshMap();
        refreshHeaderText();
    }

    private void refreshCategories() {
        // Builds new name and image lists each time, with "All" again appended last.
        getPlaceGroups();
        if (mPlaceGroupNames != null && mBarArrayAdapter != null) {
            mBarArrayAdapter.clear();
            mBarArrayAdapter.addAll(mPlaceGroupNames);
            mBarArrayAdapter.notifyDataSetChanged();

        }
    }

    /**
     * For group "Museums" with search "art" the header reads "RESULTS - MUSEUMS"; with no group
     * and no search it is the all-attractions string in capitals.
     */
    private void refreshHeaderText() {
        String headerText;
        if (mSelectedPlaceGroup != null) {
            headerText = mSelectedPlaceGroup.name;
        } else {
            headerText = getActivity().getString(R.string.all_attractions);
        }

        // Any non-null term, even an empty one, adds the "results - " prefix.
        if (mSearchTerm != null) {
            headerText = "results - " + headerText;
        }

        //all capitals
        headerText = headerText.toUpperCase();

        mHeaderTextView.setText(headerText);
    }

    private void refreshMap() {
        // The online fragment redraws its own markers only when the network is up; otherwise the
        // offline MapView, if present, is rebuilt here.
        if (mMapFragment != null && PandaUtility.isNetworkAvailable(getActivity())) {
            mMapFragment.refreshMapMarkers();
        } else if(mMapView != null){
            // Old markers are removed first so each refresh does not leave the previous set on the
            // map.
            if (mMarkers.size() > 0) {
                for (com.mapbox.mapboxsdk.overlay.Marker marker : mMarkers) {
                    if (marker != null) {
                        mMapView.removeMarker(marker);
                    }
                }
            }
            mMarkers.clear();
              for (Place place : mPlaces) {
                    // A place with either coordinate exactly 0 gets no marker.
                    if (place.latitude != 0 && place.longitude != 0) {
                        // The helper is given this fragment as its MapMarkerInterface; built
                        // markers come back through setMarker, which adds them to the view and to
                        // mMarkers.
                        MapMarkerHelper helper = new MapMarkerHelper(place, this, null);
                        helper.getConfiguredOfflineMapMarkerForPlace(getActivity(), getPandaDbHelper());
                    }
                }

            // Every offline refresh recentres to this fixed point at zoom 15, whatever the places'
            // positions.
            mMapView.setCenter(new com.mapbox.mapboxsdk.geometry.LatLng(55.675346, 12.580654));
            mMapView.setZoom(15);
        }
    }

    /**
     * Finds the module whose name equals moduleId, then loads its groups via getGroups, filling
     * names and icon names (the category's icon URL, or null) in the same order.
     */
    public void getPlaceGroups() {
        mPlaceGroupImages = new ArrayList<>();
        mPlaceGroupNames = new ArrayList<>();
        if (getPandaDbHelper() != null) {
            try {
                TTModule module = getPandaDbHelper().getModuleDao().queryBuilder().where().eq("module", moduleId).queryForFirst();
                mPlaceGroupArrayList = (ArrayList<PlaceGroup>) getPandaDbHelper().getPlaceGroupDao().getGroups(-1, 0, module._id);
                for (PlaceGroup placeGroup : mPlaceGroupArrayList) {
                    String iconName = placeGroup.category != null ? placeGroup.category.iconUrl : null;
                    mPlaceGroupImages.add(iconName);
                    mPlaceGroupNames.add(placeGroup.name);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Appended whether or not the database helper exists, so the spinner always has at least
        // the "All" entry.
        mPlaceGroupNames.add(getString(R.string.all));
        mPlaceGroupImages.add(SPINNER_ITEM_ALL_ICON_NAME);
    }

    @Override
    public List<Place> queryPlaces() {
        List<Place> tempPlaces = new ArrayList<Place>();
        PandaDbHelper pandaDbHelper = getPandaDbHelper();
        isPlacesListSorted = false;

        try {
            if (pandaDbHelper != null) {
                PlaceDaoImpl placeDao = pandaDbHelper.getPlaceDao();
                QueryBuilder<Place, Integer> placeQB = placeDao.queryBuilder();
                QueryBuilder<PlaceGroupLink, Integer> pglQB = pandaDbHelper.getPlaceGroupLinkDao().queryBuilder();
                List<PlaceGroup> groupContent = new ArrayList<PlaceGroup>();

                if (mSelectedPlaceGroup != null) {
                    // getGroups with the selected id returns its sub-groups; when there are none
                    // the join falls back to links to the selected group itself.
                    groupContent = pandaDbHelper.getPlaceGroupDao().getGroups(mSelectedPlaceGroup._id, 0, -1);

                    if (groupContent.size() > 0) {
                        // places linked to any of the sub-groups
                        pglQB.where().in("group", groupContent);

                    } else {
                        // query for current group only
                        pglQB.where().eq("group", mSelectedPlaceGroup._id);
                    }
                    // distinct keeps a place linked to several matching groups from appearing once
                    // per link.
                    placeQB.distinct().join(pglQB);
                } else {//explore all - top level groups in content definition
                    // For "All", links to the sub-groups of every top-level group are used, or the
                    // top-level groups themselves when none have sub-groups; with no groups at all
                    // there is no join and every place matches.
                    if (mPlaceGroupArrayList != null && mPlaceGroupArrayList.size() > 0) {
                        for (PlaceGroup placeGroup : mPlaceGroupArrayList) {
                            groupContent.addAll(pandaDbHelper.getPlaceGroupDao().getGroups(placeGroup._id, 0, -1));
                        }
                        if (groupContent.size() > 0) {
                            pglQB.where().in("group", groupContent);
                        } else {
                            // no sub-groups, query the top level groups
                            pglQB.where().in("group", mPlaceGroupArrayList);
                        }
                        placeQB.distinct().join(pglQB);
                    }
                }

                //check for query
                if (mSearchTerm != null) {
                    // Each term is bound through SelectArg rather than put into the SQL text, and
                    // a place matches if its name, notes or address contains it.
                    Where<Place, Integer> where = placeQB.where();
                    where.like("name", new SelectArg("%" + mSearchTerm + "%"));
                    where.or();
                    where.like("notes", new SelectArg("%" + mSearchTerm + "%"));
                    where.or();
                    where.like("addressString", new SelectArg("%" + mSearchTerm + "%"));
                }

                placeQB.orderBy("name", true);
                tempPlaces = placeQB.query();
                //set sorting for this module if needed; the client exists only if the permission
                // was already held in onCreate
                if (mGoogleApiClient != null && ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last known fix may be null, which leaves the list in name order.
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                }

                String placeSortMode = null;
                PandaBlockSettings moduleBlockSettings = PandaConfiguration.getInstance(PandaApplication.getContext()).
                        moduleConfiguration.blockSettingsForModuleId(moduleId);
                if (moduleBlockSettings != null) {
                    placeSortMode = moduleBlockSettings.getPlacesSortMode();
                }
                if (mLastLocation != null && placeSortMode != null &&
                        placeSortMode.equals("user_location")) {

                    // Collections.sort is stable, so places the comparator ranks equal keep their
                    // alphabetical order; the flag it sets also turns on distance display.
                    Collections.sort(tempPlaces, Place.getPlaceDistanceComparator(mLastLocation));
                    isPlacesListSorted = true;
                }
            }
        } catch (SQLException e) {
            // On a failure the method returns the empty list it started with unless the query had
            // already returned.
            e.printStackTrace();
        }
        return tempPlaces;
    }

    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        // A page the pager has dropped, or restored without its views, has no list or map to
        // refresh; it queries afresh when its views are built again.
        if (getView() != null) {
            refreshData();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for high-accuracy updates every 10 seconds, at most every 5, then refreshes so a
        // distance sort can use the location.
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            refreshData();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Refreshes only when the fix has moved over 100 metres; mLastLocation is overwritten on
        // every call, so the distance is from the previous update, not from the last refresh.
        if (mLastLocation == null ||
                mLastLocation.distanceTo(location) > 100) {
            refreshData();
        }
        mLastLocation = location;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapAttached(GoogleMap attachedMap) {
        UiSettings settings = attachedMap.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setAllGesturesEnabled(false);
        attachedMap.setOnInfoWindowClickListener(null);
        final GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
                loadFullScreenMap();
            }
        };
        attachedMap.setOnMapClickListener(onMapClickListener);
        // A marker tap opens the full-screen map like a map tap; returning true consumes it, so
        // the map's default marker handling does not run.
        attachedMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                onMapClickListener.onMapClick(null);
                return true;
            }
        });
    }

    @Override
    public boolean displayingPopularPlaces() {
        return false;
    }

    @Override
    public List<Place> getPlacesList() {
        // Hands the map fragment the same list the page shows, so its markers follow the current
        // group and search.
        return mPlaces;
    }

    @Override
    public void onLocationUpdated() {

    }

    @Override
    public boolean displayingSubsetMapMarkers() {
        return true;
    }

    @Override
    public boolean isPlaceListSorted() {
        return isPlacesListSorted;
    }

    @Override
    public boolean shouldDisplayDistance() {
        // Distances are shown only when queryPlaces actually sorted by location.
        return isPlacesListSorted;
    }

    /**
     * Spinner adapter over the group names; the closed spinner always shows the spinner_title row,
     * while drop-down rows show each name with an icon.
     */
    private class ActionBarArrayAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
        private Context mContext;
        private ArrayList<String> mImages;

        public ActionBarArrayAdapter(Context context, ArrayList<String> items, ArrayList<String> dbImages) {
            super(context, 0, items);
            mContext = context;
            mImages = dbImages;
        }

        public void updateImages(ArrayList<String> dbImages) {
            mImages = dbImages;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // The closed view is the same title row for every position; the item's text is not
                // set on it.
                row = LayoutInflater.from(mContext).inflate(R.layout.spinner_title, null);
            }
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            TextView row= (TextView) convertView;
            if (row == null) {
                row = (TextView) LayoutInflater.from(mContext).inflate(R.layout.spinner_row, null);
            }

            // Each drop-down row gets the regular font and its group name before any icon is
            // looked up.
            PandaFontHelper.setFontToTextView(getContext(), row, PandaFontHelper.FontKind.REGULAR);
            row.setText(getItem(position));
            // Positions without an image entry, or with a null icon name, show the name with no
            // icon set here.
            if (position < mImages.size()) {
                String iconNameUrl = mImages.get(position);
                if (iconNameUrl != null) {
                    // An icon found locally is drawn to the left of the name at its intrinsic
                    // size.
                    Bitmap bitmap = tryLoadFromResources(iconNameUrl);
                    if (bitmap != null) {
                        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                        row.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    } else {
                        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
                        optionsBuilder.showImageOnLoading(R.drawable.placeholder_thumb)
                                .showImageOnFail(R.drawable.placeholder_thumb)
                                .displayer(new FadeInBitmapDisplayer(150, true, true, false))
                                .resetViewBeforeLoading(false);
                    }
                }
            }
            return row;
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapFragment.setUpClusterer();
    }

    /**
     * Tries the assets first; only the "All" icon falls back to the drawable of the same name, and
     * any other missing icon returns null.
     */
    private Bitmap tryLoadFromResources(String iconNameUrl){
        Bitmap iconBitmap = PandaImageHandler.tryGetBitmapFromAssets(getActivity(), iconNameUrl);
        if(iconBitmap == null){
            if(iconNameUrl.equals(SPINNER_ITEM_ALL_ICON_NAME)){
                String amendedIconName = "@drawable/" + SPINNER_ITEM_ALL_ICON_NAME;
                int drawableId =MainActivity.ResourceNamed(amendedIconName);
                iconBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
            }
        }
        return iconBitmap;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mMapView != null){
            if (mMarkers.size() > 0) {
                for (com.mapbox.mapboxsdk.overlay.Marker marker : mMarkers) {
                    mMapView.removeMarker(marker);
                }
            }
        }
        mMarkers.clear();
        // Pairs with onResume, which turns location display back on.
        mMapView.setUserLocationEnabled(false);
    }

    @Override
    public void onStart() {
        // Connects only a client built in onCreate, that is, when permission was held then.
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnecting on stop ends location callbacks while the page is off screen; onStart
        // connects again.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the event-bus registration made in onCreate, so database events stop refreshing
        // this page.
        getPandaDbEventBus().unregister(this);
        if (this.mMapView != null) {
            // Releases the offline map's tile provider and stops any tile load still running.
            this.mMapView.getTileProvider().detach();
        }
        if (tileLoader != null) {
            tileLoader.stop();
        }
    }

    @Override
    public void setMarker(Place place, Object marker) {
        if (marker != null && marker instanceof  com.mapbox.mapboxsdk.overlay.Marker) {
            mMapView.addMarker((com.mapbox.mapboxsdk.overlay.Marker) marker);
            mMarkers.add((com.mapbox.mapboxsdk.overlay.Marker) marker);
        }
    }

    @Override
    public Executor getImageDownloadExecutor() {
        return null;
    }
}
