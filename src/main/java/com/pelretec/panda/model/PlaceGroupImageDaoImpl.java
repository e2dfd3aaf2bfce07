package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Plain DAO for group images; it does not use dbHelper.
 */
public class PlaceGroupImageDaoImpl extends BaseDaoImpl<PlaceGroupImage, Integer> {

	public PandaDbHelper dbHelper;

	public PlaceGroupImageDaoImpl(ConnectionSource connectionSource, Class<PlaceGroupImage> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

}
