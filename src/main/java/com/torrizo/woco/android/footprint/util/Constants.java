package com.torrizo.woco.android.footprint.util;

/**
 * Storage class for constants used in the App.
 *
 */
public abstract class Constants {

    /**
     * Key for preference holding the Footprint User ID
     */
    public static final String PREF_USER_ID = "user_id";

    /**
     * Key for preference holding the Last Database Sync Timestamp
     */
    public static final String PREF_LAST_DB_SYNC = "db_sync_ts";

    /**
     * Key for preference holding the User Role
     */
    public static final String PREF_USER_ROLE = "user_role";

    /**
     * Value signaling that a shared preference value was not set
     */
    public static final int PREF_UNDEFINED = -1;

    /**
     * Name under which locations from this app's own provider are reported; keep it stable, since
     * stored or compared values may depend on it.
     */
    public static final String CUSTOM_LOCATION_PROVIDER = "wfAndroid";
}
