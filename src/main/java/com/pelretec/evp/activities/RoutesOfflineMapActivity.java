/*
 * Extends the camping offline map with routes. setPlaces loads each group named by the groupIDs
 * extra, collecting its places for the base map and its child routes here. reloadMapView adds each
 * collected route as a path overlay before the base class redraws.
 */
package com.pelretec.evp.activities;

import android.os.Bundle;

import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.PathOverlay;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline map of the route groups the routes tab lists (extra groupIDs: their local _ids; title):
 * the camping map of the groups' places, with their routes drawn as lines.
 */
public class RoutesOfflineMapActivity extends CampingOfflineMapActivity {
    /**
     * Filled by setPlaces and read by reloadMapView.
     */
    private final List<Route> mRoutes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackedViewName = "Routes > Map";
    }

    @Override
    public void setPlaces() {
        mPlaces = new ArrayList<>();
        try {
            // An SQLException on any group ends the loop; the groups read before it keep their
            // places and routes.
            for (Integer groupId : getIntent().getIntegerArrayListExtra("groupIDs")) {
                PlaceGroup group = getPandaDbHelper().getPlaceGroupDao().queryForId(groupId);
                mPlaces.addAll(group.getPlaces(getPandaDbHelper()));
                mRoutes.addAll(group.childRoutes);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    void reloadMapView() {
        for (Route route : mRoutes) {
            // Stroke colour and width come from the route, with lineWidth cast to float for the
            // overlay.
            PathOverlay path = new PathOverlay(route.getStrokeColor(), (float) route.lineWidth);
            for (LatLng point : route.getOfflinePathArray()) {
                path.addPoint(point);
            }
            mMapView.addOverlay(path);
        }
        // The route overlays are added before the base reload runs.
        super.reloadMapView();
    }
}
