/*
 * Exercises the home screen of sections in Robolectric after starting the app through its launcher
 * activity with the content server on. Setup marks consent as given, launches MainActivity, waits
 * for the home screen it starts for a result, builds that screen from the intent and waits for two
 * content-update events. The tests then tap list rows to open a section's tabs or the map. Others
 * rebuild the screen from an edited HomeScreenModel taken from the intent extra to check the sort
 * order and how rows are drawn.
 */
package com.pelretec.evp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.AppTestBase;
import com.pelretec.panda.HSActivityModel;
import com.pelretec.panda.HomeScreenModel;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.views.ConsentAlertDialog;

import net.triptale.base.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class HomeScreenActivityTest extends AppTestBase {

    private HomeScreenActivity home;

    /**
     * The sync in setup and the sync started by a section tap both go to the content server, so
     * this class turns it on.
     */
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
        // Stores consent as already answered in the package-named preferences before MainActivity
        // starts; commit writes at once, so the activity reads the stored value.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(ConsentAlertDialog.FIRST_RUN, false).commit();
        // Taken before MainActivity starts, so no update event from its sync is missed.
        List<DatabaseContentUpdatedEvent> updates = contentUpdates();
        // MainActivity is looked up by name and started with the launcher intent, as a phone's
        // launcher starts it.
        Activity main = Robolectric.buildActivity(Class.forName("com.pelretec.evp.MainActivity").asSubclass(Activity.class),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ShadowActivity.IntentForResult[] first = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda hand out the intent; the looper runs until
        // MainActivity has started the home screen for a result.
        idleUntil(() -> (first[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        home = Robolectric.buildActivity(HomeScreenActivity.class, first[0].intent).setup().get();
        // A section can be chosen once MainActivity's sync is done (the service takes one sync at a time).
        idleUntil(() -> updates.size() == 2);
    }

    @Test
    public void choosingASectionSyncsItAndShowsItsTabs() throws Exception {
        // The quiz row, the sections' header, then the sections by name.
        ListView sections = list(home);
        // 4 = quiz row + header + 2 sections. Row 2 is the first section, Christianshavn.
        assertEquals(4, sections.getAdapter().getCount());
        assertEquals("Christianshavn", ((TextView) sections.getChildAt(2).findViewById(R.id.mainTextView)).getText().toString());

        // The quiz row is no section: a tap on it (beside its button) loads none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // An unchanged dialog count shows the tap started no section load.
        sections.performItemClick(sections.getChildAt(0), 0, 0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Clears intents left from setup so the poll below finds only the one that the section tap
        // starts.
        shadowOf(home).clearNextStartedActivities();
        sections.performItemClick(sections.getChildAt(2), 2, 2);
        Intent[] tabs = new Intent[1];
        idleUntil(() -> (tabs[0] = shadowOf(home).getNextStartedActivity()) != null);

        assertEquals(TabActivity.class.getName(), tabs[0].getComponent().getClassName());
        assertTrue(tabs[0].getBooleanExtra("multipleSectionBundle", false));
        // The tap records section 2 in the helper's static sectionId, and a positive lastSyncDate
        // shows that section was synced.
        assertEquals(2, PandaDbHelper.sectionId);
        PandaDbHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), PandaDbHelper.class);
        assertTrue(db.getSectionDao().queryForEq("id", 2).get(0).lastSyncDate > 0);
        // The tab screen built from that intent opens on the section's Info tab.
        TabActivity tabActivity = Robolectric.buildActivity(TabActivity.class, tabs[0]).setup().get();
        assertEquals("Info", ((TabLayout) tabActivity.findViewById(R.id.tab_layout)).getTabAt(0).getText().toString());
    }

    @Test
    public void withoutANameSortTheSectionsAreListedAsStored() {
        // config.json without sections_sort_mode, or sorting by a location the app may not ask for.
        for (String sortMode : new String[] {"", "user_location"}) {
            HomeScreenModel model = model();
            // Both modes keep the stored order, in which Vesterbro is the first section at row 2.
            model.sectionSortMode = sortMode;
            ListView sections = list(open(model));
            assertEquals(4, sections.getAdapter().getCount());
            assertEquals("Vesterbro", ((TextView) sections.getChildAt(2).findViewById(R.id.mainTextView)).getText().toString());
        }
    }

    @Test
    public void aQuizRowDrawnInTheViewOfARowWithoutButtonShowsItsButtonAndHeadings() throws Exception {
        HomeScreenModel model = model();
        // A first row of config.json with a picture alone.
        model.hsActivities.add(0, HSActivityModel.hsactivityFromDictionary(new JSONObject("{\"background_image\": \"harbour.png\"}"), "en"));
        ListView sections = list(open(model));
        // getView for row 1 is handed the view row 0 made, as a list does when it recycles rows.
        // The quiz row must still show its button and both headings.
        View row = sections.getAdapter().getView(1, sections.getAdapter().getView(0, null, sections), sections);
        for (int id : new int[] {R.id.mainButton, R.id.mainTextView1, R.id.mainTextView2}) {
            assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        }
    }

    private HomeScreenModel model() {
        // The screen's model travels as the homeScreenModel extra; tests edit it and pass it to
        // open.
        return (HomeScreenModel) home.getIntent().getSerializableExtra("homeScreenModel");
    }

    private HomeScreenActivity open(HomeScreenModel model) {
        // Copies the home intent so its other extras stay, and replaces only the model.
        Intent intent = new Intent(home.getIntent()).putExtra("homeScreenModel", model);
        return Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        // The list is the first child of the content frame, the root of the activity's layout.
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The map of sections is a Google map, which needs Play services: here only its frame and list
     * button run (the pins and their info windows come with onMapReady on a device).
     */
    @Test
    public void theMapButtonOpensTheMapOfSectionsWhoseListButtonReturns() {
        ListView sections = list(home);
        // Row 1 is the sections' header, which holds the map button.
        sections.getChildAt(1).findViewById(R.id.mapButton).performClick();
        ShadowActivity.IntentForResult map = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HomeScreenMapActivity.class.getName(), map.intent.getComponent().getClassName());

        HomeScreenMapActivity mapActivity = Robolectric.buildActivity(HomeScreenMapActivity.class, map.intent).setup().get();
        assertTrue(mapActivity.getFragmentManager().findFragmentById(R.id.map) != null);
        mapActivity.findViewById(R.id.listButton).performClick();
        // The list button ends the map with RESULT_OK and finishes it, so the home screen shows
        // its list again.
        assertEquals(Activity.RESULT_OK, shadowOf(mapActivity).getResultCode());
        assertTrue(mapActivity.isFinishing());
    }
}
