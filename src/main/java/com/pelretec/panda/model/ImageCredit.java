/*
 * Credit line for images, holding a name and url read from JSON and a link to the module it
 * belongs to; ImageCreditDaoImpl treats module plus id as the key when storing it.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = ImageCreditDaoImpl.class, tableName = "imageCredits")
public class ImageCredit extends TTUniqueIdObject {

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_MODULE = "module";

    @SerializedName(COLUMN_NAME) @DatabaseField(columnName = COLUMN_NAME)
    public String name;

    @SerializedName(COLUMN_URL) @DatabaseField(columnName = COLUMN_URL)
    public String url;

    @DatabaseField(columnName = COLUMN_MODULE, foreign = true)
    public TTModule module;
}
