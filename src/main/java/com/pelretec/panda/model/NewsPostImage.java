/*
 * Join row placing one Image in a NewsPost at a given order, stored in newsPostImages;
 * getNewsPostImages relies on its compareTo to sort links ascending by order.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = NewsPostImageDaoImpl.class, tableName = "newsPostImages")
public class NewsPostImage extends BaseObject implements Comparable<NewsPostImage> {

    public static final String COLUMN_AUTOID = "_id";
    public static final String COLUMN_NEWSPOSTID = "newsPost";
    public static final String COLUMN_IMAGEID = "image";
    public static final String COLUMN_ORDER = "order";

    @DatabaseField(columnName = COLUMN_AUTOID, generatedId = true)
    public int _id;

    @DatabaseField(columnName = COLUMN_NEWSPOSTID, foreign = true)
    public NewsPost newsPost;

    @DatabaseField(columnName = COLUMN_IMAGEID, foreign = true)
    public Image image;

    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;


    public NewsPostImage() {

    }

    @Override
    public int compareTo(NewsPostImage another) {

        // Returns -1, 0 or 1 by comparing order values, without subtracting them. Equal orders
        // give 0, and since Collections.sort is stable, such links keep their original sequence.
        int outint = 0;

        if (this.order > another.order) {
            outint = 1;
        } else if (this.order < another.order) {
            outint = -1;
        }

        return outint;
    }

}
