/*
 * Runs a short burst of high-accuracy fused location updates through Google Play services, stops
 * it once a fix is accurate enough or after enough attempts, and then publishes the result. The
 * Context-only constructor builds and connects its own client; onConnected reads the cached last
 * location and calls startUpdating; updateLocation checks location settings asynchronously and
 * registers this object as listener; onLocationChanged decides when to call stopUpdating.
 * stopUpdating writes the final fix to the database through LogUtil, passes it to Observable
 * observers and starts a WebSynchronizer location sync. The updatesRequested flag blocks duplicate
 * requests and decides whether a sync runs on stop, while counter counts fixes in the current
 * burst.
 */
package com.torrizo.woco.android.footprint.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.torrizo.woco.android.footprint.controllers.FootprintController;
import com.torrizo.woco.android.footprint.net.WebSynchronizer;

import java.util.Observable;

/**
 * Class for requesting and receiving Location Updates.
 *
 */

public class LocationUpdater extends Observable implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {

    private static final String CLASSTAG = "LocationUpdater";

    private GoogleApiClient mGoogleApiClient;

    // Parameters for requesting location updates
    private LocationRequest mLocationRequest;

    /**
     * lastLocation is the newest fix of the current burst; fusedLastLocation is the cached fix
     * read when the client connects.
     */
    private Location lastLocation, fusedLastLocation;
    /**
     * Number of fixes received since the last stop, compared against a limit in onLocationChanged
     * and reset to zero by stopUpdating.
     */
    private int counter ;

    /**
     * True while a settings check is pending or updates are registered; it also tells stopUpdating
     * whether to start a sync.
     */
    private boolean updatesRequested;
    private Context context;

    /**
     * Uses the supplied client as given and registers none of this object's connection callbacks
     * on it, so the caller drives startUpdating.
     */
    public LocationUpdater(Context context, GoogleApiClient googleApiClient) {
        this.updatesRequested = false;
        this.counter = 0;
        this.context = context;
        mGoogleApiClient = googleApiClient;
    }

    public LocationUpdater(Context context) {
        this.updatesRequested = false;
        this.counter = 0;
        this.context = context;

        // The field is always null in a fresh instance, so this constructor always builds and
        // connects its own client.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleApiClient.connect();
        }
    }

    public void startUpdating() {
        Log.d(CLASSTAG, "startUpdating");

        // connect is asynchronous, so on a fresh client updateLocation below finds no connection
        // and returns; onConnected later calls startUpdating again, which then succeeds.
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        updateLocation();

    }

    /**
     * Removes the listener and disconnects; an IllegalStateException from an already disconnected
     * client is caught so the storing and sync steps below still run.
     */
    public void stopUpdating() {
        counter = 0;
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();

        } catch (IllegalStateException e) {
             Log.w(CLASSTAG, "trying to disconnect an already disconnected GoogleApiClient");
        }

        // Only the most recent fix is stored and published; a stop before any fix skips both.
        if (lastLocation != null) {
            LogUtil.logLocation(context, lastLocation);

            this.setChanged();
            this.notifyObservers(this.lastLocation);
        }

        // The sync starts only if a request was pending or active, and any exception from it is
        // caught so the flag below is still cleared.
        if (updatesRequested) {
            try {
                WebSynchronizer webSynchronizer = new WebSynchronizer(context);
                webSynchronizer.execute(WebSynchronizer.SYNC.LOCATION_UPDATES);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared so the next startUpdating can request updates again.
        updatesRequested = false;

    }

    private void updateLocation() {
        final Context context = this.context;
        // Returns early if a request is already pending or active, the client is not connected, or
        // neither location permission is granted.
        if (updatesRequested || !areServicesConnected() || lacksPermission()) {
            Log.i(CLASSTAG, "Cannot start location tracking.");
            return;
        }

        mLocationRequest = createLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        // Runs asynchronously; updatesRequested is set below before this callback fires, so it
        // marks a pending request; the callback clears it unless updates are then requested.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // Cleared before the switch, so only a SUCCESS that registers updates leaves it
                // true; RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE leave it false.
                updatesRequested = false;
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. You can initialize location requests here
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            try{
                                if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                                    mGoogleApiClient.connect();
                                }

                                LocationServices.FusedLocationApi.requestLocationUpdates(
                                        mGoogleApiClient, mLocationRequest, LocationUpdater.this
                                );
                                // Set only after requestLocationUpdates returns without an
                                // IllegalStateException.
                                updatesRequested = true;

                            }catch(IllegalStateException ex){
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed by showing the user a dialog.

                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.

                        break;
                }
            }
        });

        updatesRequested = true;
    }


    private boolean areServicesConnected() {
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.d(CLASSTAG,"Connection suspended");
    }


    @Override
    public void onLocationChanged(Location location) {

        float defaultAccuracy = 50;
        float goodEnoughAccuracy = 25;


        FootprintPreferenceManager preferenceManager = new FootprintPreferenceManager(context);

        // The stored required accuracy is compared with Location.getAccuracy, which is in meters.
        float requiredAccuracyLevel = preferenceManager.getAccuracy();

        // An unset preference (-1) falls back to 50.
        if (requiredAccuracyLevel == Constants.PREF_UNDEFINED) {
            requiredAccuracyLevel = defaultAccuracy;

            Log.v(CLASSTAG, "Setting required accuracy to default accuracy (" + defaultAccuracy + ")");
        }

        if (location.hasAccuracy()) {
            Log.i(CLASSTAG, "LocationUpdate Accuracy: " + location.getAccuracy());
        }

        try {

            // Counter is incremented after each fix, so this is true on the eleventh fix, when
            // counter is 10; that fix is not assigned before stopUpdating, so the previous fix is
            // the one stored and published.
            boolean triedTooOften = counter > 9;


            // Requires a previous fix and a new fix within the required level that is strictly
            // better than the previous one; with a 50 limit, a previous 40 and a new 35, this is
            // true.
            boolean betterThanBefore = lastLocation != null
                    && location.hasAccuracy()
                    && location.getAccuracy() <= requiredAccuracyLevel
                    && location.getAccuracy() < lastLocation.getAccuracy();

            // A fix under 25 meters stops updates even if it is the first one.
            boolean greatAccuracy = location.hasAccuracy() && location.getAccuracy() < goodEnoughAccuracy;

            if(triedTooOften){
                Log.i(CLASSTAG, "Stopping Location Updates - tried too often.");
                stopUpdating();
            }else if(greatAccuracy || betterThanBefore){
                Log.i(CLASSTAG, "Stopping Location Updates because accuracy is good enough");
                // Assigned before stopUpdating so that this accepted fix is the one stored and
                // published.
                lastLocation = location;
                stopUpdating();
                FootprintController.broadcastUINeedsRefresh(context);
            }

        } catch (IllegalStateException e) {
            Log.w(CLASSTAG, "IllegalState in onLocationChanged. Is the LocationClient connected?");
        }finally {
            // Runs after stopUpdating as well, so lastLocation always holds the newest fix, and
            // counter reads 1 right after a stop has reset it to 0.
            lastLocation = location;
            counter++;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }


    /**
     * Requests high-accuracy updates with both the normal and the fastest interval at 10000 ms.
     */
    private LocationRequest createLocationRequest() {
        // Create a new global location parameters object
        LocationRequest locationRequest = new LocationRequest();
        // Set the update interval
        locationRequest.setInterval(10000L);
        // Set the fastest update interval to 10 seconds
        locationRequest.setFastestInterval(10000L);
        // Set the priority
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(CLASSTAG, "Could not connect Google API Client");
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(CLASSTAG, "LocationUpdater Connected");

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // getLastLocation may return null when no cached fix exists.
                fusedLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                startUpdating();
        } else {
            Log.d(CLASSTAG, "Sorry, we don't have the necessary permissions: FINE_LOCATION or COARSE LOCATION");
        }
    }

    public Location getFusedLastLocation() {
        return fusedLastLocation;
    }

    /**
     * True only when both fine and coarse location permissions are denied; either one alone is
     * enough to proceed.
     */
    private boolean lacksPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }
}
