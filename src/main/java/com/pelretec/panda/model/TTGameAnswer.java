/*
 * Maps one quiz answer to the answers table, linked to its question by a foreign key and owning a
 * lazy collection of weights. weightsCollectionValue turns those weights into a map from result
 * type to weight.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "answers", daoClass = TTGameAnswerDao.class)
public class TTGameAnswer extends TTUniqueIdObject {

    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_IMAGE_URL = "image";
    public static final String COLUMN_QUESTION = "question";

    @SerializedName("text")
    @DatabaseField(columnName = COLUMN_TEXT)
    public String text;

    @SerializedName("image")
    @DatabaseField(columnName = COLUMN_IMAGE_URL)
    public String imageUrl;

    /**
     * Only the question's id is stored, and on read only that id is filled in.
     */
    @DatabaseField(columnName = COLUMN_QUESTION, foreign = true)
    public TTGameQuestion question;

    /**
     * ORMLite fills this lazy collection on read. foreignFieldName must match the answer field in
     * TTGameAnswerWeight.
     */
    @ForeignCollectionField(foreignFieldName = "answer", eager = false)
    public ForeignCollection<TTGameAnswerWeight> childAnswerWeights;

    @Override
    public String toString() {
        return String.format("GameAnswer: %s", text);
    }

    /**
     * Copying into a list iterates the lazy collection, which runs a query and needs an answer
     * read through its DAO. A repeated result type keeps the last weight, so weights (1, 0.5) and
     * (2, 1.0) give {1=0.5, 2=1.0}.
     */
    public Map<Integer, Float> weightsCollectionValue() {
        Map<Integer, Float> collection = new HashMap<Integer, Float>();
        List<TTGameAnswerWeight> weights = new ArrayList<TTGameAnswerWeight>(childAnswerWeights);
        for (int i = 0; i < weights.size(); i++) {
            TTGameAnswerWeight weight = weights.get(i);
            collection.put(weight.resultType, weight.weight);
        }
        return collection;
    }
}
