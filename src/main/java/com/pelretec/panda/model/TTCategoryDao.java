/*
 * Upserts categories keyed on the server id. createOrUpdateID finds the row whose id column equals
 * the incoming id, reuses its generated _id and updates it, or inserts when none matches. It
 * returns an ORMLite CreateOrUpdateStatus with the created and updated flags and the changed-row
 * count.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTCategoryDao extends BaseDaoImpl<TTCategory, Integer> {

    public PandaDbHelper dbHelper;

    public TTCategoryDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TTCategory.class);
    }

    public TTCategoryDao(ConnectionSource connectionSource, Class<TTCategory> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateID(TTCategory data) throws SQLException {
        CreateOrUpdateStatus orStatus = null;
        TTCategory foundItem = null;
        PreparedQuery<TTCategory> query = queryBuilder().where().eq(TTCategory.COLUMN_ID, data.id).prepare();
        // queryForFirst returns null when nothing matches. If several rows share the id, only the
        // first is updated.
        foundItem = queryForFirst(query);
        if(foundItem != null) {
            data._id = foundItem._id;
            int result = update(data);
            orStatus = new CreateOrUpdateStatus(false, true, result);
        } else {
            int result = create(data);
            orStatus = new CreateOrUpdateStatus(true, false, result);
        }
        return orStatus;
    }
    
}
