/*
 * Extends ORMLite's base DAO for Place with queries that rely on the app's database helper. It
 * covers places in the current section, an upsert that matches by uuid and then by id, a raw
 * Android cursor over a prepared query, and lookup of a place's sole group. dbHelper is a public
 * field that neither constructor sets, so it must be assigned before queryForAllActive or
 * getOnlyPlaceGroup runs.
 */
package com.pelretec.panda.model;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class PlaceDaoImpl extends BaseDaoImpl<Place, Integer> {

    public PandaDbHelper dbHelper;

    public PlaceDaoImpl(ConnectionSource connectionSource, Class<Place> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Place.class);
    }

    /**
     * Returns the places that join to the section whose id is PandaDbHelper.sectionId; the active
     * column is not part of this filter.
     */
    public List<Place> queryForAllActive() throws SQLException {
        QueryBuilder<Place, Integer> queryBuilder = queryBuilder();

        QueryBuilder<TTSection, Integer> sectionsQueryBuilder = dbHelper.getSectionDao().queryBuilder();
        sectionsQueryBuilder.where().eq("id", PandaDbHelper.sectionId);
        queryBuilder.join(sectionsQueryBuilder);
        return queryBuilder.query();
    }

    /**
     * Matches an existing row by uuid first and, only if that finds nothing and id is positive, by
     * id. On a match the incoming place takes the stored _id and favorite flag and updates that
     * row; otherwise a new row is created. The status reports created or updated and the number of
     * changed rows.
     */
    public Dao.CreateOrUpdateStatus createOrUpdateUUID(Place place) throws SQLException {
        Place rPlace = null;
        if (place.uuid != null) {
            rPlace = queryForFirst(queryBuilder().where().eq("uuid", place.uuid).prepare());
        }
        if (rPlace == null && place.id > 0) {
            rPlace = queryForFirst(queryBuilder().where().eq("id", place.id).prepare());
        }

        Dao.CreateOrUpdateStatus status = null;
        if (rPlace != null) {
            place._id = rPlace._id;

            // keep the favorite flag already stored for this place
            place.isFavorite = rPlace.isFavorite;
            int n = update(place);
            status = new Dao.CreateOrUpdateStatus(false, true, n);
        } else {
            int n = create(place);
            status = new Dao.CreateOrUpdateStatus(true, false, n);
        }
        return status;
    }


    /**
     * Returns the Android cursor behind an ORMLite iterator over the query, or null if the query
     * throws.
     */
    public Cursor getCursorWithQuery(PreparedQuery<Place> placePreparedQuery) {
        Cursor cursor = null;
        CloseableIterator<Place> itr = null;
        try {
            itr = iterator(placePreparedQuery);
            AndroidDatabaseResults results = (AndroidDatabaseResults) itr.getRawResults();
            cursor = results.getRawCursor();
        } catch (SQLException e) {
        }
        return cursor;
    }

    /**
     * Returns the group only when exactly one link row ties this place to a group. With zero or
     * several links, or on a database error, it returns null.
     */
    public PlaceGroup getOnlyPlaceGroup(Place place) {
        try {
            // for place group
            QueryBuilder<PlaceGroup, Integer> placeGroupQueryBuilder =
                    dbHelper.getPlaceGroupDao().queryBuilder();
            // and then for placeGroup-place link
            QueryBuilder<PlaceGroupLink, Integer> placeGroupLinkQueryBuilder =
                    dbHelper.getPlaceGroupLinkDao().queryBuilder();
            placeGroupLinkQueryBuilder.where().eq("place", place);

            // place group and place link
            placeGroupQueryBuilder.join(placeGroupLinkQueryBuilder);
            List<PlaceGroupLink> resultLinks = placeGroupLinkQueryBuilder.query();
            if (resultLinks.size() == 1)
            {
                return placeGroupQueryBuilder.queryForFirst();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
