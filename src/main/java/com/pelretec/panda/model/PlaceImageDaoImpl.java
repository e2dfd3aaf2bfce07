package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Plain DAO for place images; it does not use dbHelper.
 */
public class PlaceImageDaoImpl extends BaseDaoImpl<PlaceImage, Integer> {

	public PandaDbHelper dbHelper;
	
	public PlaceImageDaoImpl(ConnectionSource connectionSource, Class<PlaceImage> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

}
