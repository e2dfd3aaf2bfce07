/*
 * DAO for event-to-place links; its upsert treats an event and place pair as the key of a link.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EventPlaceLinkDaoImpl extends BaseDaoImpl<EventPlaceLink, Integer> {

	public PandaDbHelper dbHelper;

	public EventPlaceLinkDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, EventPlaceLink.class);
	}

	public EventPlaceLinkDaoImpl(ConnectionSource connectionSource, Class<EventPlaceLink> dataClass) throws SQLException {
     super(connectionSource, dataClass);
	}

	/**
	 * Finds the stored link with the same event and place and, on a match, copies its _id onto the
	 * object and updates it. If either reference is null the lookup is skipped and the link is
	 * always inserted as a new row.
	 */
	public CreateOrUpdateStatus createOrUpdateID(EventPlaceLink object) throws SQLException {

		EventPlaceLink existing = null;
        if ((object.place != null) && (object.event != null)) {
           existing = queryForFirst(queryBuilder().where().eq(EventPlaceLink.COLUMN_EVENTID, object.event).and().eq(EventPlaceLink.COLUMN_PLACEID, object.place).prepare());
        }

		if (existing != null) {
			object._id = existing._id;
			int numLinesChanged = update(object);

			return new CreateOrUpdateStatus(false, true, numLinesChanged);
		}
		else {
	    	   int numLinesChanged = create(object);

	    	   return new CreateOrUpdateStatus(true, false, numLinesChanged);
		}

	}
	
}
