/*
 * Maps a quiz result type, with its pre-headline, headline, sub-headline, text, share link and
 * image, onto the result_types table. Each Gson key equals its column name, so the JSON and the
 * table match field for field.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "result_types", daoClass = TTGameResultTypeDao.class)
public class TTGameResultType extends TTUniqueIdObject {

    /**
     * These names are reused as the annotations' columnName and match the JSON keys one to one.
     */
    public static final String COLUMN_PRE_HEADLINE = "pre_headline";
    public static final String COLUMN_HEADLINE = "headline";
    public static final String COLUMN_SUB_HEADLINE = "sub_headline";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_SHARE_LINK = "share_link";
    public static final String COLUMN_IMAGE_URL = "image";

    @SerializedName("pre_headline")
    @DatabaseField(columnName = COLUMN_PRE_HEADLINE)
    public String preHeadline;

    @SerializedName("headline")
    @DatabaseField(columnName = COLUMN_HEADLINE)
    public String headline;

    @SerializedName("sub_headline")
    @DatabaseField(columnName = COLUMN_SUB_HEADLINE)
    public String subHeadline;

    @SerializedName("text")
    @DatabaseField(columnName = COLUMN_TEXT)
    public String text;

    @SerializedName("share_link")
    @DatabaseField(columnName = COLUMN_SHARE_LINK)
    public String shareLink;

    @SerializedName("image")
    @DatabaseField(columnName = COLUMN_IMAGE_URL)
    public String imageUrl;


    /**
     * Prints only the headline, so result types with the same headline print alike.
     */
    @Override
    public String toString() {
        return String.format("GameResultType: %s", headline);
    }
}
