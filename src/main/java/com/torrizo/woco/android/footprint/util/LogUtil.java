/*
 * Stores location fixes in the local database through DBHelper and marks stored updates as
 * transmitted, each call opening and closing its own helper.
 */
package com.torrizo.woco.android.footprint.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.torrizo.woco.android.footprint.db.DBHelper;
import com.torrizo.woco.android.footprint.types.LocationUpdate;

/**
 * Logging util for location updates or other relevant data
 *
 */
public abstract class LogUtil {

    private static final String CLASSTAG = "LogUtil";


    public static void logLocation(Context context, Location location) {
        Log.d(CLASSTAG, "logging location");
        // The fix's own time is used as the timestamp of the stored update.
        LocationUpdate update = new LocationUpdate(location.getTime(), location);
        logLocation(context, update);
    }

    public static void logLocation(Context context, LocationUpdate locationUpdate){
        Log.d(CLASSTAG, "logging locationUpdate");

        DBHelper dbHelper = new DBHelper(context);
        dbHelper.insert(locationUpdate);
        dbHelper.close();
    }

    public static boolean setLocationUpdatesTransmitted(Context context, long[] locationUpdateIDs){
        // Null or empty ID arrays return true without opening the database.
        if (locationUpdateIDs != null && locationUpdateIDs.length !=0) {
            boolean result;
            DBHelper dbHelper = new DBHelper(context);
            result = dbHelper.setLocationUpdatesTransmitted(locationUpdateIDs);
            dbHelper.close();
            return result;
        }else{
            return true;
        }


    }
}
