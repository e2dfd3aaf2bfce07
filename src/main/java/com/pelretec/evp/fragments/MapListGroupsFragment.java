/*
 * Lists the place groups that own at least one route and join the section whose id is
 * PandaDbHelper.sectionId, each with its default image file name set. When fine-location
 * permission is granted, the Google API client is connected and a last location is known, the
 * groups are ordered by distance from the device to the start of their first child route.
 * getGroups builds that list in onCreate, again when the client connects and on each database
 * update, and the adapter contents are replaced with it. Tapping a row opens RouteGroupActivity
 * for that group, and the map menu item opens RoutesOfflineMapActivity with every group id.
 */
package com.pelretec.evp.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelretec.evp.activities.RouteGroupActivity;
import com.pelretec.evp.activities.RoutesOfflineMapActivity;
import com.pelretec.panda.PandaAnalytics;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.triptale.base.R;

public class MapListGroupsFragment extends PandaFragment implements PandaTabFragment, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String LOG_TAG = MapListGroupsFragment.class.getSimpleName();
    protected ListView mListView;
    /**
     * Built in onCreate and handed to the adapter; the map menu item takes its group ids from this
     * list.
     */
    private ArrayList<PlaceGroup> mGroups;
    protected RouteItemArrayAdapter routeItemArrayAdapter;
    /**
     * Written by getGroups from the client's last location and by onLocationChanged; getGroups
     * sorts with its own fresh read.
     */
    private Location mLastLocation = null;
    /**
     * Stays null when location permission was missing in onCreate; onStop and getGroups check for
     * that.
     */
    private GoogleApiClient mGoogleApiClient;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPandaDbEventBus().register(this);

        // Without the permission no client is built, so the list is never sorted by distance.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Connecting is asynchronous; onConnected later rebuilds the list.
            mGoogleApiClient.connect();

        }

        // The client cannot be connected yet at this point, so this first list keeps database
        // order until onConnected rebuilds it.
        mGroups = getGroups();
        routeItemArrayAdapter = new RouteItemArrayAdapter(getActivity(), R.layout.listitem_route, mGroups);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_routes, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Found through the activity, which works here because onCreateView has already supplied
        // this fragment's view.
        mListView = (ListView) getActivity().findViewById(R.id.routes_list_view);

        mListView.setAdapter(routeItemArrayAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The group is read from the adapter at the tapped position, so it matches the
                // rows after any reload.
                PlaceGroup group = (PlaceGroup) mListView.getAdapter().getItem(i);

                Intent intent = new Intent(getActivity(), RouteGroupActivity.class);
                intent.putExtra("content_autoid", group._id);
                intent.putExtra("moduleId", moduleId);
                getActivity().startActivity(intent);
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_button_show_map:
                Intent intent = new Intent(getActivity(), RoutesOfflineMapActivity.class);
                // Ids are collected in the list's current order, so a distance-sorted list passes
                // a sorted id list.
                ArrayList<Integer> gIDs = new ArrayList<>();
                for (PlaceGroup group : mGroups)
                {
                    gIDs.add(group._id);
                }
                intent.putIntegerArrayListExtra("groupIDs", gIDs);
                intent.putExtra("title","Routes");
                startActivity(intent);
                result=false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onFragmentBecameVisible() {

        String viewName = "Route Tab";
        PandaAnalytics.sendView(viewName);
    }


    @Override
    public void onStop() {
        super.onStop();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so events keep arriving while the fragment has
        // no view.
        getPandaDbEventBus().unregister(this);
    }

    private ArrayList<PlaceGroup> getGroups(){
        List<Route> existingRoutes;
        List<PlaceGroup> existingRouteGroups;
        ArrayList<PlaceGroup> groupsQueriedArrayList = new ArrayList<>();

        // Without a database helper there is nothing to query, and an empty list is returned.
        if (getPandaDbHelper() == null) {
            return new ArrayList<>();
        }

        QueryBuilder<Route, Integer> routeQb;
        routeQb = getPandaDbHelper().getRouteDao().queryBuilder();

        QueryBuilder<PlaceGroup, Integer> groupQb;
        groupQb = getPandaDbHelper().getPlaceGroupDao().queryBuilder();

        try {
            // All routes are read; on failure the route list is empty and no group is returned.
            existingRoutes = routeQb.query();

        } catch (SQLException e) {
            existingRoutes = new ArrayList<>();
            e.printStackTrace();
        }

        List<Integer> groupIds = null;
        if (existingRoutes.size() > 0) {
            groupIds = new ArrayList<>();

            for (Route route : existingRoutes) {
                // One id per route, so ids can repeat; the IN clause below matches each group
                // once. Routes in groups 3, 3 and 7 select groups 3 and 7.
                groupIds.add(route.group._id);
            }
        }

        // With no routes the group query is skipped and the empty list is returned.
        if (groupIds != null && groupIds.size() > 0) {
            try {
                QueryBuilder<TTSection, Integer> sectionQuery;

                groupQb.where().in("_id", groupIds);
                sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
                sectionQuery.where().eq("id", PandaDbHelper.sectionId);

                // Joins the groups with the id IN filter onto sections with id = sectionId, so
                // only groups of that section remain.
                PreparedQuery<PlaceGroup> groupPreparedQuery = groupQb.join(sectionQuery).prepare();

                existingRouteGroups = getPandaDbHelper().getPlaceGroupDao().query(groupPreparedQuery);

                groupsQueriedArrayList = new ArrayList<>(existingRouteGroups);

            } catch (SQLException e) {
                // On a failed group query the list stays empty.
                e.printStackTrace();
            }
        }

        if (groupsQueriedArrayList != null && groupsQueriedArrayList.size() > 0)  {
            for (PlaceGroup group : groupsQueriedArrayList) {

                try {
                    Image defaultImage = group.getDefaultImage(getPandaDbHelper());
                    // A group with no default image gets a null file name.
                    group.imageFilename = defaultImage != null ? defaultImage.imageUrl : null;
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        }


        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (mLastLocation != null) {
                    // Sorts only when permission, connection and a known last location all hold;
                    // otherwise database order is kept.
                    Collections.sort(groupsQueriedArrayList, new GroupDistanceComparator(mLastLocation));
                }
            }
        }


        return groupsQueriedArrayList;
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }
    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent e) {
        // Contents are replaced rather than merged, so groups gone from the database disappear.
        routeItemArrayAdapter.clear();
        routeItemArrayAdapter.addAll(getGroups());
        routeItemArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // High-accuracy updates every 1000 ms; each only updates mLastLocation and does not
            // re-sort the list.
            mLocationRequest.setInterval(1000);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

        // Rebuilding now lets getGroups use the connected client for the distance sort.
        routeItemArrayAdapter.clear();
        routeItemArrayAdapter.addAll(getGroups());
        routeItemArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
    }


    /**
     * Orders groups by distance from a fixed location to the offline start point of each group's
     * first child route. It returns -1 when the first group is strictly closer and 1 in every
     * other case, including equal distances.
     */
    private class GroupDistanceComparator implements Comparator<PlaceGroup> {

        private LatLng mLatLng;

        GroupDistanceComparator (Location location) {
            mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        }


        @Override
        public int compare(PlaceGroup placeGroup1, PlaceGroup placeGroup2) {

            Route p1;

            // Requires each group to have at least one child route; the first element of the
            // collection's array order is used.
            p1 = (Route)placeGroup1.childRoutes.toArray()[0];

            Route p2;

            p2 = (Route)placeGroup2.childRoutes.toArray()[0];

            float d1 = p1.getOfflineStartLatLng().distanceTo(mLatLng);
            float d2 = p2.getOfflineStartLatLng().distanceTo(mLatLng);
            return  (d1 < d2) ? -1 : 1;

        }
    }
}
