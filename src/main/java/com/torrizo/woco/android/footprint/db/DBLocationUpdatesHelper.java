/*
 * Reads and writes LocationUpdate rows in the location updates table, building on a base helper
 * that holds the connection, the table name and the create statement. Each query checks
 * hasDBAccess, walks the cursor from the first row into a list and closes it, returning an empty
 * list when access is missing or a caught exception occurs. Rows are turned back into
 * LocationUpdate objects with the region ID and the row timestamp restored. upgrade keeps existing
 * data by reading it all into memory before dropping and recreating the table.
 */
package com.torrizo.woco.android.footprint.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.torrizo.woco.android.footprint.types.LocationUpdate;

import java.util.ArrayList;
import java.util.List;

class DBLocationUpdatesHelper extends DBDefaultHelper {
	private static final String CLASSTAG = DBLocationUpdatesHelper.class
			.getSimpleName();
	private static final String TABLE = DBC.T_LOCATIONUPDATES;

	public DBLocationUpdatesHelper(SQLiteDatabase db) {
		super(db, TABLE, DBC.STM_CREATE_LOCATIONUPDATES);
	}

	/**
	 * Insert a LocationUpdate object into the location updates table in the database.
	 * 
	 * @param lu
	 */
	public boolean insert(LocationUpdate lu) {
		ContentValues vals = lu.getContentValues();
		// The region ID is added to the values explicitly before the base class inserts them.
		vals.put(DBC.K_REGIONID, lu.getRegionID());
		return super.insert(vals);
	}

	@Override
	public List<LocationUpdate> getAllData() {
		// With empty where clause and limit, get everything
		return getNumRows(0);
	}

	@Override
	public List<LocationUpdate> getNumRows(int numUpdatesAllowed) {

		String limit = null;
		// Zero or negative leaves limit null, which the query treats as unlimited; 25 becomes
		// LIMIT 25 on the newest-first ordering.
		if (numUpdatesAllowed > 0) {
			limit = String.valueOf(numUpdatesAllowed);
		}

		List<LocationUpdate> locationupdates = new ArrayList<LocationUpdate>();

		try {
			if (hasDBAccess()) {
				Cursor c = getDb().query(TABLE, null, null,
						null, null, null, DBC.K_TIMESTAMP + " DESC",
						limit);
				
				c.moveToFirst();

				// The count check guards the first add, since an empty cursor has no row after
				// moveToFirst.
				if (c.getCount() > 0) {
					locationupdates.add(cursorToLocationUpdate(c));
					while (c.moveToNext()) {
						locationupdates.add(cursorToLocationUpdate(c));
					}
				}
				c.close();
			}
		} catch (NullPointerException npe) {
			Log.e(CLASSTAG, "Couldn't query " + DBC.T_LOCATIONUPDATES);
		} catch (CursorIndexOutOfBoundsException cursor_e) {
			Log.w(CLASSTAG, "Location updates table empty");
		}
		
		return locationupdates;
	}

	@Override
	public List<LocationUpdate> getLastDayData(int maxLocationUpdates) {
		return getNumRows(maxLocationUpdates, 1);
	}

	public List<LocationUpdate> getNumRows(int numUpdatesAllowed, int numDaysAllowed) {
		long currentTimestamp = System.currentTimeMillis();
		long oldestTimestamp = 0;
		// With 2 days the cutoff is now minus 172800000 ms; zero or negative days keeps the cutoff
		// at 0, so every row with a positive timestamp qualifies.
		if (numDaysAllowed > 0) {
			// The long cast keeps the product from overflowing int when many days are requested.
			oldestTimestamp = currentTimestamp-((long) ONE_DAY_MILLIS*numDaysAllowed);
		}
		String selection = DBC.K_TIMESTAMP + " > ?";
		String[] selectionArgs = new String[] { String
				.valueOf(oldestTimestamp) };
		String limit = null;
		if (numUpdatesAllowed > 0) {
			limit = String.valueOf(numUpdatesAllowed);
		}
		List<LocationUpdate> locationupdates = new ArrayList<LocationUpdate>();

		try {
			if (hasDBAccess()) {
				Cursor c = getDb().query(TABLE, null, selection,
						selectionArgs, null, null, DBC.K_TIMESTAMP + " DESC",
						limit);
				c.moveToFirst();

				if (c.getCount() > 0) {
					locationupdates.add(cursorToLocationUpdate(c));
					while (c.moveToNext()) {
						locationupdates.add(cursorToLocationUpdate(c));
					}
				}
				c.close();
			}

		} catch (NullPointerException npe) {
			Log.e(CLASSTAG, "Couldn't query " + DBC.T_LOCATIONUPDATES);
		} catch (CursorIndexOutOfBoundsException cursor_e) {
			Log.w(CLASSTAG, "Location updates table empty");
		}

		return locationupdates;
	}
	
	/**
	 * Retrieve all LocationUpdate entries that haven't been synchronized yet.
	 * 
	 * @return An empty List<LocationUpdate> if there is no unsynchronized data,
	 *         otherwise a List<LocationUpdate> including unsynchronized
	 *         LocationUpdates.
	 */
	@Override
	public List<LocationUpdate> getUnsynchronizedData() {
		List<LocationUpdate> locationUpdates = new ArrayList<LocationUpdate>();

		try {
			if (hasDBAccess()) {
				// Selects rows whose transmitted column is still 0, in no specified order.
				Cursor c = getDb().query(TABLE, null,
						DBC.K_TRANSMITTED + "==" + DBC.V_NOT_TRANSMITTED, null,
						null, null, null);

				c.moveToFirst();

				if (c.getCount() > 0) {
					locationUpdates.add(cursorToLocationUpdate(c));
					while (c.moveToNext()) {
						locationUpdates.add(cursorToLocationUpdate(c));
					}
				}
				c.close();
			}
		} catch (NullPointerException npe) {
			Log.e(CLASSTAG, "Couldn't query non-transmitted LocationUpdates");
		} catch (CursorIndexOutOfBoundsException cursor_e) {
			Log.w(CLASSTAG, "No unsynchronized location updates found");
		}

		return locationUpdates;
	}

	@Override
	protected void upgrade(int version) {
		// All rows are loaded before the drop, since the table is gone afterwards; each is
		// reinserted through insert so its region ID is written again.
		List<LocationUpdate> toBeTransferred = getAllData();

		try {
			this.dropTable();
			getDb().execSQL(DBC.STM_CREATE_LOCATIONUPDATES);
			for(LocationUpdate update:toBeTransferred){
				insert(update);
			}
			Log.i(CLASSTAG, "Successfully upgraded table " + table);
		}catch(SQLiteException e){
			Log.w(CLASSTAG, "Could not reliably upgrade table " + table);
		}
		
	}

	private LocationUpdate cursorToLocationUpdate(final Cursor c) {
		LocationUpdate update = new LocationUpdate(this.cursorToLoggable(c));
		// The region ID is read separately from the common fields that cursorToLoggable fills.
		String	regionID=c.getString(c.getColumnIndex(DBC.K_REGIONID));

		update.setRegionID(regionID);		

		//Use the unique row timestamp as the location's time.
		update.getLocation().setTime(update.getTimestamp());

		return update;
	}

}
