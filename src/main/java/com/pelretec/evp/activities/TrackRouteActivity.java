/*
 * Lets the user ride one route group while tracking elapsed time and distance, then hands the
 * totals to TrackResultsActivity. onCreate loads the group by the id from getAutoIdArgument, draws
 * its offline tiles, markers and route on a Mapbox MapView, and connects a Play services client
 * for fused location when fine-location permission is granted. The TrackingState enum drives two
 * buttons: start moves INACTIVE to ACTIVE, pause and resume toggle ACTIVE and PAUSED, and finish
 * works from either, with every click followed by updateButtons and updateTrackViews. A
 * Chronometer measures time across pauses through timeWhenStopped, while location callbacks sum
 * the distances between fixes into accumulatedDistance.
 */
package com.pelretec.evp.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.MapMarkerHelper;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.api.MapDownloader;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.triptale.base.R;

public class TrackRouteActivity extends PandaFragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        MapMarkerHelper.MapMarkerInterface {

    private PlaceGroup mGroup;
    /**
     * Positions of the markers added through setMarker; refreshMapView replaces it with an empty
     * list and then zooms to it.
     */
    private List<LatLng> mPoints;

    private MapView mapView;
    private Button downloadButton;

    private Button firstButton;
    private Button secondButton;
    private Chronometer chronometer;
    private TextView timeTextView;
    /**
     * Chronometer base minus the moment of pausing, in ms, so it is zero or negative; resume adds
     * it to the current time to set a base that skips the pause.
     */
    private long timeWhenStopped = 0;

    private GoogleApiClient client;
    /**
     * Created only in onConnected, so it is null until the client connects; the request paths
     * check isConnected before using it.
     */
    private LocationRequest mLocationRequest;
    /**
     * Metres, summed from distanceTo between consecutive fixes and truncated to int when the ride
     * finishes.
     */
    private float accumulatedDistance = 0;

    /**
     * Reference fix for the next distance step; pause and finish clear it so the next fix starts a
     * new stretch.
     */
    private Location previousLocation = null;

    /**
     * Each state yields the label, background colour and icon for both buttons; the click handlers
     * in onCreate switch on the same three states, so the labels here must match what those
     * handlers do.
     */
    private enum TrackingState {
        INACTIVE,
        ACTIVE,
        PAUSED;

        protected ButtonSetting firstButtonSetting(Context context) {
            ButtonSetting result = null;
            switch (this) {
                // An image of 0 tells updateButtons to leave the first button's icon unchanged.
                case INACTIVE:  result = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/cancel")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_black")), 0);    break;
                case ACTIVE:    result = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/pause")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_yellow")), MainActivity.ResourceNamed("drawable/icon_pause"));     break;
                case PAUSED:    result = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/resume")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_green")), MainActivity.ResourceNamed("drawable/icon_resume"));  break;
            }
            return result;
        }

        protected ButtonSetting secondButtonSetting(Context context) {
            ButtonSetting result = null;
            switch (this) {
                case INACTIVE:  result = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/start")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_green")), MainActivity.ResourceNamed("drawable/icon_time"));        break;
                case ACTIVE:    result = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/finish")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_black")), MainActivity.ResourceNamed("drawable/icon_finish"));   break;
                case PAUSED:    result = new ButtonSetting(context.getString(MainActivity.ResourceNamed("string/finish")), context.getResources().getColor(MainActivity.ResourceNamed("color/bike_black")), MainActivity.ResourceNamed("drawable/icon_finish"));   break;
            }
            return result;
        }

        /**
         * Holder for one button's label, resolved colour value and drawable id, where 0 means no
         * icon.
         */
        class ButtonSetting {
            String title;
            int color;
            int image;

            ButtonSetting(String title, int color, int image) {
                this.title = title;
                this.color = color;
                this.image = image;
            }
        }
    }

    TrackingState currentTrackingState = TrackingState.INACTIVE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MainActivity.ResourceNamed("layout/activity_track_route"));

        hideToolbar();

        // Connect the client.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
            // Without the permission no client is built, so client stays null and distance
            // tracking never starts while the chronometer still runs.
            client = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            client.connect();
        }

        try {
            // On an SQLException mGroup stays null, and the screen closes below.
            mGroup = getPandaDbHelper().getPlaceGroupDao().queryForId(getAutoIdArgument());

            trackedViewName = "Track Route > " + mGroup.name;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mGroup == null) {
            finish();
            return;
        }

        downloadButton = (Button) findViewById(MainActivity.ResourceNamed("id/track_route_download_button"));

        // The download button is shown only when the group's offline map is not stored yet.
        if (mGroup.mapDownloaded(this)) {
            downloadButton.setVisibility(View.GONE);
        } else {
            Drawable img = getResources().getDrawable(MainActivity.ResourceNamed("drawable/icon_download"));
            downloadButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadButton.setText(getString(MainActivity.ResourceNamed("string/downloading_map")));
                downloadMap();
            }
        });

        mapView = (MapView)findViewById(MainActivity.ResourceNamed("id/activity_track_offline_map"));

        TileLoader loader = new TileLoader();

        // Tiles load asynchronously; the callback adds the layer first and only then draws markers
        // and route over it.
        loader.loadTilesAsync(getApplicationContext(), mGroup, new TileLoader.OnTilesLoaded() {
            @Override
            public void onTileLoaded(MBTilesLayer layer) {
                mapView.addTileSource(layer);
                refreshMapView();
            }
        });

        firstButton = (Button) findViewById(R.id.activity_track_button_first);
        PandaFontHelper.setFontToTextView(this, firstButton, PandaFontHelper.FontKind.REGULAR);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentTrackingState) {
                    // INACTIVE means no ride has started, so the first button acts as cancel and
                    // closes the screen.
                    case INACTIVE:  finish();       break;
                    case ACTIVE:    pauseTracking();    break;
                    case PAUSED:    resumeTracking();   break;
                }
                updateButtons();
                updateTrackViews();
            }
        });

        secondButton = (Button) findViewById(R.id.activity_track_button_second);
        PandaFontHelper.setFontToTextView(this, secondButton, PandaFontHelper.FontKind.REGULAR);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentTrackingState) {
                    // In both ACTIVE and PAUSED the second button finishes the ride, which matches
                    // the finish label both states give it.
                    case INACTIVE:  startTracking();    break;
                    case ACTIVE:    finishTracking();   break;
                    case PAUSED:    finishTracking();   break;
                }
                updateButtons();
                updateTrackViews();
            }
        });

        chronometer = (Chronometer) findViewById(R.id.activity_track_chronometer);
        timeTextView = (TextView) findViewById(R.id.activity_track_time_textview);

        PandaFontHelper.setFontToTextView(this, timeTextView, PandaFontHelper.FontKind.REGULAR);

        // Applies the INACTIVE labels, icons and greyed colours before any click.
        updateButtons();
        updateTrackViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user-location display runs only while the screen is in the foreground.
        mapView.setUserLocationEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.setUserLocationEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the tile provider from the map as the screen is destroyed; a screen closed in
        // onCreate has no map.
        if (mapView != null) {
            mapView.getTileProvider().detach();
        }

        // Stop location updates.
        if (client != null && client.isConnected()) {
            // Location updates are removed here as well, because leaving while tracking skips the
            // pause and finish paths. A client not connected (yet) has none to remove.
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        }
    }

    /**
     * The state changes before the clock and distance start, so the updateButtons call that
     * follows the click shows the ACTIVE buttons.
     */
    protected void startTracking() {
        currentTrackingState = TrackingState.ACTIVE;
        startTimeTracking();
        startDistanceTracking();
    }

    void refreshMapView() {
        // Markers reach the map only through the setMarker callback below, which also records
        // their positions in this list.
        mPoints = new ArrayList<LatLng>();

        List<Place> places;

        try {
            // A failed query leaves no places, so no markers are drawn, but the route is still
            // attempted.
            places = mGroup.getPlaces(getPandaDbHelper());
        } catch (SQLException e) {
            places = new ArrayList<Place>();
        }

        for (Place place : places) {
            MapMarkerHelper mapMarkerHelper = new MapMarkerHelper(place, this, null);
            mapMarkerHelper.getConfiguredOfflineMapMarkerForPlace(this, getPandaDbHelper());
        }

        //Draw route
        Route route = (Route) mGroup.childRoutes.toArray()[0];

        try {
            // Reloads the route's row so its stroke colour, line width and path are current before
            // they are read.
            getPandaDbHelper().getRouteDao().refresh(route);

            PathOverlay routePath = new PathOverlay(route.getStrokeColor(), (float) route.lineWidth);

            // Path points come as Google Maps LatLng and are copied by latitude and longitude into
            // the Mapbox overlay.
            for (com.google.android.gms.maps.model.LatLng point : route.getPathArrayLatLng()) {
                routePath.addPoint(point.latitude, point.longitude);
            }

            mapView.addOverlay(routePath);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //Zoom map to presented places
        BoundingBox box = BoundingBox.fromLatLngs(mPoints);

        mapView.zoomToBoundingBox(box, true);
    }

    private void startDistanceTracking() {
        // Before the client connects there is no request yet: onConnected starts the updates then.
        if (client != null && client.isConnected() && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
            // Request location updates.
            LocationServices.FusedLocationApi.requestLocationUpdates(client, mLocationRequest, this);
        }
    }

    private void startTimeTracking() {
        // Basing the chronometer on now makes it count from 00:00.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    protected void pauseTracking() {
        currentTrackingState = TrackingState.PAUSED;
        pauseTimeTracking();
        pauseDistanceTracking();
    }

    private void pauseDistanceTracking() {
        if (client != null && client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        }
        previousLocation = null;
    }

    private void pauseTimeTracking() {
        // Started at base 100000 and paused at 160000 ms, this stores -60000, the 60 s ridden so
        // far.
        timeWhenStopped = chronometer.getBase() - SystemClock.elapsedRealtime();
        chronometer.stop();
    }

    protected void resumeTracking() {
        currentTrackingState = TrackingState.ACTIVE;
        resumeTimeTracking();
        resumeDistanceTracking();
    }

    private void resumeTimeTracking() {
        // Resumed at 200000 ms with -60000 stored, the base becomes 140000, so the display
        // continues at 60 s and the 40 s pause is skipped.
        chronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
        chronometer.start();
    }

    private void resumeDistanceTracking() {
        if (client != null && client.isConnected() && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
            // Request location updates.
            LocationServices.FusedLocationApi.requestLocationUpdates(client, mLocationRequest, this);
        }
    }

    protected void finishTracking() {
        // Finished while paused, the ride ends where it was paused: the pause is not counted.
        if (currentTrackingState == TrackingState.PAUSED) {
            resumeTimeTracking();
        }
        currentTrackingState = TrackingState.INACTIVE;
        int distance = (int) accumulatedDistance;
        // The cast applies to the ms difference before dividing: base 140000 and now 200000 give
        // 60000 ms, so 60 s.
        int time = (int) (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
        // The totals are read before these calls reset accumulatedDistance and the chronometer
        // base.
        finishTimeTracking();
        finishDistanceTracking();

        Intent intent = new Intent(this, TrackResultsActivity.class);
        intent.putExtra(TrackResultsActivity.TIME, time);
        intent.putExtra(TrackResultsActivity.DISTANCE, distance);
        intent.putExtra(TrackResultsActivity.GROUP_NAME, mGroup.name);

        startActivity(intent);
        // This screen closes, so the results screen takes its place instead of sitting above a
        // finished ride.
        finish();
    }

    private void finishDistanceTracking() {
        if (client != null && client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
        }
        previousLocation = null;
        // Zeroed so a later ride would not carry over metres from this one.
        accumulatedDistance = 0;
    }

    private void finishTimeTracking() {
        chronometer.stop();
        // Clears any pause offset so a later start cannot inherit it.
        timeWhenStopped = 0;
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    void updateLocation(Location location) {
        // The first fix after starting or resuming only sets the reference point, so the stretch
        // moved while paused is not counted; distance grows from the second fix onward.
        if (previousLocation == null) {
            previousLocation = location;
        } else {
            // distanceTo is in metres: three fixes 120 m apart add 240 m, the first having only
            // set the reference.
            accumulatedDistance += location.distanceTo(previousLocation);
            previousLocation = location;
        }

        Log.i(this.toString(), String.valueOf(accumulatedDistance));

        // timeTextView shows the distance here, while elapsed time is the chronometer's own text;
        // 1234.5 m prints as 1.23km.
        timeTextView.setText(String.format("%.2fkm", accumulatedDistance / 1000));
    }

    public void downloadMap() {
        MapDownloader downloader = new MapDownloader(this, getPandaDbHelper());
        // On success the new tiles are loaded and the map redrawn before the button is hidden; on
        // failure the button stays and its label changes.
        downloader.downloadOfflineMap(mGroup, new MapDownloader.OnMapUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {

                TileLoader loader = new TileLoader();

                loader.loadTilesAsync(getApplicationContext(), mGroup, new TileLoader.OnTilesLoaded() {
                    @Override
                    public void onTileLoaded(MBTilesLayer layer) {
                        mapView.addTileSource(layer);
                        refreshMapView();

                        downloadButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onUpdateFailed() {
                downloadButton.setText(getString(MainActivity.ResourceNamed("string/button_download_inactive")));
            }
        });
    }

    /**
     * Called after every state change, so the two buttons always show the current state's
     * settings.
     */
    void updateButtons() {
        TrackingState.ButtonSetting buttonSetting = currentTrackingState.firstButtonSetting(this);
        firstButton.setText(buttonSetting.title);
        firstButton.setBackgroundColor(buttonSetting.color);
        // Only INACTIVE's first button has no icon, so its previous drawable is not replaced.
        if (buttonSetting.image != 0) {
            Drawable img = getResources().getDrawable(buttonSetting.image);
            firstButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        }

        buttonSetting = currentTrackingState.secondButtonSetting(this);
        secondButton.setText(buttonSetting.title);
        secondButton.setBackgroundColor(buttonSetting.color);
        // Every second-button setting carries an icon, so it is applied unconditionally.
        Drawable img = getResources().getDrawable(buttonSetting.image);
        secondButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    }

    /**
     * Only the text colours depend on the state; both branches set the same two icons.
     */
    void updateTrackViews() {
        ImageView timeImage = (ImageView) findViewById(MainActivity.ResourceNamed("id/track_route_time_image"));
        ImageView lengthImage = (ImageView) findViewById(MainActivity.ResourceNamed("id/track_route_distance_image"));
        if (currentTrackingState == TrackingState.ACTIVE) {
            timeTextView.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/bike_black")));
            chronometer.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/bike_black")));
            timeImage.setImageResource(MainActivity.ResourceNamed("drawable/icon_time"));
            lengthImage.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));
        } else {
            timeTextView.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/bike_inactive")));
            chronometer.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/bike_inactive")));
            timeImage.setImageResource(MainActivity.ResourceNamed("drawable/icon_time"));
            lengthImage.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // High-accuracy fixes requested every 15000 ms, that is every 15 s.
        mLocationRequest.setInterval(15000);
        // A ride started before the client connected gets its updates now.
        if (currentTrackingState == TrackingState.ACTIVE) {
            startDistanceTracking();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended or failed connection is only logged; tracking state and the chronometer
        // carry on unchanged.
        Log.i(toString(), "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(toString(), "GoogleApiClient connection has failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

    @Override
    public void setMarker(Place place, Object marker) {
        // Objects that are not Mapbox Markers, including null, are ignored and add no zoom point.
        if (marker != null && marker instanceof  Marker) {
            mapView.addMarker((Marker)marker);

            com.mapbox.mapboxsdk.geometry.LatLng point = new com.mapbox.mapboxsdk.geometry.LatLng(place.latitude, place.longitude);

            mPoints.add(point);
        }
    }

    @Override
    public Executor getImageDownloadExecutor() {
        // No executor is supplied to the marker helpers built in refreshMapView.
        return null;
    }
}
