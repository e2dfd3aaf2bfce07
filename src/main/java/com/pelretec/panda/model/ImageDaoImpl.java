/*
 * DAO for images whose upsert matches rows by uuid, or by id when no uuid is given.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ImageDaoImpl extends BaseDaoImpl<Image, Integer> {


	public PandaDbHelper dbHelper;
	
	public ImageDaoImpl(ConnectionSource connectionSource,
								Class<Image> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public CreateOrUpdateStatus createOrUpdateUUID(Image object) throws SQLException {
		
		Image existing = null;
        if (object.uuid != null) {
           existing = queryForFirst(queryBuilder().where().eq(Image.COLUMN_UUID, object.uuid).prepare());
        }
		
		// Falls back to id only when uuid is null, so an image whose uuid is set but not yet
		// stored is inserted even if its id already exists; EventGroupDaoImpl falls back in both
		// cases.
		if (existing == null && object.uuid == null) {
			   existing = queryForFirst(queryBuilder().where().eq("id", object.id).prepare());
		}
			
		if (existing != null) {
			object._id = existing._id;
			// Keeps the stored preloaded flag because a new object defaults to false, so without
			// this line an update would switch a bundled asset image over to its remote url.
			object._isPreloadedContent = existing._isPreloadedContent;

			int numLinesChanged = update(object);

			return new CreateOrUpdateStatus(false, true, numLinesChanged);
		}
		else {
	    	   int numLinesChanged = create(object);

	    	   return new CreateOrUpdateStatus(true, false, numLinesChanged);
		}

	}

	
}
