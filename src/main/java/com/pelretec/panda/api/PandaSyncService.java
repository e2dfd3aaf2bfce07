/*
 * Bound Android service that wraps PandaAPI with a one-hour throttle and records when content was
 * last synced. synchronize and synchronizeSection first call checkIfSynced, which skips a sync
 * done less than an hour ago unless the database was just upgraded. They then call the matching
 * PandaAPI method. On success they store the sync time through setLastSyncedDate and post a
 * DatabaseContentUpdatedEvent on the application's bus. The app-wide time lives in preferences and
 * a section's time in its TTSection row; mSection, shared by these methods, decides which one is
 * written.
 */
package com.pelretec.panda.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PreferenceManager;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Bus;

import java.sql.SQLException;
import java.util.Date;

public final class PandaSyncService extends Service {

    public static final String Tag = "PandaSyncService";

    /**
     * One hour in milliseconds (60 × 60 × 1000); a sync is skipped if the last one is more recent
     * than this.
     */
    private static final long MinimumTimeInterval = 3600000;
    private final IBinder mBinder = new PandaSyncServiceBinder();
    private PandaAPI mAPI;
    private PandaDbHelper mDbHelper;
    /**
     * Section found by the latest checkIfSynced; when it is non-null, setLastSyncedDate writes to
     * its row instead of to preferences.
     */
    private TTSection mSection;
    private Bus mGlobalDbEventBus;
    private PreferenceManager mPreferenceManager;

    public class PandaSyncServiceBinder extends Binder {

        public PandaSyncService getService() {
            return PandaSyncService.this;
        }

        /**
         * Lets a bound client start a sync without holding the service itself.
         */
        public void synchronize(PandaAPI.OnSyncCompleteHandler syncCompletionHandler) {
            PandaSyncService.this.synchronize(syncCompletionHandler);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(Tag, "PandaSyncService start command received");
        // START_STICKY asks the system to recreate the service if it is killed; syncs are started
        // only by calls, not by intents.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i(Tag, "PandaSyncService created");
        super.onCreate();

        // Paired with releaseHelper in onDestroy.
        mDbHelper = OpenHelperManager.getHelper(getApplicationContext(), PandaDbHelper.class);
        mAPI = new PandaAPI(this, mDbHelper);
        mGlobalDbEventBus = ((PandaApplication) getApplication()).getDbEventBus();
        mPreferenceManager = new PreferenceManager(this);
    }

    @Override
    public void onDestroy() {
        Log.i(Tag, "PandaSyncService destroyed");

        super.onDestroy();
        OpenHelperManager.releaseHelper();
    }

    public void synchronize(final PandaAPI.OnSyncCompleteHandler syncCompletionHandler) {

        // Id 0 selects the app-wide date from preferences. When the sync is throttled the handler
        // is not called at all, unlike in synchronizeSection.
        if (checkIfSynced(0)) {
            return;
        }

        Log.i(Tag, "SYNCHRONIZING !");
        mAPI.synchronize(new PandaAPI.OnSyncCompleteHandler() {
            @Override
            public void onSyncComplete(boolean success) {
                if (success) {
                    // The app-wide date, whatever another sync's checkIfSynced left in mSection.
                    mSection = null;
                    setLastSyncedDate();
                    mGlobalDbEventBus.post(new DatabaseContentUpdatedEvent());

                    // Called without a null check, so this method needs a non-null handler
                    // whenever a sync actually runs.
                    syncCompletionHandler.onSyncComplete(true);
                    Log.i(Tag, "SYNC COMPLETED SUCCESSFULLY!");
                } else {
                    syncCompletionHandler.onSyncComplete(false);
                    Log.i(Tag, "SYNC DID NOT COMPLETE SUCCESSFULLY!");
                }
            }
        });
    }

    private boolean checkIfSynced(int sectionId) {
        Date now = new Date();
        boolean bRet = false;
        // Reset on every check, so a section found earlier does not linger into an app-wide check.
        mSection = null;

        if (mDbHelper.isDatabaseUpgraded()) {
            // If database was recently updated, fetch content straight away.
            bRet = false;
        } else {

            Date lastSync;
            if (sectionId != 0) {

                QueryBuilder<TTSection, Integer> qb = mDbHelper.getSectionDao().queryBuilder();
                try {
                    mSection = qb.where().eq("id", sectionId).queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (mSection != null) {
                    // lastSyncDate holds epoch milliseconds, as written by setLastSyncedDate.
                    lastSync = new Date(mSection.lastSyncDate);
                } else {
                    // An unknown section counts as synced just now, so this call is skipped and
                    // synchronizeSection reports success.
                    lastSync = new Date();
                }

            } else {
                lastSync = getLastSyncedDate();
            }

            // Check to see if it's been more than 1hr since we last synced.
            if (now.getTime() - lastSync.getTime() < MinimumTimeInterval) {
                // don't synchronize, abort!
                Log.i(Tag, "Synchronized recently (<1hr), aborting.");
                // For example, a last sync 40 minutes ago gives 2,400,000 ms, which is below
                // 3,600,000, so the sync is skipped.
                bRet = true;
            }
        }

        return bRet;
    }

    public void synchronizeSection(int sectionId, final PandaAPI.OnSyncCompleteHandler syncCompletionHandler) {

        // A throttled section sync is reported to the caller as success.
        if (checkIfSynced(sectionId)) {

            if (syncCompletionHandler != null) {
                syncCompletionHandler.onSyncComplete(true);
            }
            return;
        }

        // Captured now, because another check may replace mSection before this callback runs.
        final TTSection section = mSection;
        mAPI.synchronizeSection(sectionId, new PandaAPI.OnSyncCompleteHandler() {
            @Override
            public void onSyncComplete(boolean success) {
                if (success) {
                    // This section's date, whatever another sync's checkIfSynced left in mSection.
                    mSection = section;
                    setLastSyncedDate();
                    mGlobalDbEventBus.post(new DatabaseContentUpdatedEvent());
                    Log.i(Tag, "SECTION SYNC COMPLETED SUCCESSFULLY!");
                    if (syncCompletionHandler != null) {
                        syncCompletionHandler.onSyncComplete(true);
                    }
                } else {
                    Log.i(Tag, "SECTION SYNC DID NOT COMPLETE SUCCESSFULLY!");
                    if (syncCompletionHandler != null) {
                        syncCompletionHandler.onSyncComplete(false);
                    }
                }
            }
        });
    }

    /**
     * Reads only the app-wide date; section dates are kept in their TTSection rows.
     */
    public Date getLastSyncedDate() {
        return mPreferenceManager.getLastSyncedDate();
    }

    /**
     * Writes to mSection, otherwise to preferences; a sync's completion sets mSection back to
     * what its own checkIfSynced found.
     */
    public void setLastSyncedDate() {
        if (mSection != null) {
            mSection.lastSyncDate = new Date().getTime();
            try {
                mDbHelper.getSectionDao().createOrUpdateID(mSection);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            mPreferenceManager.setLastSyncedDate(new Date());
        }
    }
}
