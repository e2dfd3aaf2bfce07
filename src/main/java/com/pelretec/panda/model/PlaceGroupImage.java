/*
 * Maps a row of groupedGroupImages tying one image to one place group at a position, and orders
 * such rows by that position.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable( daoClass = com.pelretec.panda.model.PlaceGroupImageDaoImpl.class, tableName = "groupedGroupImages" )
public class PlaceGroupImage extends BaseObject implements Comparable<PlaceGroupImage> {
	
	// COLUMN CONSTANTS
	public static final String COLUMN_AUTOID = "_id";
	public static final String COLUMN_IMAGEID = "image";
	public static final String COLUMN_GROUPEDGROUPID = "place_group";
	public static final String COLUMN_ORDER = "order";
	
	@DatabaseField(columnName = COLUMN_AUTOID, generatedId = true)
	public int _id;
	
	@DatabaseField(columnName = COLUMN_IMAGEID, foreign = true)
	public Image image;
	
	@DatabaseField(columnName = COLUMN_GROUPEDGROUPID, foreign = true)
	public PlaceGroup place_group;
	
	@DatabaseField(columnName = COLUMN_ORDER)
	public int order;

	@Override
	public int compareTo(PlaceGroupImage another) {
		int placeGroupImageCompareResult = 0;
		
		if (order > another.order) {
			placeGroupImageCompareResult = 1;
		} else if (order < another.order) {
			placeGroupImageCompareResult = -1;
		}
		
		return placeGroupImageCompareResult;
	}

}
