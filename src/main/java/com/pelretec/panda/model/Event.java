/*
 * Defines the event entity, mapped by ORMLite to the events table and by Gson to feed JSON through
 * the SerializedName keys, and adapted for map clustering and sharing. Its database access goes
 * through a PandaDbHelper passed into each call; the first image is loaded on demand by joining
 * image rows through the event-image link table and is then kept on the instance. The COLUMN_
 * constants give the column names that the DAOs use in their queries.
 */
package com.pelretec.panda.model;

import com.pelretec.panda.SharingUtility;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable( tableName = "events", daoClass = EventDaoImpl.class)
public class Event extends TTUniqueIdObject implements SharingUtility.ShareableContent, ClusterItem {

    @SerializedName("name")
    @DatabaseField(columnName = Event.COLUMN_NAME)
    public String name;
    public static final String COLUMN_NAME = "name";

    @DatabaseField(columnName = Event.COLUMN_ADDRESS_STRING)
    public String addressString;
    public static final String COLUMN_ADDRESS_STRING = "addressString";

    @DatabaseField(columnName = Event.COLUMN_BOOKINGLINK)
    public String bookingLink;
    public static final String COLUMN_BOOKINGLINK = "bookingLink";

    /**
     * Stored as a foreign key; without auto refresh, ORMLite fills only the id of the loaded
     * category.
     */
    @DatabaseField(columnName = Event.COLUMN_CATEGORY, foreign = true)
    public TTCategory category;
    public static final String COLUMN_CATEGORY = "category";

    @DatabaseField(columnName = Event.COLUMN_ISFAVORITE)
    public boolean isFavorite;
    public static final String COLUMN_ISFAVORITE = "isFavorite";

    @SerializedName("lat")
    @DatabaseField(columnName = Event.COLUMN_LATITUDE)
    public double latitude;
    public static final String COLUMN_LATITUDE = "latitude";

    @SerializedName("lon")
    @DatabaseField(columnName = Event.COLUMN_LONGITUDE)
    public double longitude;
    public static final String COLUMN_LONGITUDE = "longitude";

    @SerializedName("note")
    @DatabaseField(columnName = Event.COLUMN_NOTE)
    public String note;
    public static final String COLUMN_NOTE = "note";

    @DatabaseField(columnName = Event.COLUMN_SECTION, foreign = true)
    public TTSection section;
    public static final String COLUMN_SECTION = "section";

    @SerializedName("share_link")
    @DatabaseField(columnName = Event.COLUMN_SHARELINK)
    public String shareLink;
    public static final String COLUMN_SHARELINK = "shareLink";

    @SerializedName("uuid")
    @DatabaseField(columnName = Event.COLUMN_UUID)
    public String uuid;
    public static final String COLUMN_UUID = "uuid";

    /**
     * Not a database column; caches the first image after a successful lookup. When an event has
     * no images it stays null and every call queries again.
     */
    private Image defaultImage;

    /**
     * Not mapped to a column, so it is filled and kept only in memory.
     */
    public List<Place> eventPlaces;

    public Image getDefaultImage(final PandaDbHelper dbHelper) throws java.sql.SQLException {
        if (this.defaultImage==null) {
            List <Image>list = this.getImages(dbHelper, 1);
            if (list!=null && list.size() > 0) {
                this.defaultImage = list.get(0);
            }
        }
        return this.defaultImage;
    }

    /**
     * Filters link rows by this event's _id, orders them by their order column ascending and caps
     * them at limit, then joins the image query onto that link query so the filter, order and
     * limit apply to the images returned; a limit of 1 yields at most one image.
     */
    protected List<Image> getImages(final PandaDbHelper dbHelper, final int limit) throws java.sql.SQLException {
        final EventImageDaoImpl eventImageDao = dbHelper.getEventImageDao();
        final ImageDaoImpl imageDao = dbHelper.getImageDao();

        final QueryBuilder<EventImage, Integer> eiQueryBuilder = eventImageDao.queryBuilder();
        Where<EventImage, Integer> eiWhere = eiQueryBuilder.where();
        eiWhere.eq("event", this._id);

        eiQueryBuilder.orderBy("order", true);
        eiQueryBuilder.limit((long) limit);

        QueryBuilder<Image, Integer> imageQueryBuilder = imageDao.queryBuilder();
        return imageQueryBuilder.join(eiQueryBuilder).query();
    }
    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        return String.format("Event: %s", this.name);
    }

    @Override
    public SharingUtility.ShareableContentMap getShareableContentMap() {
        SharingUtility.ShareableContentMap shareableContentMap = new SharingUtility.ShareableContentMap();
        if (this.name != null) {
            shareableContentMap.put("name", this.name);
        }
        if (this.shareLink != null) {
            shareableContentMap.put("URL", this.shareLink);
        }
        return shareableContentMap;
    }

    @Override
    public SharingUtility.ShareableContentType getSharingContentType() {
        return SharingUtility.ShareableContentType.PLACE;
    }
}
