/*
 * Tests the loading of the shipped content into the database. The first test starts from a fresh
 * database and runs the preloaded content loader through its handler. It checks one success, one
 * content update, the loader's flag, the current section and the row count of each table, then a
 * place, a group and a route. The second test turns the database into a version 10 one by dropping
 * the event tables and setting its version, reopens it with a new helper to run the upgrade, and
 * checks that preloading then fills the event tables.
 */
package com.pelretec.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.AppTestBase;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PreloadedContentTest extends AppTestBase {

    @Test
    public void firstStartLoadsTheShippedContentIntoAFreshDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shared ORMLite helper for the app; the test reads the loaded tables through it.
        PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);
        // Taken before the load so the one update event the load sends can be counted afterwards.
        List<DatabaseContentUpdatedEvent> updates = contentUpdates();
        // Gets one entry per onLoaded call; a size of one shows the handler reported exactly once.
        List<Boolean> loaded = new ArrayList<>();
        PandaPreloadedContentLoader loader = PandaConfiguration.getInstance(app).getContentLoader();
        // Only a fresh database needs preloading; this checks the start state.
        assertTrue(loader.isPreloadingNeeded());

        loader.preloadContentIfNeeded(new PandaPreloadedContentLoader.ContentLoadedHandler() {
            @Override
            public void onContentWillLoad() {
            }

            @Override
            public void onLoaded(boolean success) {
                loaded.add(success);
            }
        });
        // The test waits until onLoaded has reported once.
        idleUntil(() -> loaded.size() == 1);

        assertTrue(loaded.get(0));
        assertEquals(1, updates.size());
        // After a successful load the loader no longer asks for preloading, so a second start
        // would skip it.
        assertFalse(loader.isPreloadingNeeded());
        // The static current section is set to 1 by the load.
        assertEquals(1, PandaDbHelper.sectionId);
        // These counts are fixed by the shipped content files and must change along with them.
        assertEquals(3, db.getCategoryDao().countOf());
        assertEquals(2, db.getSectionDao().countOf());
        assertEquals(9, db.getPlaceDao().countOf());
        assertEquals(8, db.getPlaceGroupDao().countOf());
        assertEquals(4, db.getGroupGroupLinkDao().countOf());
        assertEquals(5, db.getEventDao().countOf());
        assertEquals(7, db.getEventDateDao().countOf());
        assertEquals(4, db.getEventGroupDao().countOf());
        assertEquals(2, db.getGameQuestionDao().countOf());
        assertEquals(4, db.getGameAnswerDao().countOf());
        assertEquals(8, db.getGameAnswerWeightDao().countOf());
        assertEquals(2, db.getGameResultTypeDao().countOf());
        assertEquals(10, db.getModuleDao().countOf());
        assertEquals(2, db.getInstagramModuleDao().countOf());
        assertEquals(3, db.getLinkDao().countOf());
        assertEquals(5, db.getScreenDao().countOf());

        // queryForEq with get(0) throws if no place has server id 101.
        Place tivoli = db.getPlaceDao().queryForEq("id", 101).get(0);
        assertEquals("10%", tivoli.discount);
        assertTrue(tivoli.openingHours.contains("Fri, Sat, Sun: 11:00 - 23:59"));
        // Its hours have no dates, so no date heading.
        assertFalse(tivoli.openingHours.contains("null"));
        // Place 101 has two stored images.
        assertEquals(2, tivoli.getImages(db).size());
        PlaceGroup harbourWalk = db.getPlaceGroupDao().queryForEq("id", 13).get(0);
        Route route = db.getRouteDao().queryForEq("uuid", "r1").get(0);
        // The route points at the group by its local _id, which is compared rather than the server
        // id 13.
        assertEquals(harbourWalk._id, route.group._id);
        // The route's path has five points.
        assertEquals(5, route.getPathList().size());
    }

    @Test
    public void anUpgradeFromVersion10AddsTheEventTablesOfVersion11() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // panda.db as version 10 of the app left it: no event tables yet.
        SQLiteDatabase old = OpenHelperManager.getHelper(app, PandaDbHelper.class).getWritableDatabase();
        // Six event tables are dropped so the schema matches what version 10 had.
        for (String table : new String[] {"events", "eventGroups", "eventgrouplinks", "eventImages", "eventplacelinks", "eventdates"}) {
            // Backticks quote the table names, which are mixed case.
            old.execSQL("DROP TABLE `" + table + "`");
        }
        // With the stored version set to 10, the next helper to open the file runs its upgrade
        // from 10.
        old.setVersion(10);

        // The new version of the app opens it, then loads the shipped content into it.
        PandaDbHelper upgraded = new PandaDbHelper(app);
        // The new helper is a separate instance from the one OpenHelperManager holds, so finally
        // closes it even if an assert fails.
        try {
            // Opening the database for writing runs the upgrade, which must recreate the event
            // tables.
            upgraded.getWritableDatabase();
            preloadContent();
            // The same event counts as after a fresh preload show the recreated tables were
            // filled.
            assertEquals(5, upgraded.getEventDao().countOf());
            assertEquals(4, upgraded.getEventGroupDao().countOf());
        } finally {
            upgraded.close();
        }
    }
}
