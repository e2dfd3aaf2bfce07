/*
 * Opens the writable footprint database once and routes location update reads, writes, deletes and
 * transmission marking through a single DBLocationUpdatesHelper bound to that shared connection.
 * The public methods rely on the helper that the constructor sets up after open(). On a schema
 * version change, onUpgrade first requests a backup named with a minute-precision timestamp, then
 * rebuilds the location updates table.
 */
package com.torrizo.woco.android.footprint.db;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torrizo.woco.android.footprint.controllers.FootprintController;
import com.torrizo.woco.android.footprint.types.LocationUpdate;

import java.util.Calendar;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	private static final String CLASSTAG = DBHelper.class
			.getSimpleName();
	public static final String DB_NAME = "footprint.db";
	protected static int DB_VERSION = 1;

	private SQLiteDatabase sharedDatabase = null;

	private Context context = null;

	private DBLocationUpdatesHelper locationUpdatesHelper;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
		// getWritableDatabase may call onCreate first on a fresh file, which already builds the
		// helper; the null check below keeps that instance rather than replacing it.
		open();
		if (this.isOpen()) {
			if (this.locationUpdatesHelper == null) {
				this.locationUpdatesHelper = new DBLocationUpdatesHelper(
						sharedDatabase);
			}
		} else {
			Log.d(CLASSTAG, "Cannot open database.");
		}
	}

	private void open() {
		sharedDatabase = getWritableDatabase();
	}

	private boolean isOpen() {
		return sharedDatabase != null && sharedDatabase.isOpen();
	}

	// location updates

	/**
	 * Insert a LocationUpdate object into the location updates table in the database.
	 * 
	 * @param lu
	 */
	public void insert(LocationUpdate lu) throws SQLiteConstraintException {
		// Does nothing when the database failed to open; a constraint conflict such as a duplicate
		// value in the UNIQUE timestamp column is logged here instead of being passed on.
		if (this.isOpen() && this.locationUpdatesHelper != null) {
			try {
				this.locationUpdatesHelper.insert(lu);
				Log.i(CLASSTAG, "logged: " + lu.getLatitude() + ","
						+ lu.getLongitude());
			} catch (SQLiteConstraintException e) {
				Log.i(CLASSTAG, "Did not log location "
						+ "(constraint conflict, e.g. non-unique timestamp)");
			}
		}
	}

	public List<LocationUpdate> getUnsynchronizedLocationUpdates() {
		return locationUpdatesHelper.getUnsynchronizedData();
	}

	/**
	 * Retrieve all recorded LocationUpdates from the database.
	 * 
	 * @return A List containing recorded LocationUpdates.
	 */
	public List<LocationUpdate> getLocationUpdates() {
		return locationUpdatesHelper.getAllData();
	}

	public List<LocationUpdate> getLastNumLocationUpdates(int number) {
		return locationUpdatesHelper.getNumRows(number);
	}

	public List<LocationUpdate> getLastNumLocationUpdates(int number, boolean lastDayOnly) {
		// With lastDayOnly the rows are limited to the past 24 hours as well as to number;
		// otherwise only the count limit applies.
		return lastDayOnly ? locationUpdatesHelper
							.getLastDayData(number) : locationUpdatesHelper.getNumRows(number);
	}
	
	public	List<LocationUpdate>	getLastNumLocationUpdates(int number, int maxDays){
		return locationUpdatesHelper.getNumRows(number, maxDays);
	}

	/**
	 * Removes the given LocationUpdate from the database.
	 * 
	 * @param lu
	 */
	public void deleteLocationUpdate(LocationUpdate lu) {
		// IDs of zero or less are skipped without touching the database.
		if (lu.getId() > 0) {
			locationUpdatesHelper.deleteRow(lu.getId());
		}
	}

	public void flushDatabase(boolean onlyOld) {
		locationUpdatesHelper.flushTable(onlyOld);
	}

	/**
	 * Marks LocationUpdates as transmitted in the database.
	 * 
	 * @param rowIDs
	 * @return True iff one or more LocationUpdates were successfully marked as
	 *         transmitted, as far as the DBLocationUpdates.table knows.
	 */
	public boolean setLocationUpdatesTransmitted(long[] rowIDs) {
		return locationUpdatesHelper.setTransmitted(rowIDs);
	}

	/*
	 * Implement SQLiteOpenHelper for constructing, opening, upgrading the
	 * database.
	 */

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this when the database file is created; it binds the helper to
		// the connection being built so the constructor can reuse it.
		if (this.locationUpdatesHelper == null) {
			locationUpdatesHelper = new DBLocationUpdatesHelper(db);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(CLASSTAG, "Upgrading database.");
		// Before upgrading, back up current database.
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, hence the +1; each part is zero-padded to two digits so
		// the timestamp reads yyyyMMddHHmm, e.g. minute 7 becomes "07".
		int month = c.get(Calendar.MONTH) + 1;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		String dayString = day < 10 ? "0" + day : day + "";
		String monthString = month < 10 ? "0" + month : month + "";
		String yearString = c.get(Calendar.YEAR) + "";
		String timestamp = yearString + monthString + dayString;

		String hourString = hour < 10 ? "0" + hour : hour + "";
		String minuteString = minute < 10 ? "0" + minute : minute + "";
		timestamp += hourString + minuteString;

		// Called before the rebuild below, which drops and recreates the location updates table.
		FootprintController.backupData(context, timestamp, db.getPath());

		// A fresh helper on the upgrade's connection is used because the shared one may not exist
		// yet while getWritableDatabase is still running.
		new DBLocationUpdatesHelper(db).upgrade(newVersion);
	}

	public static String getDbName() {
		return DB_NAME;
	}

	public String getInternalDatabasePath() {
		return this.sharedDatabase.getPath();
	}

}
