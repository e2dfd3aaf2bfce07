/*
 * DAO for event-to-group links; its one extra method upserts a link, treating the event and group
 * pair as the key.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EventGroupLinkDaoImpl extends BaseDaoImpl<EventGroupLink, Integer> {

	public PandaDbHelper dbHelper;

	public EventGroupLinkDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, EventGroupLink.class);
	}

	public EventGroupLinkDaoImpl(ConnectionSource connectionSource, Class<EventGroupLink> dataClass) throws SQLException {
     super(connectionSource, dataClass);
	}

	/**
	 * Finds the stored link with the same event and group; on a match the object takes its _id and
	 * is updated. If either reference is null the lookup is skipped and each such call inserts a
	 * new row.
	 */
	public CreateOrUpdateStatus createOrUpdateID(EventGroupLink object) throws SQLException {

		EventGroupLink existing = null;
        if ((object.group != null) && (object.event != null)) {
           existing = queryForFirst(queryBuilder().where().eq(EventGroupLink.COLUMN_EVENTID, object.event).and().eq(EventGroupLink.COLUMN_GROUPID, object.group).prepare());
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
