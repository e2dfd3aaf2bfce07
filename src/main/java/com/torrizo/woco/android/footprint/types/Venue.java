package com.torrizo.woco.android.footprint.types;

/**
 * A venue of the top venues list, around which a geofence is registered.
 */
public class Venue {

    private int id;
    private String name;
    private float latitude;
    private float longitude;
    private String x;

    public Venue(int id, String name, float latitude, float longitude, String x) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.x = x;
    }

    public int getId() {
        return id;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }
}
