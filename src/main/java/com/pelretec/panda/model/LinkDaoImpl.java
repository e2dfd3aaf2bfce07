/*
 * Saves Link rows with an upsert that identifies a link by its module and its order position.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class LinkDaoImpl extends BaseDaoImpl<Link, Integer> {


    public LinkDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Link.class);
    }

    public LinkDaoImpl(ConnectionSource connectionSource, Class<Link> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PandaDbHelper dbHelper;

    /**
     * A link with no module is never looked up and is always inserted. Example: if module 5
     * already has a link at order 2 with _id 9, saving another link for module 5 at order 2 copies
     * 9 into _id and updates that row, returning status (false, true, count).
     */
    public CreateOrUpdateStatus createOrUpdateUUID(Link data) throws SQLException {

        Link existing = null;

        if (data.module != null) {

            existing = this.queryForFirst(this.queryBuilder()
                    .where().eq(Link.COLUMN_MODULE, data.module).and().eq(Link.COLUMN_ORDER, data.order).prepare());


        }

        CreateOrUpdateStatus result = null;

        if (existing != null) {
            data._id = existing._id;
            int updNum = this.update(data);
            result = new CreateOrUpdateStatus(false, true, updNum);
        } else {
            int updNum = this.create(data);
            result = new CreateOrUpdateStatus(true, false, updNum);
        }


        return result;


    }


}
