/*
 * Tests the sync and the news and photo requests against the content server. Each test passes
 * results::add, or a handler that appends to results, as its callback and waits until results
 * holds the expected number of entries. The cases are: the app sync, which stores only the
 * sections, and a section sync, which adds that section's places, groups, events and news. Also
 * covered are a favourite flag kept by the sync, an event without images or dates, and an error
 * page, which must report failure once and stamp no sync date. Some tests preload the shipped
 * content first so the sync updates existing rows.
 */
package com.pelretec.panda.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.AppTestBase;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.TTSection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sync against the content server stand-in, started for each test on a free loopback port.
 */
public class ContentSyncTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so results starts empty in every test.
     */
    private final List<Object> results = new ArrayList<>();

    @Override
    protected boolean usesContentServer() {
        return true;
    }

    @Test
    public void syncStoresTheServedSectionsThenASectionsPlacesGroupsAndEvents() throws Exception {
        PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);
        List<DatabaseContentUpdatedEvent> updates = contentUpdates();

        // Two sections: the app sync stores them; the places come with a section's sync.
        syncService.synchronize(results::add);
        idleUntil(() -> results.size() == 1);
        // The callback gives a boxed Boolean, compared here with true.
        assertEquals(true, results.get(0));
        assertEquals(2, db.getSectionDao().countOf());
        assertEquals(0, db.getPlaceDao().countOf());
        // A successful app sync stamps a date later than time 0.
        assertTrue(syncService.getLastSyncedDate().getTime() > 0);

        // The section sync and the app sync below are started without waiting in between, so they
        // overlap.
        syncService.synchronizeSection(1, results::add);
        // A sync asked for while the section's runs (here synced within the hour) leaves it its date.
        syncService.synchronize(results::add);
        // The test waits for one more result after the first.
        idleUntil(() -> results.size() == 2);
        assertEquals(true, results.get(1));
        assertEquals(5, db.getPlaceDao().countOf());
        assertEquals(4, db.getPlaceGroupDao().countOf());
        PlaceGroup explore = db.getPlaceGroupDao().queryForEq("id", 10).get(0);
        List<String> subGroups = new ArrayList<>();
        // The subgroups are read in their stored order, which the list comparison below checks.
        for (PlaceGroup group : db.getPlaceGroupDao().getGroups(explore._id, 0, -1)) {
            subGroups.add(group.name);
        }
        assertEquals(Arrays.asList("Sights", "Food and drink"), subGroups);
        // Group 11 holds two places.
        assertEquals(2, db.getPlaceGroupDao().queryForEq("id", 11).get(0).getPlaces(db).size());
        assertEquals(3, db.getEventDao().countOf());
        assertEquals(4, db.getEventDateDao().countOf());
        assertEquals(2, db.getEventGroupDao().countOf());
        // Only the section sync stamps the section's own date.
        assertTrue(db.getSectionDao().queryForEq("id", 1).get(0).lastSyncDate > 0);
        // Two update events so far, one for each sync that has finished.
        assertEquals(2, updates.size());

        // A place without custom_content has an empty discount and no tags, not nulls.
        Place noCustomContent = db.getPlaceDao().queryForEq("id", 104).get(0);
        // An empty discount reads as not free.
        assertFalse(noCustomContent.isFree());
        assertEquals("", noCustomContent.getTagsPresentationString());
    }

    @Test
    public void aSectionSyncKeepsAFavouriteEvent() throws Exception {
        // The shipped content gives event 1 a row to mark before the sync overwrites it.
        preloadContent();
        PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);
        Event jazz = db.getEventDao().queryForEq("id", 1).get(0);
        jazz.isFavorite = true;
        db.getEventDao().update(jazz);
        syncService.synchronizeSection(1, results::add);
        idleUntil(() -> results.size() == 1);
        assertEquals(true, results.get(0));
        // The event is queried again so the stored row, not the object in memory, is checked.
        assertTrue(db.getEventDao().queryForEq("id", 1).get(0).isFavorite);
    }

    @Test
    public void aSectionSyncStoresAnEventWithoutImagesOrDatesAndKeepsTheOtherSectionsImages() throws Exception {
        preloadContent();
        PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);
        // Section 2's content has images of its own and an event with neither images nor dates.
        syncService.synchronizeSection(2, results::add);
        idleUntil(() -> results.size() == 1);
        assertEquals(true, results.get(0));
        Event streetArt = db.getEventDao().queryForEq("id", 6).get(0);
        // Event dates are looked up by the event's local _id; event 6 must have none.
        assertEquals(0, db.getEventDateDao().queryForEq("event", streetArt._id).size());
        // Place 101 comes from the preloaded content; after section 2's sync it still has its two
        // images.
        assertEquals(2, db.getPlaceDao().queryForEq("id", 101).get(0).getImages(db).size());
    }

    @Test
    public void aSectionRequestAnsweredWithAnErrorPageFailsOnceAndStampsNothing() throws Exception {
        PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);
        // Section 3 exists only in the local database, so its sync request gets the error page.
        TTSection unheld = new TTSection();
        unheld.id = 3;
        db.getSectionDao().create(unheld);

        syncService.synchronizeSection(3, results::add);
        idleUntil(() -> results.size() == 1);
        // Time for the section's finishing thread, which must not report a success after it.
        Thread.sleep(500);
        // One more idle pass whose condition holds at once, so anything the finishing thread
        // posted runs before the checks.
        idleUntil(() -> true);
        // Exactly one entry, false: a later success report would add a second one.
        assertEquals(Arrays.asList(false), results);
        // A failed sync leaves the section's date at 0.
        assertEquals(0, db.getSectionDao().queryForEq("id", 3).get(0).lastSyncDate);
    }

    @Test
    public void newsAndInstagramRequestsAnsweredWithAnErrorPageReachTheirHandlers() throws Exception {
        PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);
        // Section 3 has no news on the server, so this request gets an error page and must call
        // onUpdateFailed.
        new NewsAPI(app, db).getNewsPosts(3, new NewsAPI.OnNewsUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {
                results.add("news complete");
            }

            @Override
            public void onUpdateFailed() {
                results.add("news failed");
            }
        });
        new InstagramAPI(app, db).getImages("photos", "3", null, new InstagramAPI.OnInstagramUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete(String feedNextTag) {
                results.add("photos complete");
            }

            @Override
            public void onUpdateFailed() {
                results.add("photos failed");
            }
        });
        // Both requests run at once, so the test waits for two entries and checks them with
        // containsAll, in any order.
        idleUntil(() -> results.size() == 2);
        assertTrue(results.containsAll(Arrays.asList("news failed", "photos failed")));
    }

    @Test
    public void aSectionsNewsStaysWhenAnotherSectionsNewsIsFetched() throws Exception {
        preloadContent();
        PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);
        NewsAPI news = new NewsAPI(app, db);
        // One handler serves both requests, adding true on each success.
        NewsAPI.OnNewsUpdateCompleteHandler handler = new NewsAPI.OnNewsUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {
                results.add(true);
            }

            @Override
            public void onUpdateFailed() {
                results.add(false);
            }
        };
        news.getNewsPosts(1, handler);
        idleUntil(() -> results.size() == 1);
        // Section 2's one post has no images.
        news.getNewsPosts(2, handler);
        idleUntil(() -> results.size() == 2);
        assertEquals(Arrays.asList(true, true), results);
        // Three posts: section 1's plus section 2's one, so fetching section 2 deleted none of
        // section 1's.
        assertEquals(3, db.getNewsPostDao().countOf());
    }
}
