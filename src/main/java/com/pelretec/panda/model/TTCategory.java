/*
 * Maps a category from JSON onto the categories table. Each field carries both its Gson key and
 * its column name, and the id and generated _id come from TTUniqueIdObject.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "categories", daoClass = TTCategoryDao.class)
public class TTCategory extends TTUniqueIdObject {

    @SerializedName("name")
    @DatabaseField(columnName = COLUMN_NAME)
    public String name;

    @SerializedName("icon")
    @DatabaseField(columnName = COLUMN_ICON_URL)
    public String iconUrl;

    @SerializedName("map_marker")
    @DatabaseField(columnName = COLUMN_MAP_MARKER)
    public String mapMarker;

    @SerializedName("filter_icon")
    @DatabaseField(columnName = COLUMN_FILTER_ICON_URL)
    public String filterIconUrl;


    /**
     * These names are used by the annotations above and by queries, so renaming one changes the
     * table layout the annotations expect.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ICON_URL = "icon";
    public static final String COLUMN_MAP_MARKER = "mapMarker";
    public static final String COLUMN_FILTER_ICON_URL = "filterIcon";


    @Override
    public String toString() {
        return String.format("Category: %s", name);
    }
}
