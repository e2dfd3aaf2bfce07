/*
 * Join-table row placing one event in one event group, with an order value that
 * EventGroupDaoImpl.getEvents sorts by.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = EventGroupLinkDaoImpl.class, tableName = "eventgrouplinks")
public class EventGroupLink extends TTUniqueIdObject {

    public static final String COLUMN_GROUPID = "group";
    public static final String COLUMN_EVENTID = "event";
    public static final String COLUMN_ORDER = "order";

    /**
     * Indexed; getEvents and getNonEmptyGroups filter links by this column.
     */
    @DatabaseField(columnName = COLUMN_GROUPID, foreign = true, index = true)
    public EventGroup group;

    @DatabaseField(columnName = COLUMN_EVENTID, foreign = true)
    public Event event;

    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;
}
