/*
 * Drives the example activity under Robolectric against a local FootprintServer that answers 35 m,
 * then checks what the library stored in its database and preferences and what reached the server.
 * Each test builds the activity with setup() and reaches the controller's private collaborators
 * (locationUpdater, geofenceController and their Google API clients) through the reflective field
 * and set helpers. It then feeds them fixes, connection callbacks or geofence intents directly.
 * Results that arrive later are awaited with idleUntil, and main-looper work by idling the main
 * looper. startServer and stopServer bracket every test, so each test gets a fresh server and its
 * URL in footprint.server.
 */
package com.torrizo.woco.android.footprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.pelretec.AppTestBase;
import com.torrizo.woco.android.footprint.controllers.FootprintController;
import com.torrizo.woco.android.footprint.controllers.GeofenceController;
import com.torrizo.woco.android.footprint.services.GeofenceTransitionsIntentService;
import com.torrizo.woco.android.footprint.types.LocationUpdate;
import com.torrizo.woco.android.footprint.util.FootprintPreferenceManager;
import com.torrizo.woco.android.footprint.util.LocationUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.footprint.FootprintServer;

/**
 * Runs the README's example (FootprintExampleActivity) against the stand-in footprint server.
 * Play services are not on this host: fixes and geofence events are handed to the library's own
 * listener and service, as Location Services would on a device.
 */
public class FootprintTest extends AppTestBase {

    /**
     * Created anew for each test, so uploads only holds what that test sent.
     */
    private FootprintServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Every accepted upload is answered with accuracy 35, the value the upload and settings
        // tests look for in the preferences.
        server = new FootprintServer(35f);
        // The library finds the server through this property, so it must be set before any
        // activity is built.
        System.setProperty("footprint.server", server.url());
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity exists, so the library's permission checks pass in every
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        // Cleared so that code run after this test does not reach a server that is about to stop.
        System.clearProperty("footprint.server");
        server.close();
    }

    @Test
    public void track() throws Exception {
        ActivityController<FootprintExampleActivity> example = Robolectric.buildActivity(FootprintExampleActivity.class).setup();
        // The listener the controller hands to Location Services; calling it directly is how a fix
        // arrives in these tests.
        LocationUpdater updater = field(example.get().footprint, "locationUpdater");
        updater.onLocationChanged(fix(55.6700, 12.5600, 80f));
        updater.onLocationChanged(fix(55.6761, 12.5683, 40f));

        // Only the second, 40 m fix is expected here, although both fixes were delivered.
        List<LocationUpdate> logged = FootprintController.getLocationUpdates(app, 10);
        assertEquals(1, logged.size());
        assertEquals(55.6761, logged.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void geofences() throws Exception {
        ActivityController<FootprintExampleActivity> example = Robolectric.buildActivity(FootprintExampleActivity.class).setup();
        GeofenceController geofences = field(example.get().footprint, "geofenceController");
        // A null connection hint is passed, as the controller is expected not to need one.
        geofences.onConnected(null);
        List<Geofence> venues = field(geofences, "mGeofenceList");
        // The controller is expected to have built five venues once connected.
        assertEquals(5, venues.size());

        // Location Services: the device entered the first venue (Tivoli Gardens).
        Parcel parcel = Parcel.obtain();
        ((Parcelable) venues.get(0)).writeToParcel(parcel, 0);
        // Location Services deliver triggering geofences as a list of marshalled parcels, so the
        // first venue is parcelled the same way.
        ArrayList<byte[]> triggering = new ArrayList<>();
        triggering.add(parcel.marshall());
        PendingIntent pendingIntent = field(geofences, "mGeofencePendingIntent");
        // Android ignores a fill-in intent sent to an immutable PendingIntent, so without
        // FLAG_MUTABLE the extras below would never reach the service.
        assertTrue((shadowOf(pendingIntent).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        // The extra keys are the ones under which Location Services put a transition, so the
        // service reads this intent as it would one from a device.
        pendingIntent.send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix(55.6737, 12.5681, 20f)));
        // The service intent that the PendingIntent started is taken from the shadow application
        // and run through create and startCommand.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        // An IntentService handles its intent on a worker thread, so the test waits for the logged
        // update instead of reading it at once.
        idleUntil(() -> !FootprintController.getLocationUpdates(app, 10).isEmpty());
        assertEquals("1001", FootprintController.getLocationUpdates(app, 10).get(0).getRegionID());
    }

    @Test
    public void upload() throws Exception {
        ActivityController<FootprintExampleActivity> example = Robolectric.buildActivity(FootprintExampleActivity.class).setup();
        LocationUpdater updater = field(example.get().footprint, "locationUpdater");
        updater.onLocationChanged(fix(55.6761, 12.5683, 10f));
        // Pausing is what sends the fix to the server.
        example.pause();

        FootprintPreferenceManager preferences = new FootprintPreferenceManager(app);
        // The preference only becomes 35 once the server's answer has been handled, which marks
        // the end of the upload.
        idleUntil(() -> preferences.getAccuracy() == 35f);
        assertTrue(FootprintController.getUnsynchronizedLocationUpdates(app).isEmpty());
        assertEquals(1, server.uploads.size());
        JsonObject upload = server.uploads.get(0);
        // The uploaded user_id must match the one the library keeps in its preferences.
        assertEquals(preferences.getUserID(), upload.get("user_id").getAsString());
        // The random UUID the user id is hashed from is in no log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The pattern matches the first three dash-separated hex groups of a UUID anywhere in
            // a message; (?s) lets it cross line breaks, and String.valueOf turns a null message
            // into "null" instead of failing.
            assertFalse(item.msg, String.valueOf(item.msg).matches("(?s).*\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-.*"));
        }
        assertTrue(upload.get("country").getAsString().length() > 0);
        JsonArray updates = upload.getAsJsonArray("location_updates");
        assertEquals(1, updates.size());
        assertEquals(55.6761, updates.get(0).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void settings() throws Exception {
        // Each broadcast is limited to the app's package, and its extra is keyed by the same
        // preference name that the assertions below read back.
        app.sendBroadcast(settingsBroadcast(R.string.broadcast_action_accuracy_updated).putExtra(app.getString(R.string.pref_accuracy), 60));
        app.sendBroadcast(settingsBroadcast(R.string.broadcast_action_instant_sync_updated).putExtra(app.getString(R.string.pref_instant_sync), false));
        app.sendBroadcast(settingsBroadcast(R.string.broadcast_action_wifi_sync_updated).putExtra(app.getString(R.string.pref_wifi_sync), false));
        // The receivers run on the main looper, so it is idled before the preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings are expected in the preferences file named after the package.
        SharedPreferences stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        assertFalse(stored.getBoolean(app.getString(R.string.pref_instant_sync), true));
        assertFalse(stored.getBoolean(app.getString(R.string.pref_wifi_sync), true));

        // Tracking takes a 55 m fix that improves on the one before, as 60 m are enough now.
        ActivityController<FootprintExampleActivity> example = Robolectric.buildActivity(FootprintExampleActivity.class).setup();
        LocationUpdater updater = field(example.get().footprint, "locationUpdater");
        updater.onLocationChanged(fix(55.6700, 12.5600, 80f));
        updater.onLocationChanged(fix(55.6761, 12.5683, 55f));
        example.pause();

        // The upload leaves the user's accuracy in place of the server's 35 m.
        idleUntil(() -> server.uploads.size() == 1);
        // A second synchronization run straight after the first has landed must still leave
        // nothing unsynchronized and must not overwrite the 60 m setting.
        example.get().footprint.synchronizeData(true);
        assertTrue(FootprintController.getUnsynchronizedLocationUpdates(app).isEmpty());
        assertEquals(60f, new FootprintPreferenceManager(app).getAccuracy(), 0);
    }

    @Test
    public void locationSettings() throws Exception {
        ActivityController<FootprintExampleActivity> example = Robolectric.buildActivity(FootprintExampleActivity.class).setup();
        ConnectedClient services = new ConnectedClient();
        set(field(example.get().footprint, "locationUpdater"), "mGoogleApiClient", services);
        example.get().footprint.startTracking();

        // Location is off: Location Services answer that the user has to turn it on.
        services.calls.get(0).setFailedResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
        shadowOf(Looper.getMainLooper()).idle();
        // Tracking started again checks the settings again.
        example.get().footprint.startTracking();
        // Two recorded calls mean that the second startTracking made a fresh settings request
        // instead of reusing the failed one.
        assertEquals(2, services.calls.size());
    }

    @Test
    public void comeBack() throws Exception {
        ActivityController<FootprintExampleActivity> example = Robolectric.buildActivity(FootprintExampleActivity.class).setup();
        FootprintController footprint = example.get().footprint;
        // Goes through an extra pause and resume before geofences connect, so the single call
        // below also covers a second resume.
        example.pause().resume();
        GeofenceController geofences = field(footprint, "geofenceController");
        geofences.onConnected(null);
        ConnectedClient services = new ConnectedClient();
        set(geofences, "mGoogleApiClient", services);

        // Leaving the activity after coming back registers the geofences once.
        example.pause();
        // One call means only this pause registered geofences through the swapped client.
        assertEquals(1, services.calls.size());
        // Once the activity is gone, its controller does not follow the next one.
        example.stop().destroy();
        Robolectric.buildActivity(FootprintExampleActivity.class).setup();
        // The first controller's locationUpdater is expected null once the new activity has been
        // set up.
        assertNull(field(footprint, "locationUpdater"));
    }

    private Intent settingsBroadcast(int action) {
        return new Intent(app.getString(action)).setPackage(app.getPackageName());
    }

    /**
     * Builds a fix from the fused provider, stamped with the current time, since a new Location
     * has time 0.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass gives NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked; a wrong type only fails as a ClassCastException at the caller's
        // assignment.
        return (T) field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** A Google API client connected to Location Services, as on a device: it keeps the calls made through it. */
    private static class ConnectedClient extends GoogleApiClient {
        /**
         * Holds every call in the order it was made; none of them is run, so each result stays
         * pending until a test sets it.
         */
        final List<BaseImplementation.ApiMethodImpl<?, ?>> calls = new ArrayList<>();

        /**
         * Records the call and hands it back unrun, so the caller's callbacks wait for the test to
         * complete it.
         */
        @Override public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) { calls.add(call); return call; }
        @Override public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) { calls.add(call); return call; }
        /**
         * Result callbacks go to this looper, so idling the main looper delivers them.
         */
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        /**
         * Reporting a connection lets callers send requests at once, without waiting for a connect
         * that never comes.
         */
        @Override public boolean isConnected() { return true; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean hasConnectedApi(Api<?> api) { return true; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public void connect() { }
        @Override public ConnectionResult blockingConnect() { return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public void disconnect() { }
        @Override public void reconnect() { }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        @Override public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) { }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    }
}
