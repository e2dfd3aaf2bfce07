/*
 * Maps one weight that an answer gives toward a result type onto the weights table, linked to its
 * answer by a foreign key. TTGameAnswer.weightsCollectionValue reads these rows as
 * resultType-to-weight pairs.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "weights", daoClass = TTGameAnswerWeightDao.class)
public class TTGameAnswerWeight extends BaseObject {

    public static final String COLUMN_RESULT_TYPE = "result";
    public static final String COLUMN_WEIGHT = "weight";
    public static final String COLUMN_ANSWER = "answer";

    @SerializedName("weight")
    @DatabaseField(columnName = COLUMN_WEIGHT)
    public Float weight;

    @SerializedName("result")
    @DatabaseField(columnName = COLUMN_RESULT_TYPE)
    public Integer resultType;

    /**
     * TTGameAnswer's foreign collection refers to this field by its name, answer.
     */
    @DatabaseField(columnName = COLUMN_ANSWER, foreign = true)
    public TTGameAnswer answer;


    @Override
    public String toString() {
        return String.format("GameAnswerWeight: %d", resultType);
    }
}
