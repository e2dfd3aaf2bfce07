/*
 * DAO for icons whose upsert matches rows by their _id column.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class IconDaoImpl extends BaseDaoImpl<Icon, Integer> {


	public PandaDbHelper dbHelper;
	
	public IconDaoImpl(ConnectionSource connectionSource,
								Class<Icon> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public CreateOrUpdateStatus createOrUpdateID(Icon object) throws SQLException {

		Icon existing = null;

		// An _id of 0 skips the lookup, so such icons are always inserted. Otherwise a stored row
		// with the same _id turns the call into an update, and a missing one into an insert.
		if (object._id != 0) {
           existing = queryForFirst(queryBuilder().where().eq("_id", object._id).prepare());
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
