/*
 * Upserts answers by server id. It looks up the row whose id column matches, adopts that row's _id
 * and updates it, or inserts when none is found. The returned status records which happened and
 * how many rows changed.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTGameAnswerDao extends BaseDaoImpl<TTGameAnswer, Integer> {

    public TTGameAnswerDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TTGameAnswer.class);
    }

    public TTGameAnswerDao(ConnectionSource connectionSource, Class<TTGameAnswer> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateID(TTGameAnswer data) throws SQLException {
        CreateOrUpdateStatus orStatus = null;
        TTGameAnswer foundItem = null;
        PreparedQuery<TTGameAnswer> query = queryBuilder().where().eq(TTGameAnswer.COLUMN_ID, data.id).prepare();
        foundItem = queryForFirst(query);
        if (foundItem != null) {
            // update() finds the row by its generated _id, so the stored _id has to be carried
            // over before the call.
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
