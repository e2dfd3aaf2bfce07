package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One image attached to a place, positioned by order.
 */
@DatabaseTable( daoClass = com.pelretec.panda.model.PlaceImageDaoImpl.class, tableName = "placeImages" )
public class PlaceImage extends BaseObject implements Comparable<PlaceImage> {

	// COLUMN CONSTANTS
	public static final String COLUMN_AUTOID = "_id";
	public static final String COLUMN_IMAGEID = "image";
	public static final String COLUMN_PLACEID = "place";
	public static final String COLUMN_ORDER = "order";

	@DatabaseField(columnName = COLUMN_AUTOID, generatedId = true)
	public int _id;

	@DatabaseField(columnName = COLUMN_IMAGEID, foreign = true)
	public Image image;

	@DatabaseField(columnName = COLUMN_PLACEID, foreign = true)
	public Place place;

	@DatabaseField(columnName = COLUMN_ORDER)
	public int order;

	@Override
	public int compareTo(PlaceImage another) {
		return order > another.order ? 1 : (order < another.order ? -1 : 0);
	}

}
