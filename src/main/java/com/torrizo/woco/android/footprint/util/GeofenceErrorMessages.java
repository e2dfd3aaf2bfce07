package com.torrizo.woco.android.footprint.util;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.torrizo.woco.android.footprint.R;

/**
 * Map error codes to error messages
 *
 */
public class GeofenceErrorMessages {

    // Suppress default constructor for noninstantiability.
    private GeofenceErrorMessages() { }

    /**
     * Returns the error string for a geofencing error code.
     *
     * @param errorCode The error code returned when requesting geofences.
     * @return The error message.
     */
    public static String getErrorString(Context context, int errorCode) {
        // Unknown codes still map to a generic message, so this never fails on an unexpected code.
        return context.getResources().getString(getErrorMessageID(errorCode));
    }
    /**
     * Finds error string resource ID by error code
     * @param errorCode Application error code value
     * @return String resource ID of the error message
     */
    private static int getErrorMessageID(int errorCode){
        // Only the three geofence codes shown get specific messages; every other value falls to
        // the default.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return R.string.geofence_not_available;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return R.string.geofence_too_many_geofences;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return R.string.geofence_too_many_pending_intents;
           default:
                return R.string.unknown_geofence_error;
        }
    }
}
