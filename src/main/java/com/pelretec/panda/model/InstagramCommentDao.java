/*
 * DAO for Instagram comments whose upsert matches rows by the instagramUid column.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class InstagramCommentDao extends BaseDaoImpl<InstagramComment, Integer> {

	public PandaDbHelper dbHelper;

	public InstagramCommentDao(ConnectionSource connectionSource, Class<InstagramComment> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public CreateOrUpdateStatus createOrUpdateUID(InstagramComment object) throws SQLException {

		// The object's uid is the only key, with no fallback to id; a match lends its _id to the
		// object for update, and no match inserts a new row.
		InstagramComment existing = queryForFirst(queryBuilder().where().eq("instagramUid", object.uid).prepare());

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
