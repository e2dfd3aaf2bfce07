/*
 * Stores Screen rows through ORMLite and upserts them by a natural key, where a row with the same
 * module and order counts as the same screen. createOrUpdateUUID finds that row, copies its
 * generated _id onto the incoming object and updates it, or inserts a new row. The returned status
 * tells which branch ran and how many rows changed.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ScreenDaoImpl extends BaseDaoImpl<Screen, Integer> {

    public PandaDbHelper dbHelper;

    public ScreenDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Screen.class);
    }

    public ScreenDaoImpl(ConnectionSource connectionSource, Class<Screen> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateUUID(Screen data) throws SQLException {
        CreateOrUpdateStatus orStatus = null;
        Screen foundItem = null;
        // A null module skips the lookup, so such screens are always inserted as new rows.
        if(data.module != null) {
            PreparedQuery<Screen> query = queryBuilder().where().eq("module", data.module).and().eq("order", data.order).prepare();
            foundItem = queryForFirst(query);
        }
        if(foundItem != null) {
            // update() finds its row by the generated _id, so the found _id must be copied first
            // or the existing row would not be the one updated.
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
