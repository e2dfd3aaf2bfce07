/*
 * Holds one quiz session in a shared instance. Questions are read from the database on every call,
 * ordered by auto id, and answers are kept in memory as question index to answer index.
 * winningCity sums the weights of the chosen answers for each result type id and loads the type
 * with the largest sum. Each getInstance call replaces the database helper that the other methods
 * query. resetQuestions clears the answers only.
 */
package com.pelretec.panda;

import android.content.Context;

import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTGameAnswer;
import com.pelretec.panda.model.TTGameQuestion;
import com.pelretec.panda.model.TTGameResultType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the quiz: the stored questions in their order, the answer chosen for each, and the result
 * type that the chosen answers' weights add up to.
 */
public class GameManager {

    private static GameManager sharedInstance;

    /**
     * questions() and winningCity query through the helper given by the latest getInstance call.
     */
    private PandaDbHelper mDbHelper;

    /**
     * The index of the chosen answer (in the question's childAnswers) by question index.
     */
    private final Map<Integer, Integer> mAnswers = new HashMap<Integer, Integer>();

    public static GameManager getInstance(Context context, PandaDbHelper dbHelper) {
        if (sharedInstance == null) {
            sharedInstance = new GameManager();
        }
        sharedInstance.mDbHelper = dbHelper;
        return sharedInstance;
    }

    public void resetQuestions() {
        mAnswers.clear();
    }

    public TTGameQuestion questionAtIndex(int index) {
        List<TTGameQuestion> questions = questions();
        // An index at or past the count gives null, e.g. index 5 when there are 5 questions.
        return index < questions.size() ? questions.get(index) : null;
    }

    public void setAnswerAtIndexWithAnswer(int questionIndex, int answerIndex) {
        // Choosing again for the same question replaces the earlier answer.
        mAnswers.put(questionIndex, answerIndex);
    }

    public int totalQuestions() {
        return questions().size();
    }

    /**
     * The result type with the highest sum of the chosen answers' weights; null before any answer.
     */
    public TTGameResultType winningCity() {
        List<TTGameQuestion> questions = questions();
        Map<Integer, Float> sums = new HashMap<Integer, Float>();
        for (Map.Entry<Integer, Integer> chosen : mAnswers.entrySet()) {
            // childAnswers is copied into a list so that the stored answer index picks by its
            // iteration order.
            TTGameAnswer answer = new ArrayList<TTGameAnswer>(questions.get(chosen.getKey()).childAnswers).get(chosen.getValue());
            for (Map.Entry<Integer, Float> weight : answer.weightsCollectionValue().entrySet()) {
                Float sum = sums.get(weight.getKey());
                // Answers weighing {1: 0.5, 2: 1.0} and {1: 0.75} sum to {1: 1.25, 2: 1.0}, so
                // type 1 wins.
                sums.put(weight.getKey(), (sum == null ? 0 : sum) + weight.getValue());
            }
        }
        Integer winner = null;
        for (Map.Entry<Integer, Float> sum : sums.entrySet()) {
            // Only a strictly greater sum takes over, so on a tie the entry met first in HashMap
            // iteration stays.
            if (winner == null || sum.getValue() > sums.get(winner)) {
                winner = sum.getKey();
            }
        }
        if (winner == null) {
            return null;
        }
        try {
            // Loads the first result type whose COLUMN_ID equals the winning key.
            return mDbHelper.getGameResultTypeDao().queryBuilder().where().eq(TTGameResultType.COLUMN_ID, winner).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private List<TTGameQuestion> questions() {
        try {
            // On an SQLException the list is empty, so totalQuestions gives 0 and questionAtIndex
            // gives null.
            return mDbHelper.getGameQuestionDao().queryBuilder().orderBy(TTGameQuestion.COLUMN_AUTOID, true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<TTGameQuestion>();
        }
    }
}
