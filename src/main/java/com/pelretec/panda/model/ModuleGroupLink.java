/*
 * Join row tying a TTModule to a PlaceGroup in the modulegrouplinks table, with order giving the
 * group's position; ModuleGroupLinkDaoImpl treats the module and group pair as the row's identity.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = ModuleGroupLinkDaoImpl.class, tableName = "modulegrouplinks")
public class ModuleGroupLink extends TTUniqueIdObject {

    public static final String COLUMN_MODULEID = "module";
    public static final String COLUMN_GROUPID = "group";
    public static final String COLUMN_ORDER = "order";

    public ModuleGroupLink() {

    }

    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;

    @DatabaseField(columnName = COLUMN_MODULEID, foreign = true)
    public TTModule module;

    @DatabaseField(columnName = COLUMN_GROUPID, foreign = true)
    public PlaceGroup group;

}
