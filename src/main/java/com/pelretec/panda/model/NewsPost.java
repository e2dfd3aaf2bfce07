/*
 * Persists a news post in the newsPosts table, filled from JSON where note maps to body and
 * publish_time maps to publishTime. Its images are reached through NewsPostImage link rows.
 * getNewsPostImages reads the lazy collection, while getImages and getDefaultImage query the Image
 * table through those links, using the DAOs from a PandaDbHelper. NewsPostDaoImpl finds an
 * existing row by uuid, then by id.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@DatabaseTable(daoClass = NewsPostDaoImpl.class, tableName = "newsPosts")
public class NewsPost extends TTUniqueIdObject {

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_INTRO = "intro";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_PUBLISH_TIME = "publishTime";
    public static final String COLUMN_SECTION = "section";

    @DatabaseField(columnName = COLUMN_SECTION, foreign = true)
    public TTSection section;


    @SerializedName("uuid")
    @DatabaseField(columnName = COLUMN_UUID)
    public String uuid;

    @SerializedName("name")
    @DatabaseField(columnName = COLUMN_NAME)
    public String name;

    @SerializedName("intro")
    @DatabaseField(columnName = COLUMN_INTRO)
    public String intro;

    @SerializedName("note")
    @DatabaseField(columnName = COLUMN_BODY)
    public String body;

    @SerializedName("publish_time")
    @DatabaseField(columnName = COLUMN_PUBLISH_TIME)
    public Date publishTime;

    /**
     * Lazy, so the link rows are fetched only when the collection is iterated; the field may be
     * null, which getNewsPostImages handles.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "newsPost")
    public ForeignCollection<NewsPostImage> newsPostImages;

    public NewsPost() {

    }

    /**
     * Copies the link rows into a new list, which is empty when the collection is null, and sorts
     * it ascending by order through NewsPostImage.compareTo; changing the list does not touch the
     * database.
     */
    public List<NewsPostImage> getNewsPostImages() {

        List<NewsPostImage> outlist;

        if (this.newsPostImages != null) {
            outlist = new ArrayList<NewsPostImage>(this.newsPostImages);
        } else {
            outlist = new ArrayList<NewsPostImage>();
        }

        Collections.sort(outlist);

        return outlist;
    }

    /**
     * Asks getImages for at most one image and returns it, or returns null when the post has no
     * linked image.
     */
    public Image getDefaultImage(PandaDbHelper helper) throws SQLException {

        List<Image> images = this.getImages(helper, 1);

        Image outimage = null;

        if (images != null && images.size() > 0) {
            outimage = images.get(0);
        }

        return outimage;

    }

    //returns all images associated with this news post
    public List<Image> getImages(PandaDbHelper helper) throws SQLException {
        return getImages(helper, 0);
    }

    //returns up to limit associated images in order; 0 means no limit
    protected List<Image> getImages(PandaDbHelper helper, int limit) throws SQLException {

        NewsPostImageDaoImpl npiDao = helper.getNewsPostImageDao();
        ImageDaoImpl iDao = helper.getImageDao();

        QueryBuilder<NewsPostImage, Integer> npiQb = npiDao.queryBuilder();
        npiQb.where().eq("newsPost", _id);
        npiQb.orderBy(NewsPostImage.COLUMN_ORDER, true);

        if (limit > 0) {
            npiQb.limit(Long.valueOf(limit));
        }

//image building
        QueryBuilder<Image, Integer> iQb = iDao.queryBuilder();

        // The join limits the Image query to images referenced by the selected NewsPostImage rows,
        // through NewsPostImage's image foreign field.
        iQb = iQb.join(npiQb);

        return iQb.query();
    }

}
