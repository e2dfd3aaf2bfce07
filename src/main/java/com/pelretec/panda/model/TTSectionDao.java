/*
 * Upserts sections by server id and looks up the section whose id equals the static
 * PandaDbHelper.sectionId. createOrUpdateID reuses the stored _id to update, or inserts.
 * currentSection relies on that shared static value being set first.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTSectionDao extends BaseDaoImpl<TTSection, Integer> {

    public PandaDbHelper dbHelper;

    public TTSectionDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TTSection.class);
    }

    public TTSectionDao(ConnectionSource connectionSource, Class<TTSection> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateID(TTSection data) throws SQLException {
        CreateOrUpdateStatus orStatus = null;
        TTSection foundItem = null;
        PreparedQuery<TTSection> query = queryBuilder().where().eq(TTSection.COLUMN_ID, data.id).prepare();
        foundItem = queryForFirst(query);
        if(foundItem != null) {
            // update() locates the row by the generated _id, so this copy is what makes the update
            // hit the stored section.
            data._id = foundItem._id;
            int result = update(data);
            orStatus = new CreateOrUpdateStatus(false, true, result);
        } else {
            int result = create(data);
            orStatus = new CreateOrUpdateStatus(true, false, result);
        }
        return orStatus;
    }

    /**
     * Returns null when no stored section has the id held in PandaDbHelper.sectionId.
     */
    public TTSection currentSection() throws SQLException {
        PreparedQuery<TTSection> query = queryBuilder().where().eq(TTSection.COLUMN_ID, PandaDbHelper.sectionId).prepare();
        return queryForFirst(query);
    }
}
