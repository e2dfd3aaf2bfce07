/*
 * Stores this module variant in its own instagramModules table, where ORMLite adds the inherited
 * TTModule columns plus a hashtag column.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "instagramModules", daoClass = TTInstagramModuleDao.class)
public class TTInstagramModule extends TTModule {

    @SerializedName("hashtag")
    @DatabaseField(columnName = COLUMN_HASHTAG)
    public String hashtag;

    public static final String COLUMN_HASHTAG = "hashtag";

    @Override
    public String toString() {
        return String.format("Module: %s", moduleType);
    }
}
