/*
 * Holds the SQL fragments and the table and column names used to build the location updates
 * schema, plus a helper that turns row IDs into a comma-separated list. Names and types are plain
 * strings that get concatenated into statements, so the type and keyword constants carry their own
 * surrounding spaces.
 */
package com.torrizo.woco.android.footprint.db;

/**
 * Database constants (DBC).
 * It stores all constants required to manage the SQLiteDatabase.
 * <br/>
 * <br/>
 * Mostly self explanatory
 *
 */
public abstract class DBC {

	//General tags for easy usage
	protected static final String UNIQUE = " UNIQUE ";
	/**
	 * COMMA ends with a space so each column definition after it starts cleanly; the create
	 * statement places it before every column except the first.
	 */
	protected static final String COMMA=", ";
	
	// Statements
	protected static final String STM_DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";

	// Types
	protected static final String D_INTEGER = " INTEGER ";
	/**
	 * Each type constant is padded with spaces on both sides, so K_TIMESTAMP+D_DATE+UNIQUE yields
	 * "timestamp DATE  UNIQUE " without extra glue between the parts.
	 */
	protected static final String D_BIGINT = " BIGINT ";
	protected static final String D_TEXT = " TEXT ";
	protected static final String D_REAL = " REAL ";
	protected static final String D_DATE = " DATE ";
	protected static final String D_NUMERIC = " NUMERIC ";

	// Tables
	protected static final String T_LOCATIONUPDATES="locationupdates";
	protected static final String T_REGIONUPDATES="regionupdates";
	protected static final String T_REGIONS="regions";
	protected static final String T_AIRPLANEMODE="airplanemode";
	protected static final String T_PHOTOUPDATES="photoupdates";
	
	// Keys
	protected static final String K_ID="_id";
	protected static final String K_TIMESTAMP="timestamp";
	protected static final String K_LATITUDE="latitude";
	protected static final String K_LONGITUDE="longitude";
	protected static final String K_ACCURACY="accuracy";
	protected static final String K_PROVIDER="provider";
	protected static final String K_REGIONID="regionID";
	protected static final String K_SPEED="speed";
	protected static final String K_TRANSMITTED="transmitted";
	protected static final String K_FIX_TIMESTAMP="fixtimestamp";
	protected static final String K_BEARING="bearing";
	protected static final String K_BATTERY_LEVEL="battery_level";
	protected static final String K_AIRPLANEMODE_ENABLED="airplanemode_enabled";
	protected static final String K_NAME="name";
	protected static final String K_UPDATETYPE="updatetype";
	protected static final String K_TRANSITIONTYPE="transitiontype";
	protected static final String K_DISTANCE="distance";
	
	// Photo update keys
	protected static final String K_AZIMUTH="azimuth";
	protected static final String K_PITCH="pitch";
	protected static final String K_ROLL="roll";
	
	// Value constants
	protected static final int V_TRANSMITTED = 1;
	/**
	 * Zero matches the DEFAULT 0 of the transmitted column, so freshly inserted rows count as not
	 * yet transmitted.
	 */
	protected static final int V_NOT_TRANSMITTED = 0;
	
	
	// Table creation statements
	protected static final String STM_CREATE_LOCATIONUPDATES = 
		"CREATE TABLE IF NOT EXISTS "+T_LOCATIONUPDATES
		+"("
		+K_ID+D_INTEGER+"PRIMARY KEY AUTOINCREMENT" 
		+COMMA+K_TIMESTAMP+D_DATE+UNIQUE
		+COMMA+K_LATITUDE+D_REAL
		+COMMA+K_LONGITUDE+D_REAL
		+COMMA+K_ACCURACY+D_REAL
		+COMMA+K_PROVIDER+D_TEXT
		+COMMA+K_REGIONID+D_TEXT
		+COMMA+K_SPEED+D_REAL
		+COMMA+K_TRANSMITTED+D_NUMERIC+"DEFAULT 0"
		+")";
	
	
	//********* Others **************//
	
	protected static final String V7_ALTER_ADD_PROVIDER_UNFORMATTED = "ALTER TABLE %1$s "
	+"ADD COLUMN "+K_PROVIDER+D_TEXT;	
	
    //convert to comma separated list
    protected static String delimitRows(long[] rowIDs) {
    	StringBuilder bui=new StringBuilder();
    	// The separator starts empty so no comma precedes the first ID; {3, 7, 9} becomes "3,7,9"
    	// and an empty array gives an empty string.
    	String delim="";
    	for(int i=0;i<rowIDs.length;i++) {
    		bui.append(delim).append(rowIDs[i]);
    		delim=",";
    	}
    	return bui.toString();
    }

}
