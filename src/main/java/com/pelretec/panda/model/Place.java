/*
 * Models a place both as an ORMLite row in the places table and as a Gson-mapped object, and also
 * serves as a map cluster item and shareable content. Images come two ways: from the lazily loaded
 * placeImages collection, or from queries that join the image table to place-image rows for this
 * place's _id through a PandaDbHelper. The distance comparator writes each compared place's raw
 * distance into distanceToLastLocation, so that value is only current after a sort with a non-null
 * location. Free status, read from the discount text, drives both the price display and the
 * comparator's ranking.
 */
package com.pelretec.panda.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.pelretec.panda.SharingUtility;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.triptale.base.R;

/**
 * The COLUMN_ constants name the database columns. Some also serve as JSON keys, while others,
 * such as latitude and phoneNumber, are read from JSON under a different name.
 */
@DatabaseTable(tableName = "places", daoClass = PlaceDaoImpl.class)
public class Place extends TTUniqueIdObject implements SharingUtility.ShareableContent, ClusterItem {
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_UPDATED = "updated";
    public static final String COLUMN_ORDER = "order";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_HOURS = "hours";
    public static final String COLUMN_DISCOUNT = "discount";
    public static final String COLUMN_WEBSITE = "website";
    public static final String COLUMN_TELEPHONE = "phoneNumber";
    public static final String COLUMN_TRANSPORT = "transport";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_TAGS = "tags";
    public static final String COLUMN_ADDRESS_STRING = "addressString";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_ISFEATURED = "isFeatured";
    public static final String COLUMN_ISFAVORITE = "isFavorite";
    public static final String COLUMN_SHARELINK = "shareLink";
    public static final String COLUMN_MAPMARKER_FILENAME = "mapMarkerFilename";
    public static final String COLUMN_SECTION = "section";
    public static final String COLUMN_AUDIO_GUIDE = "audioGuide";
    public static final String COLUMN_VIDEO = "video";
    public static final String COLUMN_OPENING_HOURS = "openingHours";

    @SerializedName(COLUMN_UUID)
    @DatabaseField(columnName = COLUMN_UUID)
    public String uuid;

    @SerializedName(COLUMN_NAME)
    @DatabaseField(columnName = COLUMN_NAME)
    public String name;

    @SerializedName(COLUMN_CREATED)
    @DatabaseField(columnName = COLUMN_CREATED)
    public Date created;

    @SerializedName(COLUMN_UPDATED)
    @DatabaseField(columnName = COLUMN_UPDATED)
    public Date updated;

    @SerializedName(COLUMN_ORDER)
    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;

    @SerializedName(COLUMN_NOTES)
    @DatabaseField(columnName = COLUMN_NOTES)
    public String notes;

    /**
     * The JSON key is "lat" while the column is latitude. Together with longitude it feeds
     * getPosition and the distance comparator.
     */
    @SerializedName("lat")
    @DatabaseField(columnName = COLUMN_LATITUDE)
    public double latitude;

    @SerializedName("lon")
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    public double longitude;

    @DatabaseField(columnName = COLUMN_HOURS)
    public String hours;

    @DatabaseField(columnName = COLUMN_OPENING_HOURS)
    public String openingHours;

    @DatabaseField(columnName = COLUMN_AUDIO_GUIDE)
    public String audioGuide;

    @DatabaseField(columnName = COLUMN_VIDEO)
    public String video;

    @DatabaseField(columnName = COLUMN_DISCOUNT)
    public String discount;

    @SerializedName(COLUMN_WEBSITE)
    @DatabaseField(columnName = COLUMN_WEBSITE)
    public String website;

    /**
     * Read from the JSON key "tlf" but stored in the phoneNumber column.
     */
    @SerializedName("tlf")
    @DatabaseField(columnName = COLUMN_TELEPHONE)
    public String phoneNumber;

    @DatabaseField(columnName = COLUMN_TRANSPORT)
    public String transport;

    /**
     * Stored as a foreign key without foreignAutoRefresh, so ORMLite fills in only the id of the
     * referenced category when a place is read.
     */
    @DatabaseField(columnName = COLUMN_CATEGORY, foreign = true)
    public TTCategory category;

    @DatabaseField(columnName = COLUMN_TAGS)
    public String tags;

    @DatabaseField(columnName = COLUMN_ADDRESS_STRING)
    public String addressString;

    @SerializedName("active")
    @DatabaseField(columnName = COLUMN_ACTIVE)
    public boolean active;

    @SerializedName("featured")
    @DatabaseField(columnName = COLUMN_ISFEATURED)
    public boolean isFeatured;

    /**
     * createOrUpdateUUID copies the stored value back before updating, so incoming data never
     * overwrites a saved favorite flag.
     */
    @DatabaseField(columnName = COLUMN_ISFAVORITE)
    public boolean isFavorite;

    @SerializedName("share_link")
    @DatabaseField(columnName = COLUMN_SHARELINK)
    public String shareLink;

    @DatabaseField(columnName = COLUMN_MAPMARKER_FILENAME)
    public String mapMarkerFilename;

    @DatabaseField(columnName = COLUMN_SECTION, foreign = true)
    public TTSection section;

    /**
     * Neither icon nor defaultImage is a database column. defaultImage caches the first image
     * found by getDefaultImage.
     */
    public Icon icon;

    private Image defaultImage;

    /**
     * Lazy collection of PlaceImage rows whose place column points to this place; ORMLite loads it
     * when it is iterated.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "place")
    public ForeignCollection<PlaceImage> placeImages;

    /**
     * A place counts as free only when discount reads exactly "100%", ignoring case. Any other
     * text, "0%" and no discount included, is treated as paid.
     */
    public boolean isFree() {
        return "100%".equalsIgnoreCase(discount);
    }

    /**
     * Free places get the localized "free" string; all others get the discount text unchanged, or
     * "" without a discount.
     */
    public String getPriceWithFormat(Context c) {
        String price;
        if (isFree()) {
            price = c.getString(R.string.free);
        } else {
            price = (discount != null) ? discount : "";
        }
        return price;
    }

    /**
     * Turns comma-separated tags into one upper-case string joined by slashes, e.g. "park,view"
     * gives "PARK / VIEW". Spaces around the commas are kept. No tags give "".
     */
    public String getTagsPresentationString() {
        String[] splits = TextUtils.split((tags != null) ? tags : "", ",");
        String presentation = TextUtils.join(" / ", splits);
        return presentation.toUpperCase();
    }

    /**
     * Copies the lazy collection into a new list sorted by PlaceImage's own ordering. A null
     * collection gives an empty list.
     */
    public List<PlaceImage> getPlaceImages() {
        ArrayList<PlaceImage> data;
        if (placeImages != null) {
            data = new ArrayList<>(placeImages);
        } else {
            data = new ArrayList<>();
        }
        Collections.sort(data);

        return data;
    }

    /**
     * Loads the first image by order once and caches it. If the place has no image, the cache
     * stays null and every later call queries again.
     */
    public Image getDefaultImage(PandaDbHelper helper) throws SQLException {
        if (defaultImage == null) {
            List<Image> images = getImages(helper, 1);
            if (images != null && images.size() > 0) {
                defaultImage = images.get(0);
            }
        }
        return defaultImage;
    }

    /**
     * Returns at most 15 images, ordered by ascending order.
     */
    public List<Image> getImages(PandaDbHelper helper) throws SQLException {
        return getImages(helper, 15);
    }

    /**
     * Counts every image linked to this place, with no limit, by joining the image query to
     * place-image rows filtered on place = _id.
     */
    public int getNumberOfImages(PandaDbHelper helper) throws SQLException {
        PlaceImageDaoImpl placeImageDao = helper.getPlaceImageDao();
        ImageDaoImpl imageDao = helper.getImageDao();

        QueryBuilder<PlaceImage, Integer> placeImageQueryBldr = placeImageDao.queryBuilder();
        placeImageQueryBldr.where().eq("place", _id);

        QueryBuilder<Image, Integer> imageQueryBldr = imageDao.queryBuilder();
        return (int) imageQueryBldr.join(placeImageQueryBldr).countOf();
    }

    /**
     * Filters place-image rows on place = _id, orders them ascending and caps them at limit. It
     * then joins the image table to them, so the result holds Image rows rather than link rows.
     */
    protected List<Image> getImages(PandaDbHelper helper, int limit) throws
            SQLException {
        PlaceImageDaoImpl placeImageDao = helper.getPlaceImageDao();
        ImageDaoImpl imageDao = helper.getImageDao();

        QueryBuilder<PlaceImage, Integer> placeImageQueryBldr = placeImageDao.queryBuilder();
        placeImageQueryBldr.where().eq("place", _id);
        placeImageQueryBldr.orderBy("order", true /* ascending */);
        placeImageQueryBldr.limit((long) limit);

        QueryBuilder<Image, Integer> imageQueryBldr = imageDao.queryBuilder();
        return imageQueryBldr.join(placeImageQueryBldr).query();
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Always returns null in this class.
     */
    public Bitmap getMapMarkerBitmap() {
        return null;
    }

    @Override
    public String toString() {
        return String.format("Place: %s", name);
    }

    @Override
    public SharingUtility.ShareableContentMap getShareableContentMap() {
        // Only non-null values are added. A place without a share link shares just its name, and
        // one with neither gives an empty map.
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
        return SharingUtility.ShareableContentType.PLACE;
    }
    /**
     * Raw distance in meters from the comparator's location, set as a side effect of comparing. It
     * stays 0 until the place has been compared.
     */
    private float distanceToLastLocation;

    public float getDistanceToLastLocation() {
        return distanceToLastLocation;
    }

    public void setDistanceToLastLocation(float dist) {
        distanceToLastLocation = dist;
    }

    public static PlaceDistanceComparator getPlaceDistanceComparator(Location location) {
        return new PlaceDistanceComparator(location);
    }

    /**
     * Ranks places by distance from the given location, with paid places pushed back. With a null
     * location every pair compares equal, so a stable sort such as Collections.sort keeps the
     * input order.
     */
    public static class PlaceDistanceComparator implements Comparator<Place> {
        private Location mLocation;

        PlaceDistanceComparator(Location location) {
            mLocation = location;
        }

        @Override
        public int compare(Place lhs, Place rhs) {
            if (mLocation == null) {
                return 0;
            }
            // Location.distanceTo gives meters; the provider names passed here are only labels.
            Location loc1 = new Location("locPlace1");
            loc1.setLongitude(lhs.longitude);
            loc1.setLatitude(lhs.latitude);
            Location loc2 = new Location("locPlace2");
            loc2.setLongitude(rhs.longitude);
            loc2.setLatitude(rhs.latitude);

            // Raw distances are stored on the places before any penalty is added, so
            // getDistanceToLastLocation reports true meters.
            float lhsD = loc1.distanceTo(mLocation);
            lhs.setDistanceToLastLocation(lhsD);
            float rhsD = loc2.distanceTo(mLocation);
            rhs.setDistanceToLastLocation(rhsD);

            // paid places rank as if twice as far plus 300 meters
            if (!lhs.isFree()) {
                lhsD = 2 * lhsD + 300;
            }
            if (!rhs.isFree()) {
                rhsD = 2 * rhsD + 300;
            }

            // Example: a free place at 500 m against a paid one at 150 m compares 500 with
            // 2*150+300 = 600, so the free place sorts first.
            if (lhsD < rhsD) {
                return -1;
            }
            else if (lhsD > rhsD){
                return 1;
            }

            return 0;
        }
    }
}
