package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * Holds two ids: the server "id" used by the upserts to match rows, and the local generated "_id"
 * used as the primary key.
 */
public class TTUniqueIdObject extends BaseObject {
    @SerializedName("id")
    @DatabaseField(columnName = COLUMN_ID)
    public int id;

    public static final String COLUMN_ID = "id";

    /**
     * This key is assigned on insert and must be copied before any update.
     */
    @DatabaseField(generatedId = true,columnName = COLUMN_AUTOID)
    public int _id;

    public static final String COLUMN_AUTOID = "_id";

    @Override
    public String toString() {
        return String.format("UniqueIdObject: %d", id);
    }
}
