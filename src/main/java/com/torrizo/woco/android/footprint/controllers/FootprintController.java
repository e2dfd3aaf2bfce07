package com.torrizo.woco.android.footprint.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.torrizo.woco.android.footprint.R;
import com.torrizo.woco.android.footprint.db.DBHelper;
import com.torrizo.woco.android.footprint.net.WebSynchronizer;
import com.torrizo.woco.android.footprint.types.LocationUpdate;
import com.torrizo.woco.android.footprint.util.FootprintPreferenceManager;
import com.torrizo.woco.android.footprint.util.Hasher;
import com.torrizo.woco.android.footprint.util.LocationUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * This is the Controller for our Footprint project.
 * It handles all the location tracking and database access and synchronization.
 *
 */
public class FootprintController implements Application.ActivityLifecycleCallbacks {
    // CONSTANTS
    /**
     * Public and non-final, so any class can change it at runtime; nothing in this class reads it.
     */
    public static int MAXIMUM_ACCURACY = 50;
    private static final String CLASSTAG = "FootprintController";
    /**
     * Location and external-storage write access are needed here; without them the LocationUpdater
     * or GeofenceController constructors can throw, and both fields stay null.
     */
    private static final String REQUIRED_PERMISSIONS[] = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    // member variables
    private Context context;
    private LocationUpdater locationUpdater;
    private GeofenceController geofenceController;


    /**
     * Constructs the FootprintController
     * @param context the context responsible for setting up the Controller.
     */
    public FootprintController(Context context) {
        // The context must be set before commonInit, which does nothing at all when it is null.
        this.context = context;
        // The default init backs the database up but does not synchronize.
        commonInit();
    }

    /**
     * Broadcasts an intent which notifies anyone who wants to know when the UI should be refreshed.
     * Especially useful when the user wants or is about to see the location updates.
     * @param context The context inside which the broadcast should be published
     */
    public static void broadcastUINeedsRefresh( Context context ) {
        String broadcastUINeedsRefresh = context.getResources().getString(R.string.broadcast_action_ui_needs_refresh);
        context.sendBroadcast(new Intent(broadcastUINeedsRefresh));
        Log.i(CLASSTAG, "UI needs refresh broadcasted");
    }

    /**
     * This method does most of the common initalization we might need
     */
    private void commonInit(boolean performBackup, boolean synchronizeData) {

        // With a null context nothing is set up, so locationUpdater and geofenceController stay
        // null and the null-checked methods quietly do nothing.
        if (context != null) {
            // assert having a user-id
            assertUserID();

            // backup data
            if (performBackup)
                backupData(context);

            // synchronize data
            if (synchronizeData)
                synchronizeData();

            // Runs on every init and flushes with keepLastWeek set to true, so rows outside that
            // window are dropped on each start.
            cleanUpDatabase(context);

            // register lifecycle callbacks
            if (context instanceof Activity) {
                // Unregistered first, so an init rerun on resume leaves this object registered once.
                ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
            } else {
                Log.d(CLASSTAG, "context is not an activity...");
            }

            // dev mode
            FootprintPreferenceManager fpm = new FootprintPreferenceManager(context);
            // Dev mode is forced on for every init, whatever the preference held before.
            fpm.setDevMode(true);


            // instantiate location updater object
            try {
                // If this throws, geofenceController is never built either, because both share one
                // try block.
                locationUpdater = new LocationUpdater(context);

                // instantiate geofence controller
                geofenceController = new GeofenceController(context);
            } catch (Exception e) {
                Log.e(CLASSTAG, "FootprintController lacks some necessary permissions. We need location and  writing external storage.");
            }
        }
    }

    private void commonInit() {
        commonInit(true, false);
    }

    private void commonInit(boolean performBackup) {
        commonInit(performBackup, false);
    }


    /**
     * Make sure we have a valid user id (hash of a random UUID) in our preferences
     */
    private void assertUserID() {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String userID = settings.getString("user_id", "");

        // An empty string is the default for a missing key, so only a missing or empty id makes a
        // new one; an existing id is never replaced.
        if (userID.equals("")) {
            String uuid = UUID.randomUUID().toString();
            String hash = Hasher.hashString(uuid);
            // hash it twice
            hash = Hasher.hashString(hash);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("user_id", hash);
            // apply() writes asynchronously, so a read straight after this sees the in-memory
            // value.
            editor.apply();
            Log.i(CLASSTAG, "No User-ID found in the preferences. Setting it to: " + hash);
        } else {
            Log.i(CLASSTAG, "Found User-ID: " + userID);
        }
    }

    /**
     * Start continuous location tracking
     */
    public void startTracking() {
        if (locationUpdater!=null)
            locationUpdater.startUpdating();
    }

    /**
     * Stop continuous location tracking
     */
    public void stopTracking() {
        if (locationUpdater!=null) {
            locationUpdater.stopUpdating();
            // Clearing the field makes getLastKnownLocation fall back to the database, and the
            // next onActivityResumed reinitialises instead of restarting.
            locationUpdater = null;
        }

    }

    public static void cleanUpDatabase(Context context) {

        // clean up database
        DBHelper dbHelper = new DBHelper(context);
        try {
            // Any exception from the flush is swallowed; the finally block still closes the
            // helper.
            dbHelper.flushDatabase(true);
        } catch (Exception e) {
        } finally { dbHelper.close(); }
        // This log line opens a second DBHelper and queries up to 1000 rows just to count them.
        Log.d(CLASSTAG, "Cleaned up database. Remaining updates: "+ getLocationUpdates(context,1000).size() );

    }

    /**
     * Backup the data in the current database to the SD card
     * @param context is the context for making backup (need to have permissions to access SD card)
     */
    public static void backupData(Context context) {
        backupData(context, "");
    }


    /**
     * Backup the data in the current database to the SD card
     * @param context is the context for making backup (need to have permissions to access SD card)
     * @param prefix will be put at the beginning of the backup filename
     */
    public static void backupData(Context context, String prefix) {
        // backup database

        // get absolute path to database
        DBHelper dbHelper = new DBHelper(context);
        try {
            // Any failure here or in the copy is only printed, so backup never stops the caller.
            String currentDBPath = dbHelper.getInternalDatabasePath();

            backupData(context,prefix,currentDBPath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
        }
    }


    /**
     * Backup the data in the database at 'currentDBPath' to the SD card
     * @param context is the context for making backup (need to have permissions to access SD card)
     * @param prefix will be put at the beginning of the backup filename
     * @param currentDBPath is the absolute path to the database which we want to backup
     */
    public static void backupData(Context context, String prefix, String currentDBPath) {

        try {
            // A non-empty prefix gets a dash, as in "20240105-" followed by the database name; an
            // empty prefix adds nothing.
            if (prefix.length()>0)
                prefix = prefix+"-";

            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {
                // The path is relative to external storage; the Android/data/<package> folder is
                // assumed to exist, and if it does not the FileNotFoundException branch logs it.
                String backupDBPath =  "Android/data/"+context.getPackageName()+"/"+prefix+ DBHelper.getDbName();

                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies the whole file in one transfer. The channels are closed only on
                    // success, so an exception here leaves them open.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    Log.i(CLASSTAG,"Database successfully backed up to " + backupDB.getPath());
                } else {
                    Log.w(CLASSTAG, "Cannot export database, because ther is none!");
                }
            } else {
                Log.w(CLASSTAG, "cannot export database, because we cannot write to SD card.");
            }
        } catch (FileNotFoundException fnf) {
            Log.w(CLASSTAG, "Path invalid for SD Card. Cannot back up.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs up the database and flushes the stored locations from it.
     * @param context is the context for making the backup
     */
    private static void clearDatabase(Context context, boolean keepLastWeek) {

        // backup database for safety
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        String dayStr = (day < 10) ? "0" + day : ""+day;
        // Calendar.MONTH is zero-based, so January gives 0 and becomes 1.
        month++; // as months start with 0 in java.
        String monthStr = (month < 10) ? "0" + month : ""+month;
        String yearStr = "" + cal.get(Calendar.YEAR);
        // The result is yyyyMMdd: 5 March 2024 gives "20240305", so a second backup on the same
        // day overwrites the first.
        String prefix = yearStr+monthStr+dayStr; // name prefix is year+month+day of backup
        backupData(context, prefix);

        // clear database
        DBHelper dbHelper = new DBHelper(context);
        // The backup above runs first so that flushed rows can still be recovered from the SD
        // card.
        dbHelper.flushDatabase(keepLastWeek);
        dbHelper.close();
    }


    /**
     * Retrieves the newest 'num' total locations from the database
     * @param context is the context that is querying the location updates
     * @param num is the number of the newest total locations were seeking.
     * @return a list of locations stored in the database
     */
    public static List<LocationUpdate> getLocationUpdates(Context context, int num) {
        DBHelper dbHelper = new DBHelper(context);
        List<LocationUpdate> locationUpdates = dbHelper.getLastNumLocationUpdates(num);
        dbHelper.close();
        return locationUpdates;
    }

    /**
     * Retrieves the newest 'num' locations from the database
     * @param context is the context that is querying the location updates
     * @param num is the number of the newest locations we want
     * @param today if true, only retrieve the locations from today
     * @return a list of locations stored in the database
     */
    public static List<LocationUpdate> getLocationUpdates(Context context, int num, boolean today) {
        // today maps to daysBack = 1, which is today only.
        if (today)
            return getLocationUpdates(context, num, 1);
        else
            return getLocationUpdates(context, num);
    }

    /**
     * Retrieves the newest 'num' locations of the last 'daysBack' days from today from the database
     * @param context is the context that is querying the location updates
     * @param num is the number of the newest locations we want
     * @param daysBack is how many days back we want to query. 1==today only, 2== today+yesterday, etc.
     * @return a list of locations stored in the database
     */
    public static List<LocationUpdate> getLocationUpdates(Context context, int num, int daysBack) {
        DBHelper dbHelper = new DBHelper(context);
        List<LocationUpdate> locationUpdates = dbHelper.getLastNumLocationUpdates(num, daysBack);
        dbHelper.close();
        return locationUpdates;
    }


    public static List<LocationUpdate> getUnsynchronizedLocationUpdates(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        List<LocationUpdate> locationUpdates = dbHelper.getUnsynchronizedLocationUpdates();
        dbHelper.close();
        return locationUpdates;
    }


    public void deleteLocationUpdate(LocationUpdate locationUpdate) {
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.deleteLocationUpdate(locationUpdate);
        dbHelper.close();
    }

    /**
     * Starts synchronizing unsynchronized data in the background.
     */
    public void synchronizeData() {
        synchronizeData(false);
    }

    /**
     * Starts synchronizing unsynchronized data in the background.
     * @param waitForResult if true, blocks until the synchronization has finished
     */
    public void synchronizeData(boolean waitForResult) {
        WebSynchronizer webSynchronizer = new WebSynchronizer(context);

        // An empty SYNC array means the task gets no parameters. Because an AsyncTask runs only
        // once, a new WebSynchronizer is built for each call.
        webSynchronizer.execute(new WebSynchronizer.SYNC[0]);
        if (waitForResult) {
            try {
                // get = waits for result
                webSynchronizer.get();
            } catch (InterruptedException e) {
                // The interrupt flag is not restored after this catch.
                Log.e(CLASSTAG,"Synchronization interrupted. Data possibly corrupt.");
            } catch (ExecutionException e) {
                Log.e(CLASSTAG,"Synchronization interrupted. Data possibly corrupt.");
                e.printStackTrace();
            }
        }

    }


    public Location getLastKnownLocation() {
        Location l = null;

        if (locationUpdater!=null)
            l = locationUpdater.getLastLocation();

        if (l==null) {
            // OK, we don't have a location from the location updater:
            // Let's try and get the last known location from the database of location updates
            DBHelper dbHelper = new DBHelper(context);
            try {
                // The fallback location carries only latitude and longitude, with no time or
                // accuracy.
                l = new Location("wfAndroid");
                // On an empty table get(0) throws IndexOutOfBoundsException, and the catch turns
                // that into a null result.
                LocationUpdate locationUpdate = dbHelper.getLastNumLocationUpdates(1).get(0);
                l.setLatitude(locationUpdate.getLatitude());
                l.setLongitude(locationUpdate.getLongitude());
            } catch ( IndexOutOfBoundsException e ) {
                // The Location created above is thrown away, so callers must handle null.
                l = null;
                Log.w(CLASSTAG,"Cannot provide last known location.");
            } finally {
                dbHelper.close();
            }
        }
        return l;
    }

    /*
    LifeCycleCallbacks
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (locationUpdater!=null) {
            // startTracking is only reached while the updater exists; after a pause it has been
            // nulled, so resume takes the reinit branch.
            startTracking();
        } else {
            Log.w(CLASSTAG,"LocationUpdater is null, rei-instantiating");
            // The context is swapped to the resumed activity, and init is rerun without backup or
            // sync; this object stays registered for lifecycle callbacks once.
            context = activity;
            commonInit(false, false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (locationUpdater != null) {
                // Stopping nulls locationUpdater, so the next resume rebuilds it through
                // commonInit.
                stopTracking();
                // whenever we pause, we want to sync the data
                synchronizeData();
            } else {
                Log.w(CLASSTAG,"No LocationUpdater");
            }

            // Geofencing replaces continuous tracking while the activity is in the background.
            if (geofenceController!=null)
                geofenceController.startGeofencing();

        } catch (SQLiteConstraintException sce) {
            // Only a constraint violation from the pause work is caught; any other exception
            // reaches the caller.
            Log.i(CLASSTAG, "SQLiteConstraintException - duplicate value?");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The controller goes with the activity it follows.
        if (activity == context)
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

}
