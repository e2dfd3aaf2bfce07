/*
 * Saves ModuleGroupLink rows with an upsert keyed on the module and group pair.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ModuleGroupLinkDaoImpl extends BaseDaoImpl<ModuleGroupLink, Integer> {


    public PandaDbHelper dbHelper;

    /**
     * Both references must be set for the lookup; if either is null, the link is always inserted.
     * Because order is not part of the match, saving the same pair with a new order updates the
     * existing row's order instead of adding a second link.
     */
    public CreateOrUpdateStatus createOrUpdateID(ModuleGroupLink data) throws SQLException {

        ModuleGroupLink existing = null;

        if (data.group != null && data.module != null) {

            existing = this.queryForFirst(this.queryBuilder()
                    .where().eq(ModuleGroupLink.COLUMN_MODULEID, data.module)
                    .and().eq(ModuleGroupLink.COLUMN_GROUPID, data.group).prepare());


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

    public ModuleGroupLinkDaoImpl(ConnectionSource connectionSource, Class<ModuleGroupLink> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ModuleGroupLinkDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ModuleGroupLink.class);
    }


}
