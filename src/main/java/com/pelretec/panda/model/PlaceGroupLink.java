/*
 * Maps a row of placegrouplinks joining one place to one place group at a position;
 * PlaceGroupDaoImpl filters on the group column and sorts on order.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = PlaceGroupLinkDaoImpl.class, tableName = "placegrouplinks")
public class PlaceGroupLink extends TTUniqueIdObject {
	
	// COLUMN CONSTANTS
	public static final String COLUMN_PLACEID = "place";
	public static final String COLUMN_GROUPID = "group";
	public static final String COLUMN_ORDER = "order";
	
	@DatabaseField(columnName = COLUMN_PLACEID, foreign = true) 
	public Place place;
	
	@DatabaseField(columnName = COLUMN_GROUPID, foreign = true)
	public PlaceGroup group;

	@DatabaseField(columnName = COLUMN_ORDER)
	public int order;
	
}
