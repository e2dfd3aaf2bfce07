package com.torrizo.woco.android.footprint.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torrizo.woco.android.footprint.R;
import com.torrizo.woco.android.footprint.controllers.FootprintController;
import com.torrizo.woco.android.footprint.types.LocationUpdate;
import com.torrizo.woco.android.footprint.util.CountryResolver;
import com.torrizo.woco.android.footprint.util.FootprintPreferenceManager;
import com.torrizo.woco.android.footprint.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/**
 * Uploads the data that has not been transmitted yet to the footprint server, in the background.
 * The server's address is the string resource footprint_server_url, which the system property
 * "footprint.server" replaces (runs and tests point it at a stand-in on this machine). The server
 * answers with the accuracy it wants the location updates to have.
 */
public class WebSynchronizer extends AsyncTask<WebSynchronizer.SYNC, Void, Void> {

    private static final String CLASSTAG = "WebSynchronizer";

    /**
     * What to synchronize; executing with none synchronizes everything.
     */
    public enum SYNC {
        LOCATION_UPDATES
    }

    private Context context;

    public WebSynchronizer(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(SYNC... syncs) {
        if (syncs.length == 0) {
            syncs = SYNC.values();
        }
        for (SYNC sync : syncs) {
            switch (sync) {
                case LOCATION_UPDATES:
                    synchronizeLocationUpdates();
                    break;
            }
        }
        return null;
    }

    /**
     * Sends the location updates not yet transmitted with the user id and country, marks them
     * transmitted when the server took them, and takes the server's accuracy unless the user has
     * set one.
     */
    private void synchronizeLocationUpdates() {
        List<LocationUpdate> updates = FootprintController.getUnsynchronizedLocationUpdates(context);
        if (updates.isEmpty()) {
            return;
        }
        FootprintPreferenceManager preferences = new FootprintPreferenceManager(context);
        long[] ids = new long[updates.size()];
        try {
            JSONArray locationUpdates = new JSONArray();
            for (int i = 0; i < ids.length; i++) {
                LocationUpdate update = updates.get(i);
                ids[i] = update.getId();
                locationUpdates.put(new JSONObject()
                        .put("timestamp", update.getTimestamp())
                        .put("latitude", update.getLatitude())
                        .put("longitude", update.getLongitude())
                        .put("accuracy", update.getLocation().getAccuracy())
                        .put("provider", update.getLocation().getProvider())
                        .put("region_id", update.getRegionID()));
            }
            JSONObject body = new JSONObject()
                    .put("user_id", preferences.getUserID())
                    .put("country", CountryResolver.getCountryCode(context))
                    .put("location_updates", locationUpdates);

            String server = System.getProperty("footprint.server", context.getString(R.string.footprint_server_url));
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/location_updates").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(CLASSTAG, "Server refused the location updates: " + connection.getResponseCode());
                return;
            }
            Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            JSONObject answer = new JSONObject(in.hasNext() ? in.next() : "{}");
            in.close();

            LogUtil.setLocationUpdatesTransmitted(context, ids);
            Log.i(CLASSTAG, "Transmitted " + ids.length + " location updates");
            if (answer.has("accuracy") && !preferences.accuracyManuallyChanged()) {
                preferences.setSyncedAccuracy((float) answer.getDouble("accuracy"));
            }
        } catch (IOException | JSONException e) {
            Log.w(CLASSTAG, "Could not synchronize location updates: " + e);
        }
    }
}
