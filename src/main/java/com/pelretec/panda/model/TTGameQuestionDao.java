/*
 * Upserts questions by server id. createOrUpdateID finds the row whose id column matches, copies
 * its generated _id so update() hits that row, or inserts when nothing matches, and reports the
 * outcome as a CreateOrUpdateStatus.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTGameQuestionDao extends BaseDaoImpl<TTGameQuestion, Integer> {

    public TTGameQuestionDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TTGameQuestion.class);
    }

    public TTGameQuestionDao(ConnectionSource connectionSource, Class<TTGameQuestion> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateID(TTGameQuestion data) throws SQLException {
        CreateOrUpdateStatus orStatus = null;
        TTGameQuestion foundItem = null;
        PreparedQuery<TTGameQuestion> query = queryBuilder().where().eq(TTGameQuestion.COLUMN_ID, data.id).prepare();
        // A missing row yields null and takes the insert branch. If several rows share the id,
        // only the first is used.
        foundItem = queryForFirst(query);
        if (foundItem != null) {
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
