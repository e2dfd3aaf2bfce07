/*
 * Join-table row placing one event at one place, with an order value; EventPlaceLinkDaoImpl
 * upserts these rows keyed by the event and place pair.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = EventPlaceLinkDaoImpl.class, tableName = "eventplacelinks")
public class EventPlaceLink extends TTUniqueIdObject {

    public static final String COLUMN_PLACEID = "place";
    public static final String COLUMN_EVENTID = "event";
    public static final String COLUMN_ORDER = "order";

    @DatabaseField(columnName = COLUMN_PLACEID, foreign = true)
    public Place place;

    @DatabaseField(columnName = COLUMN_EVENTID, foreign = true)
    public Event event;

    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;

}
