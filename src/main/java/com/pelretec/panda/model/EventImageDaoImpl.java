/*
 * Plain ORMLite DAO for event-image rows that adds only the dbHelper field to the inherited
 * create, query, update and delete operations.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EventImageDaoImpl extends BaseDaoImpl<EventImage, Integer> {


	public PandaDbHelper dbHelper;
	
	public EventImageDaoImpl(ConnectionSource connectionSource,
									Class<EventImage> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	

}
