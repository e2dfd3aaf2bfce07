/*
 * Upserts modules keyed on moduleId plus section rather than on the server id. createOrUpdateID
 * finds a row matching both, copies its generated _id and updates it, or inserts when none
 * matches. It returns a CreateOrUpdateStatus with the created and updated flags and the row count.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTModuleDao extends BaseDaoImpl<TTModule, Integer> {

    public PandaDbHelper dbHelper;

    public TTModuleDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TTModule.class);
    }

    public TTModuleDao(ConnectionSource connectionSource, Class<TTModule> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateID(TTModule data) throws SQLException {
        CreateOrUpdateStatus orStatus = null;
        TTModule foundItem = null;
        PreparedQuery<TTModule> query = queryBuilder().where().eq(TTModule.COLUMN_MODULE_ID, data.moduleId).and().eq(TTModule.COLUMN_SECTION, data.section).prepare();
        // Returns null when no row has this module in this section. If duplicates exist, only the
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
