/*
 * Adds to ORMLite's base DAO an upsert for event dates that treats the pair of event and start
 * time as the identity of a row.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EventDateDaoImpl extends BaseDaoImpl<EventDate, Integer> {

    public PandaDbHelper dbHelper;
    public EventDateDaoImpl(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, EventDate.class);
    }

    public EventDateDaoImpl(ConnectionSource connectionSource,
                            Class<EventDate> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Without an event or a start time no lookup is done and a new row is always created;
     * otherwise a row with the same event and start time gets this data's values under its
     * existing _id, and the status reports created or updated with the affected row count.
     */
    public Dao.CreateOrUpdateStatus createOrUpdateUUID(final EventDate data) throws SQLException {
        EventDate dataExist = null;
        if (data.event != null && data.startTime != null) {
            dataExist = queryForFirst(queryBuilder().where().eq(EventDate.COLUMN_EVENTID, data.event).and().eq(EventDate.COLUMN_START_TIME, data.startTime).prepare());

        }
        int result;
        CreateOrUpdateStatus createOrUpdateStatus;
        if (dataExist != null) {
            data._id = dataExist._id;
            result = update(data);
            createOrUpdateStatus = new CreateOrUpdateStatus(false, true, result);
        } else {
            result = create(data);
            createOrUpdateStatus = new CreateOrUpdateStatus(true, false, result);
        }
        return createOrUpdateStatus;
    }

}
