package com.torrizo.woco.android.footprint.db;

import android.content.ContentValues;
import android.location.Location;

/**
 * Something that is stored as a row of a footprint table: a Location with the row's id, its
 * timestamp and whether it has been transmitted.
 */
public abstract class DBLoggable {

	private long id;
	private long timestamp;
	private Location location;
	private int transmitted;

	public DBLoggable(long id, long timestamp, Location location, int transmitted) {
		this.id = id;
		this.timestamp = timestamp;
		this.location = location;
		this.transmitted = transmitted;
	}

	public long getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Location getLocation() {
		return location;
	}

	public int getTransmitted() {
		return transmitted;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/**
	 * The values of the columns every table of DBLoggables has.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		vals.put(DBC.K_TIMESTAMP, timestamp);
		vals.put(DBC.K_LATITUDE, location.getLatitude());
		vals.put(DBC.K_LONGITUDE, location.getLongitude());
		vals.put(DBC.K_ACCURACY, location.getAccuracy());
		vals.put(DBC.K_PROVIDER, location.getProvider());
		vals.put(DBC.K_SPEED, location.getSpeed());
		vals.put(DBC.K_TRANSMITTED, transmitted);
		return vals;
	}
}
