package com.torrizo.woco.android.footprint.controllers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.torrizo.woco.android.footprint.services.GeofenceTransitionsIntentService;
import com.torrizo.woco.android.footprint.types.Venue;
import com.torrizo.woco.android.footprint.util.TopVenueCSVReader;

import java.util.ArrayList;

/**
 * This is the GeofenceController.
 * It handles all the geofence tracking.
 *
 */
public class GeofenceController implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        ResultCallback<Status> {
    // CONSTANTS
    private static final String CLASSTAG = "GeofenceController";
    /**
     * The radius of every venue geofence, in meters.
     */
    private static final int GEOFENCE_RADIUS_IN_METERS = 200;

    // member variables
    private Context context;
    private ArrayList<Geofence> mGeofenceList;
    private GoogleApiClient mGoogleApiClient;
    private PendingIntent mGeofencePendingIntent;


    /**
     * Constructs a GeofenceController
     * @param context the context responsible for setting up the Controller.
     */
    public GeofenceController(Context context) {
        this.context = context;
        mGeofenceList = new ArrayList<Geofence>();
        // connect to Google Services mGoogleApiClient
        this.mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() is asynchronous; the PendingIntent exists only after onConnected, so
        // startGeofencing must not be relied on before that.
        mGoogleApiClient.connect();

        // fill the geofence list
        populateGeofenceList();
    }

    /**
     * populate geofence list using the top venues CSV
     */
    private void populateGeofenceList() {

        // load the top venues
        TopVenueCSVReader reader = new TopVenueCSVReader(context);
        ArrayList<Venue> venues = reader.getVenues();

        // assemble the geofence list
        for(Venue v : venues) {
            // The venue id becomes the request id, so venues that share an id collide on
            // registration.
            mGeofenceList.add(new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this
                    // geofence.
                    .setRequestId(String.valueOf(v.getId()))

                    .setCircularRegion(
                            v.getLatitude(),
                            v.getLongitude(),
                            GEOFENCE_RADIUS_IN_METERS
                    )
                            // never expire
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            // Set the transition types of interest. Alerts are only generated for these
                            // transition. We track entry and exit transitions.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)

                            // Create the geofence.
                    .build());
        }
        // An empty list makes the later geofencing request throw IllegalArgumentException, which
        // startGeofencing catches.
        Log.d(CLASSTAG,"we have "+mGeofenceList.size()+" entries in the geofence list.");
    }



    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so
        // remove can match what add registered.
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences(). Location Services fills the event in, so it is
        // mutable (apps targeting API 31+ must say so).
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() throws IllegalArgumentException {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }


    /**
     * Registers the geofences specified by mGeofenceList.
     */
    public void startGeofencing() {
        // Before the client is connected this quietly does nothing. The caller retries only on the
        // next pause.
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.w(CLASSTAG,"GeofenceController lacks location permission");
                return;
            }
            try {
                // This passes the field, which is still null until onConnected has run.
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        getGeofencingRequest(),
                        mGeofencePendingIntent
                ).setResultCallback(this); // Result processed in onResult().
            } catch (IllegalArgumentException e) {
                Log.w(CLASSTAG,"Illegal Argument to start geofencing. Empty geofence list?");
            }
        }
    }

    /**
     * Removes geofences
     */
    public void stopGeofencing()
    {
        try
        {
            // There is no connection check here; an unconnected or null client comes out as one of
            // the caught exceptions.
            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    mGeofencePendingIntent
            ).setResultCallback(this); // Result processed in onResult().
        }
        catch (IllegalStateException e)
        {
        }
        catch(NullPointerException e)
        {
            Log.w(CLASSTAG,"Nullpointer in stopGeofencing");
        }

    }


    /**
     * Building the PendingIntent here ties it to a successful connection.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Create the PendingIntent
        mGeofencePendingIntent = getGeofencePendingIntent();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // connection suspended. do nothing.
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(CLASSTAG,"Could not connect to Google Api Client. ");
    }

    @Override
    public void onResult(@NonNull Status status) {
        // Failures are not logged; the only feedback is the debug line on success.
        if (status.isSuccess()) {
            Log.d(CLASSTAG,"Successfully (de-)registered geofence");
        }
    }
}
