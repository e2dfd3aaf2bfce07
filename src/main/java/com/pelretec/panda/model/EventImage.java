/*
 * Join-table row attaching one image to one event, with an order value that compareTo uses so
 * image lists sort ascending by position.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = EventImageDaoImpl.class, tableName = "eventImages")
public class EventImage extends BaseObject implements Comparable<EventImage> {

	public static final String COLUMN_AUTOID = "_id";
	public static final String COLUMN_EVENTID = "event";
	public static final String COLUMN_IMAGEID = "image";
	public static final String COLUMN_ORDER = "order";

	@DatabaseField(columnName = COLUMN_AUTOID, generatedId = true)
    public int _id;
	
	@DatabaseField(columnName = COLUMN_EVENTID, foreign = true)
    public Event event;
	
	@DatabaseField(columnName = COLUMN_IMAGEID, foreign = true)
    public Image image;
	
	@DatabaseField(columnName = COLUMN_ORDER)
    public int order;

	@Override
	public int compareTo(EventImage another) {
		// Compares instead of subtracting, so extreme values such as Integer.MIN_VALUE cannot
		// overflow; e.g. order 2 against 5 gives -1, equal orders give 0, and a null argument
		// throws NullPointerException.
		int result = 0;
		
		if (this.order > another.order)
			result = 1;
		else if (this.order < another.order)
			result = -1;
		
		return result;
	}
}
