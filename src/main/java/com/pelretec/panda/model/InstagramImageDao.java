/*
 * Stores InstagramImage rows through ORMLite, adding an upsert keyed on the Instagram uid and a
 * way to expose a prepared query as a raw Android Cursor.
 */
package com.pelretec.panda.model;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class InstagramImageDao extends BaseDaoImpl<InstagramImage, Integer> {


    public InstagramImageDao(ConnectionSource connectionSource, Class<InstagramImage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PandaDbHelper dbHelper;

    /**
     * Finds an existing row by uid and copies its _id into data, so update rewrites that row; with
     * no match it inserts instead. The returned status flags which path ran and carries the row
     * count ORMLite reports.
     */
    public CreateOrUpdateStatus createOrUpdateUID(InstagramImage data) throws SQLException {

        InstagramImage existing = null;
        // eq takes no null, so data without a uid is looked up by nothing and always inserted.
        if (data.uid != null) {
            PreparedQuery<InstagramImage> pq = this.queryBuilder().where().eq("instagramUid", data.uid).prepare();
            existing = this.queryForFirst(pq);
        }

        CreateOrUpdateStatus result = null;

        if (existing != null) {
            data._id = existing._id;
            int updNum = this.update(data);
            result = new CreateOrUpdateStatus(false, true, updNum);
        } else {
            int updNum = this.create(data);
            result = new CreateOrUpdateStatus(true, false, updNum);
        }


        return result;

    }


    // the iterator stays open because the returned cursor is backed by it
    public Cursor getCursorWithQuery(PreparedQuery<InstagramImage> pq) {
        Cursor cursor = null;

        CloseableIterator<InstagramImage> iterator = null;

        try {

            iterator = iterator(pq);

            // The cast holds only on ORMLite's Android backend; if iterator throws SQLException,
            // the method returns null instead of a cursor.
            AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
            cursor = results.getRawCursor();
        } catch (SQLException e) {

        }

        return cursor;
    }

}
