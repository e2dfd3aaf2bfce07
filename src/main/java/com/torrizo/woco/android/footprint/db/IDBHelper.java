package com.torrizo.woco.android.footprint.db;

import android.content.ContentValues;

import java.util.List;

public interface IDBHelper {
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
	 */
	static final int ONE_DAY_MILLIS=86400000;
	
	/**
	 * Retrieve all items from the database table.
	 * @return List<DBLoggable>
	 */
	public List<?> getAllData();
	
	/**
	 * Retrieve all items from the database table with a limit on how many rows to get.
	 * @return List<DBLoggable>
	 */
	public List<?> getNumRows(int numUpdates);
	
	/**
	 * Retrieve data in the last day
	 * @return List<DBLoggable>
	 */
	public List<?> getLastDayData(int numUpdates);

	/**
	 * Retrieve all entries from the database table where the transmitted column is set to zero (=not transmitted).
	 * @return List<DBLoggable>
	 */
	public List<?> getUnsynchronizedData();

	/**
	 * Mark entries as transmitted. 
	 * @param rowIDs The SQLite rowIDs of the entries that should be marked as transmitted.
	 * @return true if at least one entry was marked as transmitted, otherwise false.
	 */	
	public boolean setTransmitted(long[] rowIDs);
	
	/**
	 * Mark one database entry as transmitted using its rowID. 
	 * @param rowID The SQLite rowID of the entry that should be marked as transmitted.
	 * @return true if entry was successfully marked as transmitted, otherwise false.
	 */	
	public boolean setTransmitted(long rowID);
	
	/**
	 * Insert a ContentValues object into a database table.
	 * @return true if insert was successful, false otherwise.
	 */
	public boolean insert(ContentValues data);

	
	/**
	 * Removes content from this table, either everything or everything older than one week ago.
	 * @param oldOnly true if items older than one week should be flushed, false for everything.
	 * @return the number of rows deleted, -1 if an exception occured.
	 */
	public int flushTable(boolean oldOnly);
	
	/**
	 * Query the database handler for access.
	 * @return true if database has been instantiated and is currently opened, otherwise false.
	 */
	public boolean hasDBAccess();
	
	/**
	 * Returns true only if a row with this ID was removed; a missing row or a closed database
	 * gives false.
	 */
	public boolean deleteRow(long rowID);
	
}
