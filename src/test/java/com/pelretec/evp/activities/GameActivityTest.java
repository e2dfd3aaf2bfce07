/*
 * Drives the quiz end to end in Robolectric. Each play starts GameActivity, follows the
 * GamePlayActivity intent it launches, taps one answer row per question and reads the title
 * GameActivity shows once the chain returns to it. A third test calls GameManager directly to
 * check the summed weights and that resetQuestions clears the result. Every test depends on
 * preloadContent having filled the database first, because the questions and cities come from it.
 */
package com.pelretec.evp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.AppTestBase;
import com.pelretec.panda.GameManager;
import com.pelretec.panda.model.PandaDbHelper;

import net.triptale.base.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class GameActivityTest extends AppTestBase {

    /**
     * Runs before each test so the questions and their weighted answers are in the database that
     * the activities and GameManager read.
     */
    @Before
    public void loadContent() throws Exception {
        preloadContent();
    }

    @Test
    public void answeringEveryQuestionShowsTheResultTheWeightsAddUpTo() throws Exception {
        // Answer 0 of both questions: the chosen weights sum highest for Vesterbro.
        assertEquals("Vesterbro", play(0, 0));
    }

    @Test
    public void otherAnswersGiveAnotherResult() throws Exception {
        // Answer 1 of both questions moves the highest sum to Christianshavn.
        assertEquals("Christianshavn", play(1, 1));
    }

    /**
     * The chosen answers' weights are summed: coffee (Vesterbro 1.0) and the food market
     * (Vesterbro 0.3, Christianshavn 0.7) give Vesterbro, though the last answer alone leans the other way.
     */
    @Test
    public void winningCityIsTheHighestSumOfTheChosenAnswersWeights() {
        GameManager game = GameManager.getInstance(RuntimeEnvironment.getApplication(),
                OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), PandaDbHelper.class));
        // With no answer chosen yet, no city has a sum and winningCity is null.
        assertNull(game.winningCity());
        game.setAnswerAtIndexWithAnswer(0, 0);
        game.setAnswerAtIndexWithAnswer(1, 1);
        assertEquals("Vesterbro", game.winningCity().headline);
        // After a reset the chosen answers are gone, so winningCity is null again, as at the
        // start.
        game.resetQuestions();
        assertNull(game.winningCity());
    }

    /** Opens the game as the home screen does and picks the given answer of each question. */
    private static String play(int... answers) {
        // setup runs create, start and resume, and during these GameActivity starts the first
        // question screen that is read next.
        ActivityController<GameActivity> result = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)).setup();
        Intent next = shadowOf(result.get()).getNextStartedActivity();
        for (int answer : answers) {
            // Each answer except the last must lead to another question screen, so the number of
            // arguments must equal the number of questions.
            assertEquals(GamePlayActivity.class.getName(), next.getComponent().getClassName());
            Activity question = Robolectric.buildActivity(GamePlayActivity.class, next).setup().get();
            // Drains work the question screen posted to its looper before a row is tapped; the
            // child index of questionsLayout is the answer index.
            shadowOf(question.getMainLooper()).idle();
            ((LinearLayout) question.findViewById(R.id.questionsLayout)).getChildAt(answer).performClick();
            next = shadowOf(question).getNextStartedActivity();
        }
        // The last answer returns to the game screen below (CLEAR_TOP), which shows the result.
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        // Pausing and resuming runs onResume again, and by then the result is in titleTextView.
        result.pause().resume();
        return ((TextView) result.get().findViewById(R.id.titleTextView)).getText().toString();
    }
}
