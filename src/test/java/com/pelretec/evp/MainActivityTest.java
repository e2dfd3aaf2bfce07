/*
 * Robolectric test of the app's first start: it launches whatever activity the manifest names as
 * launcher, waits for the welcome page it starts, dismisses that page, hands the result back to
 * the launcher activity, and then checks which screen and model come next.
 */
package com.pelretec.evp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.pelretec.AppTestBase;
import com.pelretec.evp.activities.HomeScreenActivity;
import com.pelretec.evp.activities.LinksPageActivity;
import com.pelretec.panda.HomeScreenModel;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherShowsWelcomeThenTheHomeScreenOfConfigJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the launch intent rather than named here, so the test follows
        // whichever activity the manifest marks as launcher.
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowActivity shadowMain = shadowOf(main);

        // The preloading runs on its own thread; then the welcome screen opens, as no consent is given yet.
        ShadowActivity.IntentForResult[] welcome = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next started-for-result intent; the wait ends on the first poll that
        // finds one.
        idleUntil(() -> (welcome[0] = shadowMain.getNextStartedActivityForResult()) != null);
        assertEquals(LinksPageActivity.class.getName(), welcome[0].intent.getComponent().getClassName());

        // Its dismiss link closes it with the welcomeOpened result.
        ActivityController<LinksPageActivity> welcomeController =
                Robolectric.buildActivity(LinksPageActivity.class, welcome[0].intent).setup();
        LinksPageActivity welcomeActivity = welcomeController.get();
        ListView links = (ListView) welcomeActivity.findViewById(R.id.about_list_view);
        // Position 1 of the list is the dismiss link; getChildAt(1) only works because setup() has
        // already laid out the list's rows.
        links.performItemClick(links.getChildAt(1), 1, links.getItemIdAtPosition(1));
        assertEquals(Activity.RESULT_OK, shadowOf(welcomeActivity).getResultCode());
        // The launcher activity gets the result as the system would deliver it, so its result
        // handling runs here.
        shadowMain.receiveResult(welcome[0].intent, Activity.RESULT_OK, shadowOf(welcomeActivity).getResultIntent());

        // Then the first screen: config.json has a home screen.
        Intent first = shadowMain.getNextStartedActivityForResult().intent;
        assertEquals(HomeScreenActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("Choose a neighbourhood", ((HomeScreenModel) first.getSerializableExtra("homeScreenModel")).sectionTitle);
    }
}
