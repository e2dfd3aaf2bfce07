/*
 * Persists a named URL in the links table, attached to a TTModule and placed by order; name and
 * url are read from JSON under the same keys. LinkDaoImpl treats module plus order as the key of
 * an existing link.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = LinkDaoImpl.class, tableName = "links")
public class Link extends TTUniqueIdObject {

    public static final String COLUMN_MODULE = "module";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ORDER = "order";

    /**
     * Stored as the module's id only; LinkDaoImpl matches on this id together with order.
     */
    @DatabaseField(columnName = COLUMN_MODULE, foreign = true)
    public TTModule module;

    @SerializedName("name")
    @DatabaseField(columnName = COLUMN_NAME)
    public String name;

    @SerializedName("url")
    @DatabaseField(columnName = COLUMN_URL)
    public String url;

    @DatabaseField(columnName = COLUMN_ORDER)
    public int order;

    public Link() {

    }

}
