/*
 * DAO for image credits whose upsert matches rows on the module and id pair.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ImageCreditDaoImpl extends BaseDaoImpl<ImageCredit, Integer> {


	public PandaDbHelper dbHelper;

	public ImageCreditDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ImageCredit.class);
	}

	public ImageCreditDaoImpl(ConnectionSource connectionSource,
									 Class<ImageCredit> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * With a null module the lookup is skipped and the credit is always inserted. Otherwise the
	 * stored row with the same module and id lends its _id to the object, which is then updated;
	 * with no match the object is inserted.
	 */
	public CreateOrUpdateStatus createOrUpdateUUID(ImageCredit object) throws SQLException {
		
		ImageCredit existing = null;
        if (object.module != null) {
           existing = queryForFirst(queryBuilder().where().eq(ImageCredit.COLUMN_MODULE, object.module).and().eq("id", object.id).prepare());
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
