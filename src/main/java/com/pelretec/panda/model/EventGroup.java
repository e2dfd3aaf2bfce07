/*
 * Maps a named, ordered group of events to the eventGroups table and lets callers fetch its events
 * through the group DAO, with or without a search string.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable( tableName = "eventGroups", daoClass = EventGroupDaoImpl.class)
public class EventGroup extends TTUniqueIdObject {

    @SerializedName("uid")
    @DatabaseField(columnName = EventGroup.COLUMN_UID)
    public String uid;
    public static final String COLUMN_UID = "uid";

    @SerializedName("name")
    @DatabaseField(columnName = EventGroup.COLUMN_NAME)
    public String name;
    public static final String COLUMN_NAME = "name";

    @SerializedName("order")
    @DatabaseField(columnName = EventGroup.COLUMN_ORDER)
    public int order;
    public static final String COLUMN_ORDER = "order";

    /**
     * foreignAutoRefresh makes ORMLite load the full category when a group is read, while section
     * below holds only its id.
     */
    @DatabaseField(columnName = EventGroup.COLUMN_CATEGORY, foreign = true, foreignAutoRefresh = true)
    public TTCategory category;
    public static final String COLUMN_CATEGORY = "category";

    @DatabaseField(columnName = EventGroup.COLUMN_SECTION, foreign = true)
    public TTSection section;
    public static final String COLUMN_SECTION = "section";

    @Override
    public String toString() {
        return String.format("EventGroup: %s", this.name);
    }

    /**
     * Both overloads pass this group's _id and 0 to the group DAO; this one passes null as the
     * search string.
     */
    public List<Event> getEvents(PandaDbHelper dbHelper) throws SQLException {
        return dbHelper.getEventGroupDao().getEvents(this._id, 0, null);
    }

    public List<Event> getEvents(PandaDbHelper dbHelper, final String searchString) throws SQLException {
        return dbHelper.getEventGroupDao().getEvents(this._id, 0, searchString);
    }

}
