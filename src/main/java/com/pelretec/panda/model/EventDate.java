/*
 * Maps one dated occurrence of an event to the eventdates table, reading start_time and
 * finish_time from JSON and storing the owning event as a foreign key in the event column.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable( tableName = "eventdates", daoClass = EventDateDaoImpl.class)
public class EventDate extends TTUniqueIdObject {

    @SerializedName("start_time")
    @DatabaseField(columnName = EventDate.COLUMN_START_TIME)
    public Date startTime;
    public static final String COLUMN_START_TIME = "starttime";

    @SerializedName("finish_time")
    @DatabaseField(columnName = EventDate.COLUMN_END_TIME)
    public Date endTime;
    public static final String COLUMN_END_TIME = "endtime";

    @DatabaseField(columnName = EventDate.COLUMN_EVENTID, foreign = true)
    public Event event;
    public static final String COLUMN_EVENTID = "event";

}
