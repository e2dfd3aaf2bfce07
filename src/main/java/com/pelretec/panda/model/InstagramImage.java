/*
 * Maps one Instagram photo to the instagramImages table through ORMLite and from JSON through
 * Gson, so a parsed object can be handed straight to InstagramImageDao for storing. Where a JSON
 * key differs from the field name, SerializedName renames it: link fills url, created_time fills
 * created and id fills uid. The row key is the generated _id, while uid is the separate value
 * InstagramImageDao uses to find an existing row.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(daoClass = InstagramImageDao.class, tableName = "instagramImages")
public class InstagramImage extends BaseObject {

    /**
     * Column names used by the annotations below and by queries elsewhere; changing one renames
     * that column in the schema.
     */
    public static final String COLUMN_AUTOID = "_id";
    public static final String COLUMN_TAGS = "tags";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_IMAGE_URL = "imageUrl";
    public static final String COLUMN_IMAGE_URL_THUMB = "imageUrlThumb";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_USERIMAGE_URL = "userImageUrl";
    public static final String COLUMN_LOCATION_NAME = "locationName";
    public static final String COLUMN_CAPTION = "caption";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_LIKES_COUNT = "likesCount";
    public static final String COLUMN_COMMENTS_COUNT = "commentsCount";
    public static final String COLUMN_UID = "instagramUid";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_SECTION = "section";

    /**
     * The database assigns this on insert; an unsaved object holds 0 until create fills it in.
     */
    @DatabaseField(columnName = COLUMN_AUTOID, generatedId = true)
    public int _id;

    /**
     * Stored with DataType.SERIALIZABLE, so the whole array is written as one Java-serialized
     * value and can't be searched by tag in SQL; reach it through getTags and setTags.
     */
    @DatabaseField(columnName = COLUMN_TAGS, dataType = DataType.SERIALIZABLE)
    protected String[] tagsArray;

    @DatabaseField(columnName = COLUMN_URL)
    @SerializedName("link")
    public String url;

    @DatabaseField(columnName = COLUMN_IMAGE_URL)
    public String imageUrl;

    @DatabaseField(columnName = COLUMN_IMAGE_URL_THUMB)
    public String imageUrlThumb;

    @DatabaseField(columnName = COLUMN_USERNAME)
    public String username;

    @DatabaseField(columnName = COLUMN_USERIMAGE_URL)
    public String userImageUrl;

    @DatabaseField(columnName = COLUMN_LOCATION_NAME)
    public String locationName;

    @DatabaseField(columnName = COLUMN_CAPTION)
    public String caption;

    @DatabaseField(columnName = COLUMN_CREATED)
    @SerializedName("created_time")
    public Date created;

    @DatabaseField(columnName = COLUMN_LIKES_COUNT)
    public int likesCount;

    @DatabaseField(columnName = COLUMN_COMMENTS_COUNT)
    public int commentsCount;

    @SerializedName("id")
    @DatabaseField(columnName = COLUMN_UID)
    public String uid;

    @DatabaseField(columnName = COLUMN_LATITUDE)
    public double latitude;

    @DatabaseField(columnName = COLUMN_LONGITUDE)
    public double longitude;

    /**
     * Stored as the section's id in the section column; only that id is loaded unless the section
     * is refreshed.
     */
    @DatabaseField(columnName = COLUMN_SECTION, foreign = true)
    public TTSection section;

    /**
     * Eager, so the comments whose image field points at this row are loaded whenever this image
     * is read.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "image")
    public ForeignCollection<InstagramComment> comments;

    public InstagramImage() {

    }

    public String[] getTags() {
        return tagsArray;
    }

    public void setTags(String[] tags) {
        this.tagsArray = tags;
    }
}
