/*
 * Shows the favourite places of the current section by reusing the SquarePlacesFragment screen,
 * and swaps in an empty-state layout when there are none. queryPlaces runs a database join that
 * filters favourites by section. onCreateView records in showingEmptyScreen which layout it
 * returned, and onResume compares that flag with the current place list to ask TabActivity to
 * rebuild its tabs. Location updates start only after the API client connects with fine-location
 * permission granted, and they only update mLastLocation.
 */
package com.pelretec.evp.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.PandaFontHelper;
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

import net.triptale.base.R;

public class FavoritePlacesFragment extends SquarePlacesFragment {

    /**
     * True when onCreateView returned the empty layout. onResume uses it to detect a stale layout.
     */
    private boolean showingEmptyScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aView = super.onCreateView(inflater, container, savedInstanceState);

        TextView titleView = (TextView) aView.findViewById(R.id.title_view);
        PandaFontHelper.setFontToTextView(getActivity(), titleView, PandaFontHelper.FontKind.BOLD);

        TextView subTitleView = (TextView) aView.findViewById(R.id.subtitle_view);
        PandaFontHelper.setFontToTextView(getActivity(), subTitleView, PandaFontHelper.FontKind.REGULAR);

        // The query runs on the calling thread. If it finds nothing, the view built by the
        // superclass is dropped and the empty layout is inflated without a parent instead.
        mPlaces = queryPlaces();
        if (mPlaces.size() == 0) {
            showingEmptyScreen = true;
            aView = inflater.inflate(R.layout.favorite_empty_view, null, false);
        }
        else {
            showingEmptyScreen = false;
        }

        return aView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        trackedViewName = getActivity().getString(R.string.tab_title_favorites);
    }

    /**
     * mPlaces can change after the view is built, so a mismatch with showingEmptyScreen means the
     * current layout is wrong. The host activity must be a TabActivity for the refresh cast to
     * succeed.
     */
    @Override
    public void onResume() {
        super.onResume();

        //when the favorites switched between empty and non-empty, the tabs need to be refreshed.
        if ((mPlaces.size() > 0 && showingEmptyScreen) || (mPlaces.size() == 0 && !showingEmptyScreen)) {
            ((TabActivity) getActivity()).refreshTabs();
        }
    }

    /**
     * Selects places with isFavorite true that are joined to the section whose id is
     * PandaDbHelper.sectionId. Returns an empty list when there is no database helper or the query
     * throws.
     */
    @Override
    public List<Place> queryPlaces() {
        List<Place> tempPlaces = new ArrayList<>();

        PandaDbHelper pandaDbHelper = getPandaDbHelper();

        if (pandaDbHelper != null) {
            try {
                PlaceDaoImpl placeDao = pandaDbHelper.getPlaceDao();

                QueryBuilder<Place, Integer> placeQueryBuilder = placeDao.queryBuilder();
                placeQueryBuilder.where().eq("isFavorite", true);

                QueryBuilder<TTSection, Integer> sectionQueryBuilder = getPandaDbHelper().getSectionDao().queryBuilder(); // TODO: this is in UI thread; must be moved to another background thread
                sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);
                placeQueryBuilder.join(sectionQueryBuilder);

                tempPlaces = placeDao.query(placeQueryBuilder.prepare());

                sortPlacesByLocationIfNeeded(tempPlaces);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return tempPlaces;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine-location permission, no updates are requested and the data is not
        // refreshed. Updates are requested at a 1000 ms interval, and refreshData runs once after
        // registration.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

            refreshData();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix only updates the stored location; it does not trigger a refresh.
        mLastLocation = location;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and failure log the same message under the same tag.
        Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
    }

    /**
     * Reselecting or leaving this tab needs no action here.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
