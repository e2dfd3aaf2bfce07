package com.torrizo.woco.android.footprint.types;

import android.location.Location;

import com.torrizo.woco.android.footprint.db.DBLoggable;

/**
 * A location fix as it is logged into the location updates table, with the region (a geofenced
 * venue) it was logged for, if any.
 */
public class LocationUpdate extends DBLoggable {

    private String regionID;

    /**
     * A new, not yet stored or transmitted update.
     */
    public LocationUpdate(long timestamp, Location location) {
        super(-1, timestamp, location, 0);
    }

    public LocationUpdate(DBLoggable loggable) {
        super(loggable.getId(), loggable.getTimestamp(), loggable.getLocation(), loggable.getTransmitted());
    }

    public String getRegionID() {
        return regionID;
    }

    public void setRegionID(String regionID) {
        this.regionID = regionID;
    }
}
