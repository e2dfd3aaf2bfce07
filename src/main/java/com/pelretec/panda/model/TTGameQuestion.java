/*
 * Maps a quiz question to the questions table. Its answers are reached through a lazy foreign
 * collection built from the question foreign key in TTGameAnswer.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "questions", daoClass = TTGameQuestionDao.class)
public class TTGameQuestion extends TTUniqueIdObject {

    public static final String COLUMN_QUESTION_TEXT = "text";

    @SerializedName("text")
    @DatabaseField(columnName = COLUMN_QUESTION_TEXT)
    public String questionText;

    /**
     * This collection is not a column, and iterating it queries the answers table.
     */
    @ForeignCollectionField(foreignFieldName = "question", eager = false)
    public ForeignCollection<TTGameAnswer> childAnswers;

    @Override
    public String toString() {
        return String.format("GameQuestion: %s", questionText);
    }
}
