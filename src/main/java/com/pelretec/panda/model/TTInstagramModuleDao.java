/*
 * Upserts Instagram modules keyed on the module id within a section, not on the server id.
 * createOrUpdateID matches a row with both the same module column and the same section foreign
 * key, reuses its _id and updates it, or inserts. The returned status says which happened.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTInstagramModuleDao extends BaseDaoImpl<TTInstagramModule, Integer> {

    public PandaDbHelper dbHelper;

    public TTInstagramModuleDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TTInstagramModule.class);
    }

    public TTInstagramModuleDao(ConnectionSource connectionSource, Class<TTInstagramModule> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateID(TTInstagramModule data) throws SQLException {
        CreateOrUpdateStatus orStatus = null;
        TTInstagramModule foundItem = null;
        // The section is compared by its stored id, so the same module id under another section
        // counts as a different row.
        PreparedQuery<TTInstagramModule> query = queryBuilder().where().eq(TTModule.COLUMN_MODULE_ID, data.moduleId).and().eq(TTModule.COLUMN_SECTION, data.section).prepare();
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
