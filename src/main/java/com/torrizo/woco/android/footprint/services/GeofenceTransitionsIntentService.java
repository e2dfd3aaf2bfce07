package com.torrizo.woco.android.footprint.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.torrizo.woco.android.footprint.types.LocationUpdate;
import com.torrizo.woco.android.footprint.util.GeofenceErrorMessages;
import com.torrizo.woco.android.footprint.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the geofence transitions that Location Services sends through the GeofenceController's
 * PendingIntent, and logs each enter or exit as a location update whose region is the venue (the
 * geofence's request id).
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String CLASSTAG = "GeofenceTransitionsIS";

    public GeofenceTransitionsIntentService() {
        super(CLASSTAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(CLASSTAG, GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode()));
            return;
        }

        int transition = geofencingEvent.getGeofenceTransition();
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.w(CLASSTAG, "Unexpected geofence transition: " + transition);
            return;
        }

        List<String> venueIds = new ArrayList<String>();
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            venueIds.add(geofence.getRequestId());
        }
        LocationUpdate update = new LocationUpdate(System.currentTimeMillis(), geofencingEvent.getTriggeringLocation());
        update.setRegionID(TextUtils.join(",", venueIds));
        LogUtil.logLocation(this, update);
        Log.i(CLASSTAG, (transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Entered" : "Exited") + " venue(s) " + update.getRegionID());
    }
}
