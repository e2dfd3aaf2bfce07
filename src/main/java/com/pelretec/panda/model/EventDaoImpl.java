/*
 * Provides event queries on top of ORMLite's base DAO: an upsert that matches incoming events to
 * stored rows, and queries that follow the event-place link table and the event dates. The public
 * dbHelper field must be set before the query methods run, since they fetch the other DAOs from
 * it. SQL errors in those queries are printed and swallowed rather than thrown.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EventDaoImpl extends BaseDaoImpl<Event, Integer> {

    public PandaDbHelper dbHelper;
    public EventDaoImpl(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, Event.class);
    }
    public EventDaoImpl(ConnectionSource connectionSource,
                               Class<Event> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Looks for an existing row by uuid first and, if none matches, by the id column when id is
     * positive; a match is updated in place and anything else is inserted. Example: an incoming
     * event with a stored uuid but isFavorite false updates that row and keeps the stored true
     * flag.
     */
    public Dao.CreateOrUpdateStatus createOrUpdateUUID(final Event data) throws SQLException {
        Event dataExist = null;
        if (data.uuid != null) {
            dataExist = queryForFirst(queryBuilder().where().eq(Event.COLUMN_UUID, data.uuid).prepare());

        }
        if (dataExist == null) {
            if (data.id > 0) {
                dataExist = queryForFirst(queryBuilder().where().eq("id", data.id).prepare());

            }
        }
        int result;
        CreateOrUpdateStatus createOrUpdateStatus;
        if (dataExist != null) {
            // Copying the stored _id makes update() target the existing row instead of a new one.
            data._id = dataExist._id;
            // keep the favorite flag already stored for this event
            data.isFavorite = dataExist.isFavorite;
            result = update(data);
            createOrUpdateStatus = new CreateOrUpdateStatus(false, true, result);
        } else {
            result = create(data);
            createOrUpdateStatus = new CreateOrUpdateStatus(true, false, result);
        }
        return createOrUpdateStatus;
    }

    /**
     * Joins places onto link rows whose event is the given one; returns null, not an empty list,
     * if the query fails.
     */
    public List<Place> getEventPlaces(final Event event) {
        List<Place> list = null;
        try {

            final QueryBuilder<Place, Integer> queryBuilder = dbHelper.getPlaceDao().queryBuilder();
            final QueryBuilder<EventPlaceLink, Integer> joinQueryBuilder = dbHelper.getEventPlaceLinkDao().queryBuilder();
            final Where<EventPlaceLink, Integer> eventWhere = joinQueryBuilder.where();
            eventWhere.eq("event", event);

            queryBuilder.join(joinQueryBuilder);
            list = queryBuilder.query();

        } catch(SQLException sqlException) {
            sqlException.printStackTrace();
        }
        return list;
    }

    /**
     * Restricts events both to the section whose id is in PandaDbHelper.sectionId and to link rows
     * for the given place; on failure the empty list created here is returned.
     */
    public List<Event> getEventsForPlace(final Place place) {
        List<Event> list = new ArrayList<>();
        try {
            final QueryBuilder<Event, Integer> queryBuilder = dbHelper.getEventDao().queryBuilder();
            final QueryBuilder<TTSection, Integer> joinQueryBuilderSection = dbHelper.getSectionDao().queryBuilder();
            final Where<TTSection, Integer> sectionWhere = joinQueryBuilderSection.where();
            sectionWhere.eq("id", PandaDbHelper.sectionId);
            queryBuilder.join(joinQueryBuilderSection);
            final QueryBuilder<EventPlaceLink, Integer> joinQueryBuilder = dbHelper.getEventPlaceLinkDao().queryBuilder();
            final Where<EventPlaceLink, Integer> placeWhere = joinQueryBuilder.where();
            placeWhere.eq("place", place);

            queryBuilder.join(joinQueryBuilder);

            list = queryBuilder.query();

        } catch(SQLException sqlException) {
            sqlException.printStackTrace();
        }
        return list;
    }

    /**
     * Dates come back ordered by start time, earliest first, or null on a SQL error.
     */
    public List<EventDate> getDatesForEvent(final Event event) {
        List<EventDate> list = null;
        try {
            final QueryBuilder<EventDate, Integer> queryBuilder = dbHelper.getEventDateDao().queryBuilder();
            final Where<EventDate, Integer> eventWhere = queryBuilder.where();
            eventWhere.eq(EventDate.COLUMN_EVENTID, event);
            queryBuilder.orderBy(EventDate.COLUMN_START_TIME, true);

            list = queryBuilder.query();

        } catch(SQLException sqlException) {
            sqlException.printStackTrace();
        }
        return list;
    }

}
