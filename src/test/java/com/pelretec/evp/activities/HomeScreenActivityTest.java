package com.pelretec.evp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.AppTestBase;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.views.ConsentAlertDialog;

import net.triptale.base.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class HomeScreenActivityTest extends AppTestBase {

    private HomeScreenActivity home;

    @Override
    protected boolean usesContentServer() {
        return true;
    }

    /**
     * Starts the app as a phone would, its consent answered: MainActivity loads the preloaded content,
     * opens the home screen and syncs with the stand-in.
     */
    @Before
    public void openHomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(ConsentAlertDialog.FIRST_RUN, false).commit();
        List<DatabaseContentUpdatedEvent> updates = contentUpdates();
        Activity main = Robolectric.buildActivity(Class.forName("com.pelretec.evp.MainActivity").asSubclass(Activity.class),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowActivity.IntentForResult[] first = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (first[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        home = Robolectric.buildActivity(HomeScreenActivity.class, first[0].intent).setup().get();
        // A section can be chosen once MainActivity's sync is done (the service takes one sync at a time).
        idleUntil(() -> updates.size() == 2);
    }

    @Test
    public void choosingASectionSyncsItAndShowsItsTabs() throws Exception {
        // The quiz row, the sections' header, then the sections by name.
        ListView sections = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, sections.getAdapter().getCount());
        assertEquals("Christianshavn", ((TextView) sections.getChildAt(2).findViewById(R.id.mainTextView)).getText().toString());

        shadowOf(home).clearNextStartedActivities();
        sections.performItemClick(sections.getChildAt(2), 2, 2);
        Intent[] tabs = new Intent[1];
        idleUntil(() -> (tabs[0] = shadowOf(home).getNextStartedActivity()) != null);

        assertEquals(TabActivity.class.getName(), tabs[0].getComponent().getClassName());
        assertTrue(tabs[0].getBooleanExtra("multipleSectionBundle", false));
        assertEquals(2, PandaDbHelper.sectionId);
        PandaDbHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), PandaDbHelper.class);
        assertTrue(db.getSectionDao().queryForEq("id", 2).get(0).lastSyncDate > 0);
        TabActivity tabActivity = Robolectric.buildActivity(TabActivity.class, tabs[0]).setup().get();
        assertEquals("Info", ((TabLayout) tabActivity.findViewById(R.id.tab_layout)).getTabAt(0).getText().toString());
    }

    /**
     * The map of sections is a Google map, which needs Play services: here only its frame and list
     * button run (the pins and their info windows come with onMapReady on a device).
     */
    @Test
    public void theMapButtonOpensTheMapOfSectionsWhoseListButtonReturns() {
        ListView sections = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        sections.getChildAt(1).findViewById(R.id.mapButton).performClick();
        ShadowActivity.IntentForResult map = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HomeScreenMapActivity.class.getName(), map.intent.getComponent().getClassName());

        HomeScreenMapActivity mapActivity = Robolectric.buildActivity(HomeScreenMapActivity.class, map.intent).setup().get();
        assertTrue(mapActivity.getFragmentManager().findFragmentById(R.id.map) != null);
        mapActivity.findViewById(R.id.listButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(mapActivity).getResultCode());
        assertTrue(mapActivity.isFinishing());
    }
}
