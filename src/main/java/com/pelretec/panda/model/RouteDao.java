/*
 * Saves routes, matching an incoming route to a stored one by uuid or, failing that, by _id.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO for routes; it does not use dbHelper.
 */
public class RouteDao extends BaseDaoImpl<Route, Integer> {
	
	public PandaDbHelper dbHelper;

	public RouteDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Route.class);
	}	
	
	public RouteDao(ConnectionSource connectionSource, Class<Route> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * Looks up by uuid, then by _id when uuid is null or unknown; a match copies the stored _id so
	 * update rewrites that row, otherwise create inserts a new one. A route with no uuid and an
	 * _id of 0 is created unless some row has _id 0.
	 */
	public CreateOrUpdateStatus createOrUpdateUUID(Route route) throws SQLException {
		Route existingRoute = null;
		
		if (route.uuid != null) {
			existingRoute = queryForFirst(queryBuilder().where().eq("uuid", route.uuid).prepare());
		}
		
		if (existingRoute == null) {
			existingRoute = queryForFirst(queryBuilder().where().eq("_id", route._id).prepare());
		}
		
		CreateOrUpdateStatus result;
		
		if (existingRoute != null) {
			route._id = existingRoute._id;
		    int objectsChanged = update(route);
		    result = new CreateOrUpdateStatus(false, true, objectsChanged);
		} else {
		    int objectsChanged = create(route);
			result = new CreateOrUpdateStatus(true, false, objectsChanged);
		}
		
		return result;
	}

}
