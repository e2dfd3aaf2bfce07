/*
 * DAO for parent-to-child place-group links. Its upsert keys a link by the parent and child group
 * pair, and the returned status tells callers whether a row was inserted or updated.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class GroupGroupLinkDaoImpl extends BaseDaoImpl<GroupGroupLink, Integer> {

	public PandaDbHelper dbHelper;

	public GroupGroupLinkDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, GroupGroupLink.class);
	}

	public GroupGroupLinkDaoImpl(ConnectionSource connectionSource, Class<GroupGroupLink> dataClass) throws SQLException {
     super(connectionSource, dataClass);
	}

	/**
	 * Looks up the stored link for this parent and child. A null on either side skips the lookup,
	 * so a new row is always created. A match hands its _id to the object before update, so the
	 * existing row is overwritten instead of a second one being added.
	 */
	public CreateOrUpdateStatus createOrUpdateID(GroupGroupLink object) throws SQLException {

		GroupGroupLink existing = null;
        if ((object.group != null) && (object.parentGroup != null)) {
           existing = queryForFirst(queryBuilder().where().eq(GroupGroupLink.COLUMN_PARENT_GROUPID, object.parentGroup).and().eq(GroupGroupLink.COLUMN_GROUPID, object.group).prepare());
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
