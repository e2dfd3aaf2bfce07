/*
 * Upserts result types by server id. It looks up the row whose id column matches, adopts its
 * generated _id and updates it, or inserts a new row. The returned status says which branch ran
 * and how many rows changed.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTGameResultTypeDao extends BaseDaoImpl<TTGameResultType, Integer> {

    public TTGameResultTypeDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TTGameResultType.class);
    }

    public TTGameResultTypeDao(ConnectionSource connectionSource, Class<TTGameResultType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateID(TTGameResultType data) throws SQLException {
        CreateOrUpdateStatus orStatus = null;
        TTGameResultType foundItem = null;
        PreparedQuery<TTGameResultType> query = queryBuilder().where().eq(TTGameResultType.COLUMN_ID, data.id).prepare();
        foundItem = queryForFirst(query);
        if (foundItem != null) {
            // Without the copied _id, update() would not target the existing row.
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
