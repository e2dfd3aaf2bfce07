package com.torrizo.woco.android.footprint.types;

/**
 * A point given by latitude and longitude.
 */
public class Coordinate {

    public final double latitude;
    public final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
