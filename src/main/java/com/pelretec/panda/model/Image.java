/*
 * Image record, filled from JSON through Gson and stored through ORMLite, that builds the URI
 * strings used to show it. Preloaded images resolve to a file inside assets named from the uuid.
 * Other images use the remote url, and the smaller variant is found by rewriting that url's name.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = ImageDaoImpl.class, tableName = "images")
public class Image extends TTUniqueIdObject {

    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_IMAGE_URL = "image";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_EXTENSION = "fileExtension";
    public static final String COLUMN_PRELOADED_ITEM = "isPreloadedContent";

    private static final String ASSETS_URI_FORMAT = "assets://%s.jpg";

    @SerializedName(COLUMN_UUID) @DatabaseField(columnName = COLUMN_UUID)
    public String uuid;	// image id

    @SerializedName(COLUMN_IMAGE_URL) @DatabaseField(columnName = COLUMN_IMAGE_URL)
    public String imageUrl;

    /**
     * Read from the JSON key big_url but stored in the url column.
     */
    @SerializedName("big_url") @DatabaseField(columnName = COLUMN_URL)
    public String url;	// http url of the big sized image

    @DatabaseField(columnName = COLUMN_EXTENSION)
    public String fileExtension;

    /**
     * Defaults to false; ImageDaoImpl copies the stored value onto incoming objects when it
     * updates an existing row.
     */
    @DatabaseField(columnName = COLUMN_PRELOADED_ITEM)
    public boolean _isPreloadedContent = false;

    public String getFullsizeUriString() {

    	return (_isPreloadedContent ? String.format(ASSETS_URI_FORMAT, uuid) : url);
    }

    public String getThumbnailUriString() {

    	if (_isPreloadedContent)
    		return String.format(ASSETS_URI_FORMAT, uuid.concat("_thumb"));
    	else {
    		// E.g. ".../photo_big.jpg" becomes ".../photo_medium.jpg"; a url without "_big." comes
    		// back unchanged, and a null url gives null.
    		return (url != null) ? url.replace("_big.", "_medium.") : null;
    	}

    }
}
