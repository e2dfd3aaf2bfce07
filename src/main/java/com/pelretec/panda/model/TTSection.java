/*
 * Maps a section, with its name, image and coordinates, onto the sections table. Places, routes
 * and place groups hang off it through lazy foreign collections, and lastSyncDate is kept
 * alongside. TTSectionDao upserts sections and looks up the current one.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sections", daoClass = TTSectionDao.class)
public class TTSection extends TTUniqueIdObject {

    @SerializedName("name")
    @DatabaseField(columnName = COLUMN_NAME)
    public String name;

    @SerializedName("image")
    @DatabaseField(columnName = COLUMN_IMAGE_URL)
    public String imageUrl;

    /**
     * These primitive doubles stay 0 when the JSON leaves them out.
     */
    @SerializedName("latitude")
    @DatabaseField(columnName = COLUMN_LATITUDE)
    public double latitude;

    @SerializedName("longitude")
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    public double longitude;

    @DatabaseField(columnName = COLUMN_LAST_SYNC_DATE)
    public long lastSyncDate;

    /**
     * Each collection needs a field named section in its child class. Iterating one queries that
     * table.
     */
    @ForeignCollectionField(foreignFieldName = "section", eager = false)
    public ForeignCollection<Place> childPlaces;

    @ForeignCollectionField(foreignFieldName = "section", eager = false)
    public ForeignCollection<Route> childRoutes;

    @ForeignCollectionField(foreignFieldName = "section", eager = false)
    public ForeignCollection<PlaceGroup> childGroups;

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IMAGE_URL = "image";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LAST_SYNC_DATE = "lastSyncDate";

    @Override
    public String toString() {
        return String.format("Section: %s", name);
    }
}
