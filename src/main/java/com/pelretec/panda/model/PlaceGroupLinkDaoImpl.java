/*
 * Stores place-to-group links, updating the row for a known place and group pair instead of adding
 * a duplicate.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PlaceGroupLinkDaoImpl extends BaseDaoImpl<PlaceGroupLink, Integer> {
	
	public PandaDbHelper dbHelper;

	public PlaceGroupLinkDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, PlaceGroupLink.class);		
	}

	public PlaceGroupLinkDaoImpl(ConnectionSource connectionSource, Class<PlaceGroupLink> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * The pair is the key: when both place and group are set and a row with the same two foreign
	 * ids exists, its _id is copied over and that row is updated. If either is null no lookup runs
	 * and a new row is always created.
	 */
	public CreateOrUpdateStatus createOrUpdateID(PlaceGroupLink placegrouplink) throws SQLException {
		PlaceGroupLink existingLink = null;
		
		if ((placegrouplink.group != null) && (placegrouplink.place != null)) {
			existingLink = queryForFirst(queryBuilder().where().eq("place", placegrouplink.place).and().eq("group", placegrouplink.group).prepare());
		}
		
		CreateOrUpdateStatus result;
		
		if (existingLink != null) {
			placegrouplink._id = existingLink._id;
		    int objectsChanged = update(placegrouplink);
		    result = new CreateOrUpdateStatus(false, true, objectsChanged);
		} else {
		    int objectsChanged = create(placegrouplink);
			result = new CreateOrUpdateStatus(true, false, objectsChanged);
		}
		
		return result;
	}

}
