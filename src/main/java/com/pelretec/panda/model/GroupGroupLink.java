package com.pelretec.panda.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Join row nesting one place group under a parent group, with its position among the siblings.
 */
@DatabaseTable(daoClass = GroupGroupLinkDaoImpl.class, tableName = "groupgrouplinks")
public class GroupGroupLink extends TTUniqueIdObject {

    public static final String COLUMN_PARENT_GROUPID = "parentGroup";
    public static final String COLUMN_GROUPID = "group";
    public static final String COLUMN_ORDER = "order";

    // ORMLite joins a PlaceGroup query to this table on the first PlaceGroup field, so the
    // child comes first: PlaceGroupDaoImpl.getGroups joins on it to find a parent's sub-groups.
    @DatabaseField(columnName = COLUMN_GROUPID, foreign = true)
    public PlaceGroup group;

    @DatabaseField(columnName = COLUMN_PARENT_GROUPID, foreign = true)
    public PlaceGroup parentGroup;

    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;
}
