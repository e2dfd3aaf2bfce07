/*
 * Maps a module that belongs to a section onto the modules table, with its type, note, background
 * image, URL and places sort mode read from JSON. Its section link has no Gson key annotation.
 * Together with moduleId, that link forms the key TTModuleDao matches on when it upserts.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "modules", daoClass = TTModuleDao.class)
public class TTModule extends TTUniqueIdObject {

    @SerializedName("module")
    @DatabaseField(columnName = COLUMN_MODULE_ID)
    public String moduleId;

    @SerializedName("note")
    @DatabaseField(columnName = COLUMN_MODULE_NOTE)
    public String note;

    @SerializedName("module_type")
    @DatabaseField(columnName = COLUMN_MODULE_TYPE)
    public String moduleType;

    @SerializedName("background_image")
    @DatabaseField(columnName = COLUMN_BG_IMAGE)
    public String backgroundImage;

    @SerializedName("url")
    @DatabaseField(columnName = COLUMN_MODULE_URL)
    public String moduleUrl;

    @SerializedName("places_sort_mode")
    @DatabaseField(columnName = COLUMN_PLACES_SORT_MODE)
    public String placesSortMode;


    /**
     * Stored as the section's id, and read back with only that id filled in.
     */
    @DatabaseField(columnName = COLUMN_SECTION, foreign = true)
    public TTSection section;

    /**
     * These constants are compile-time values, so the annotations above can use them even though
     * they are declared later.
     */
    public static final String COLUMN_MODULE_ID = "module";
    public static final String COLUMN_MODULE_NOTE = "note";
    public static final String COLUMN_MODULE_TYPE = "moduleType";
    public static final String COLUMN_MODULE_URL = "url";
    public static final String COLUMN_BG_IMAGE = "backgroundImage";
    public static final String COLUMN_SECTION = "section";
    public static final String COLUMN_PLACES_SORT_MODE = "placesSortMode";


    @Override
    public String toString() {
        return String.format("Module: %s", moduleType);
    }
}
