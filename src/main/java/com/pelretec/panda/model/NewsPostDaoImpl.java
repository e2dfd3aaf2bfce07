/*
 * Stores NewsPost rows. It offers an upsert that matches by uuid and then by id, a delete that
 * removes the post's image links first, and a helper that exposes a prepared query as a raw
 * Android Cursor. delete relies on the public dbHelper field being set before it is called.
 */
package com.pelretec.panda.model;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class NewsPostDaoImpl extends BaseDaoImpl<NewsPost, Integer> {

    public NewsPostDaoImpl(ConnectionSource connectionSource, Class<NewsPost> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public NewsPostDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, NewsPost.class);
    }


    public PandaDbHelper dbHelper;

    /**
     * When a match is found, its _id is copied into data, so ORMLite's createOrUpdate, which
     * decides by id, updates that row; with no match it inserts. A null uuid skips the first
     * lookup.
     */
    public CreateOrUpdateStatus createOrUpdateUUID(NewsPost data) throws SQLException {

        NewsPost existing = null;


        if (data.uuid != null) {

            existing = this.queryForFirst(this.queryBuilder()
                    .where().eq(NewsPost.COLUMN_UUID, data.uuid).prepare());


        }

        //no match on uuid, fall back to matching on id

        if (existing == null) {
            existing = this.queryForFirst(this.queryBuilder()
                    .where().eq("id", data.id).prepare());
        }

        if (existing != null) {
            data._id = existing._id;
        }


        return this.createOrUpdate(data);


    }

    @Override
    public int delete(NewsPost data) throws SQLException {

        // Each link row is deleted through NewsPostImageDaoImpl.delete, which also deletes the
        // linked Image, so removing a post removes its images as well. The links go first, before
        // the post row they point to.
        NewsPostImageDaoImpl npiDao = dbHelper.getNewsPostImageDao();

        QueryBuilder<NewsPostImage, Integer> qb = npiDao.queryBuilder();
        Where<NewsPostImage, Integer> where = qb.where();

        where.eq("newsPost", data._id);
        PreparedQuery<NewsPostImage> query = qb.prepare();

        List<NewsPostImage> relatedItems = npiDao.query(query);

        for (NewsPostImage npi : relatedItems) {
            npiDao.delete(npi);
        }


        return super.delete(data);
    }


    // the iterator stays open because the returned cursor is backed by it
    public Cursor getCursorWithQuery(PreparedQuery<NewsPost> pq) {
        Cursor cursor = null;

        CloseableIterator<NewsPost> iterator = null;

        try {

            iterator = iterator(pq);

            // This works only on ORMLite's Android backend; a SQLException leaves the result null.
            AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
            cursor = results.getRawCursor();
        } catch (SQLException e) {

        }

        return cursor;
    }

}
