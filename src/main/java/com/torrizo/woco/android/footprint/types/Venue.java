package com.torrizo.woco.android.footprint.types;

/**
 * A venue of the top venues list, around which a geofence is registered.
 */
public class Venue {

    private int id;
    private String name;
    private float latitude;
    private float longitude;
    private String category;

    public Venue(int id, String name, float latitude, float longitude, String category) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.category = category;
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
