/*
 * Models a group of places both as an ORMLite row in placeGroups and as a Gson-mapped object, and
 * shares it by name and link. Images are found by joining the image table to PlaceGroupImage rows
 * for this group's _id, and member places are fetched through PlaceGroupDaoImpl. An offline map is
 * tracked by file name: getMapName takes the last segment of offlineMapLink, and mapDownloaded
 * checks for a file with that name in the app's files directory.
 */
package com.pelretec.panda.model;

import android.content.Context;

import com.pelretec.panda.SharingUtility;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "placeGroups", daoClass = PlaceGroupDaoImpl.class)
public class PlaceGroup extends TTUniqueIdObject implements SharingUtility.ShareableContent {
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ORDER = "order";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_ICON_FILENAME = "iconFilename";
    public static final String COLUMN_IMAGE_FILENAME = "imageFilename";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_SHARELINK = "shareLink";
    public static final String COLUMN_SECTION = "section";
    public static final String COLUMN_OFFLINE_MAP_LINK = "offlineMapLink";

    public Icon icon;

    @SerializedName("uid")
    @DatabaseField(columnName = COLUMN_UID)
    public String uid; // not the same as uuid

    @SerializedName("language")
    @DatabaseField(columnName = COLUMN_LANGUAGE)
    public String language;

    @SerializedName("name")
    @DatabaseField(columnName = COLUMN_NAME)
    public String name;

    @SerializedName("order")
    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;

    @SerializedName("description")
    @DatabaseField(columnName = COLUMN_DESCRIPTION)
    public String description;

    @DatabaseField(columnName = COLUMN_ICON_FILENAME)
    public String iconFilename;

    @SerializedName("image")
    @DatabaseField(columnName = COLUMN_IMAGE_FILENAME)
    public String imageFilename;

    /**
     * Coordinates are stored as text here, unlike the doubles in Place.
     */
    @SerializedName("latitude")
    @DatabaseField(columnName = COLUMN_LATITUDE)
    public String latitude;

    @SerializedName("longitude")
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    public String longitude;

    /**
     * foreignAutoRefresh makes ORMLite load the full category whenever a group is read, not just
     * its id.
     */
    @DatabaseField(columnName = COLUMN_CATEGORY, foreign = true, foreignAutoRefresh = true)
    public TTCategory category;

    @SerializedName(COLUMN_ACTIVE)
    @DatabaseField(columnName = COLUMN_ACTIVE)
    public boolean active;

    @SerializedName("share_link")
    @DatabaseField(columnName = COLUMN_SHARELINK)
    public String shareLink;

    @SerializedName("offline_map")
    @DatabaseField(columnName = COLUMN_OFFLINE_MAP_LINK)
    public String offlineMapLink;

    @DatabaseField(columnName = COLUMN_SECTION, foreign = true)
    public TTSection section;

    /**
     * hasChildGroups, hasChildPlaces and groups are not database columns, and nothing in this
     * class assigns them.
     */
    public boolean hasChildGroups;
    public boolean hasChildPlaces;

    /**
     * Lazy collections: images are linked through the place_group column and routes through the
     * group column.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "place_group")
    public ForeignCollection<PlaceGroupImage> images;

    @ForeignCollectionField(eager = false, foreignFieldName = "group")
    public ForeignCollection<Route> childRoutes;

    public List<PlaceGroup> groups; // Child placegroups

    @Override
    public String toString() {
        return String.format("PlaceGroup: %s", name);
    }

    @Override
    public SharingUtility.ShareableContentMap getShareableContentMap() {
        SharingUtility.ShareableContentMap shareMap = new SharingUtility.ShareableContentMap();
        if (name != null) {
            shareMap.put("name", name);
        }
        if (shareLink != null) {
            shareMap.put("URL", shareLink);
        }
        return shareMap;
    }

    @Override
    public SharingUtility.ShareableContentType getSharingContentType() {
        return SharingUtility.ShareableContentType.PLACEGROUP;
    }

    /**
     * Unlike Place, nothing is cached here, so each call runs the query again.
     */
    public Image getDefaultImage(PandaDbHelper helper) throws SQLException {
        Image image = null;
        List<Image> images = getImages(helper, 1);
        if (images != null && images.size() > 0) {
            image = images.get(0);
        }
        return image;
    }

    public List<Image> getImages(PandaDbHelper helper) throws SQLException {
        // A limit of 0 skips limit(), so every linked image is returned, in order.
        return getImages(helper, 0);
    }

    /**
     * Both overloads pass this group's _id and 0 to the DAO. This one passes null as the name
     * filter, while the next passes filterByName.
     */
    public List<Place> getPlaces(PandaDbHelper helper) throws SQLException {
        PlaceGroupDaoImpl daoImpl = helper.getPlaceGroupDao();
        return daoImpl.getPlaces(_id, 0, null);
    }

    public List<Place> getPlaces(PandaDbHelper helper, String filterByName) throws SQLException {
        PlaceGroupDaoImpl daoImpl = helper.getPlaceGroupDao();
        return daoImpl.getPlaces(_id, 0, filterByName);
    }

    /**
     * Filters PlaceGroupImage rows on this group and orders them by ascending order, then joins
     * the image table so the result holds Image rows. The limit applies only when it is positive.
     */
    protected List<Image> getImages(PandaDbHelper helper, int limit) throws SQLException {
        PlaceGroupImageDaoImpl ggImagesDao = helper.getGroupedGroupImageDao();
        ImageDaoImpl imageDao = helper.getImageDao();
        QueryBuilder<PlaceGroupImage, Integer> imageQueryBldr = ggImagesDao.queryBuilder();
        imageQueryBldr.where().eq("place_group", _id);
        imageQueryBldr.orderBy("order", true);
        if (limit > 0) {
            imageQueryBldr.limit((long) limit);
        }
        QueryBuilder<Image, Integer> queryBuilder = imageDao.queryBuilder();
        return queryBuilder.join(imageQueryBldr).query();
    }

    /**
     * Returns false when no map name can be derived. Otherwise it returns true only if a file with
     * that name sits directly in the files directory.
     */
    public boolean mapDownloaded(Context context) {
        String mapName = getMapName();
        if (mapName == null)
            return false;
        File mapFile = new File(context.getFilesDir(), mapName);
        return mapFile.exists();
    }

    /**
     * Takes the text after the last slash, so "maps/city.map" gives "city.map". A null link or one
     * with no slash gives null, and a trailing slash gives "".
     */
    public String getMapName()
    {
        String localMapName = null;
        if (offlineMapLink != null && offlineMapLink != "")
        {
            int lastSlash = offlineMapLink.lastIndexOf("/");
            if (lastSlash >= 0) {
                localMapName = offlineMapLink.substring(lastSlash + 1, offlineMapLink.length());
            }
        }
        return localMapName;
    }
}
