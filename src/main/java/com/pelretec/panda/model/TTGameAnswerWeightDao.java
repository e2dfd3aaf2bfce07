/*
 * Holds the DAO for answer weights. Unlike the other model DAOs, its upsert hands off to ORMLite's
 * createOrUpdate, which matches on the entity's ORMLite id field rather than on a server column.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TTGameAnswerWeightDao extends BaseDaoImpl<TTGameAnswerWeight, Integer> {

    public TTGameAnswerWeightDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TTGameAnswerWeight.class);
    }

    public TTGameAnswerWeightDao(ConnectionSource connectionSource, Class<TTGameAnswerWeight> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CreateOrUpdateStatus createOrUpdateID(TTGameAnswerWeight data) throws SQLException {
        return this.createOrUpdate(data);
    }

}
