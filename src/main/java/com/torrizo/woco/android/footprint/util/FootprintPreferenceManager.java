/*
 * Reads and writes the app's private SharedPreferences file, named after the package, with every
 * key taken from string resources. Accuracy has two write paths: setSyncedAccuracy stores only the
 * value, while updateAccuracy also raises the flag that accuracyManuallyChanged reads. As a
 * BroadcastReceiver, onReceive rebinds the preferences and resources from the delivering context,
 * then applies accuracy, instant-sync or WiFi-sync changes carried as intent extras. The tracking
 * and geofence accessors return fixed values and do not touch storage.
 */
package com.torrizo.woco.android.footprint.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.torrizo.woco.android.footprint.R;
import com.torrizo.woco.android.footprint.types.Coordinate;

/**
 * Access point for the shared prefs of the app.
 *
 */
public class FootprintPreferenceManager extends BroadcastReceiver {

    private static final String CLASSTAG = "FootprintPrefManager";

    /**
     * Sentinel of -1, used as the default for the stored accuracy and for the accuracy intent
     * extra, so callers can tell whether a value was ever set.
     */
    private int DEFAULT_NUMERIC = Constants.PREF_UNDEFINED;

    private SharedPreferences sharedPreferences;
    private Resources resources;

    /**
     * Leaves sharedPreferences and resources null until onReceive assigns them, so the preference
     * methods must not be called on such an instance before then.
     */
    public FootprintPreferenceManager() {
    }

    public FootprintPreferenceManager(Context context) {
        // Uses the same file name and mode as onReceive, so both construction paths read and write
        // one store.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        resources = context.getResources();
    }

    public void setDevMode(boolean setActive){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(resources.getString(R.string.pref_dev_mode), setActive);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this call already sees the new value.
        editor.apply();

        Log.i(CLASSTAG, setActive ? "Dev mode enabled" : "Dev Mode disabled");

    }

    public boolean isDevModeEnabled(){
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_dev_mode), false);
    }

    public void setTrackingRunning(boolean trackingRunning){
    }

    public boolean isTrackingRunning(){
        return false;
    }
    public void setTrackingStartTime(long trackingStartTime){
    }

    public long getTrackingStartTime(){
        return 0;
    }


    public void setTrackingEndTime(long trackingEndTime){
    }

    public long getTrackingEndTime(){
        return 0;
    }

    public void setGeofenceCenterCoordinates(double latitude, double longitude){
    }

    public Coordinate getGeofenceCenterCoordinates(){
        return null;
    }

    /**
     * Becomes true only through updateAccuracy; setSyncedAccuracy never sets it, so this tells a
     * locally chosen value apart from one taken from the server.
     */
    public boolean accuracyManuallyChanged(){
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_accuracy_changed), false);
    }
    /**
     * Stores the value but leaves the manual-change flag as it was, unlike updateAccuracy.
     */
    public void setSyncedAccuracy(float accuracy) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(resources.getString(R.string.pref_accuracy), accuracy);
        editor.apply();

        Log.i(CLASSTAG, "Updated Accuracy from server: " + accuracy);
    }

    public void updateAccuracy(float accuracy) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(resources.getString(R.string.pref_accuracy), accuracy);
        editor.putBoolean(resources.getString(R.string.pref_accuracy_changed), true);
        editor.apply();

        Log.i(CLASSTAG, "Updated Accuracy: " + accuracy);
    }

    /**
     * Returns -1 when no accuracy is stored; a NullPointerException, such as from unset resources,
     * is caught and also yields -1.
     */
    public float getAccuracy() {
        float accuracy = DEFAULT_NUMERIC;
        try{
            accuracy = sharedPreferences.getFloat(resources.getString(R.string.pref_accuracy), DEFAULT_NUMERIC);
        }catch(NullPointerException e){
            e.printStackTrace();
        }

        return accuracy;
    }

    /**
     * Returns an empty string when no user ID has been stored.
     */
    public String getUserID() {
        String DEFAULT_STRING = "";
        return sharedPreferences.getString(resources.getString(R.string.pref_user_id), DEFAULT_STRING);
    }

    public void updateWiFiSync(boolean enableWifiSync) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(resources.getString(R.string.pref_wifi_sync), enableWifiSync);
        editor.apply();

        Log.i(CLASSTAG, enableWifiSync ? "WiFi Sync is now enabled" : "WiFi Sync disabled");


    }


    public void updateInstantSync(boolean enableInstantSync) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(resources.getString(R.string.pref_instant_sync), enableInstantSync);
        editor.apply();

        Log.i(CLASSTAG, enableInstantSync ? "InstantSync is now enabled" : "InstantSync deactivated");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The fields are reassigned here because an instance created by the system through the
        // no-argument constructor has none set.
        String action = intent.getAction();
        resources = context.getResources();
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        if (action != null) {
            // Only this action is matched case-insensitively; the other two use exact equals.
            if (action.equalsIgnoreCase(resources.getString(R.string.broadcast_action_accuracy_updated))) {
                // The extra is read as an int and widened to float, and a missing extra gives -1
                // and is ignored; an extra of 30 stores 30.0 and sets the manual-change flag
                // through updateAccuracy.
                float accuracy = intent.getIntExtra(resources.getString(R.string.pref_accuracy), DEFAULT_NUMERIC);
                if (accuracy != DEFAULT_NUMERIC) {
                    updateAccuracy(accuracy);
                }
            } else if (action.equals(resources.getString(R.string.broadcast_action_instant_sync_updated))) {
                // A broadcast without this extra enables instant sync, because the default is
                // true; the WiFi branch below behaves the same way.
                boolean instantSyncEnabled = intent.getBooleanExtra(resources.getString(R.string.pref_instant_sync), true);
                updateInstantSync(instantSyncEnabled);
            } else if (action.equals(resources.getString(R.string.broadcast_action_wifi_sync_updated))) {
                boolean wifiSyncEnabled = intent.getBooleanExtra(resources.getString(R.string.pref_wifi_sync), true);
                updateWiFiSync(wifiSyncEnabled);
            }
        }
    }

}
