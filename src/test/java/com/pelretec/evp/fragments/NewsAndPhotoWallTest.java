/*
 * Robolectric tests of the news list and the photo grid in a section's tab screen, which are fed
 * by the content server. Each test calls openTab first: it preloads the content, builds a
 * TabActivity, selects a tab by its title and stores the activity in the tabs field, which the
 * tests then read views and started intents from. The tests wait until the list or grid holds the
 * expected number of rows. Then they tap a row and build the activity from the intent that the tap
 * started, to check its fields. The grid tests also cover loading a second page after a scroll and
 * a pull-down refresh after the served feed changes.
 */
package com.pelretec.evp.fragments;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelretec.AppTestBase;
import com.pelretec.evp.InstagramItemActivity;
import com.pelretec.evp.activities.NewsPostActivity;
import com.pelretec.evp.activities.TabActivity;

import net.triptale.base.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The news tab and the hashtag photo wall, opened from their tabs in the first start's section,
 * against the content server stand-in.
 */
public class NewsAndPhotoWallTest extends AppTestBase {

    /**
     * Application context used to build the intent that opens TabActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openTab; null until a test calls it.
     */
    private TabActivity tabs;

    /**
     * Returning true makes the base class run a content server for these tests; the refresh test
     * changes one of its served files through contentServer.
     */
    @Override
    protected boolean usesContentServer() {
        return true;
    }

    /**
     * Selects each tab whose text equals the title; if none matches, the default tab stays
     * selected and nothing fails.
     */
    private void openTab(String title) throws Exception {
        // The shipped content goes into the database before the activity is built, so the section
        // and its tabs exist when TabActivity creates them.
        preloadContent();
        // As the home screen opens a section's tabs.
        Intent intent = new Intent(app, TabActivity.class).putExtra("multipleSectionBundle", true);
        // setup() runs the activity through create, start and resume, so the tab layout is
        // populated before the loop reads it.
        tabs = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tab_layout);
        // The loop doesn't break, so with duplicate titles the last matching tab ends up selected.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (title.equals(tabLayout.getTabAt(i).getText().toString())) {
                tabLayout.getTabAt(i).select();
            }
        }
    }

    /**
     * Throws if the id is missing from the activity or isn't a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newsTabListsTheServedPostsWhenOpenedAndATapShowsOne() throws Exception {
        // Nothing but the opening of the tab loads the news.
        openTab("News");
        ListView list = ((PullToRefreshListView) tabs.findViewById(R.id.fragment_news_listview)).getRefreshableView();
        // The list's count includes its header and footer views, so they are subtracted to leave
        // only the posts; the test waits for two.
        idleUntil(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        // The first post's adapter position comes after the headers, e.g. 1 with one header;
        // getChildAt uses the same index only because the list is still scrolled to its top.
        int first = list.getHeaderViewsCount();
        assertEquals("Food market opens for the summer",
                ((TextView) list.getChildAt(first).findViewById(R.id.listitem_news_name)).getText().toString());
        // Passing the row's own position and id makes the list call its item-click listener as a
        // real tap would.
        list.performItemClick(list.getChildAt(first), first, list.getItemIdAtPosition(first));

        // getNextStartedActivity returns the intent the tap started and removes it from the
        // shadow's queue.
        Intent open = shadowOf(tabs).getNextStartedActivity();
        // Created only: the image's loading URI is read before the main looper displays it.
        NewsPostActivity post = Robolectric.buildActivity(NewsPostActivity.class, open).create().get();
        assertEquals("Food market opens for the summer", text(post, R.id.news_title));
        assertEquals("Stalls from the whole city.", text(post, R.id.news_subtitle));
        // The time is shown relative to now, so only its ending is checked.
        assertTrue(text(post, R.id.news_time).endsWith(" ago"));
        assertTrue(text(post, R.id.news_body).contains("Sunday food market"));
        // Its image comes from the app's cloud, as the list's images do.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) post.findViewById(R.id.news_image))
                .contains("/triptale/image/upload/"));
    }

    @Test
    public void photoWallShowsTheNoteAndTwoPagesAndATapShowsAPhoto() throws Exception {
        openTab("Photos");
        PullToRefreshGridView wall = (PullToRefreshGridView) tabs.findViewById(R.id.fragment_instagram_ptrgridview);
        GridView grid = wall.getRefreshableView();
        // Two rows are the first page of the served photo feed.
        idleUntil(() -> grid.getCount() == 2);
        assertEquals("Tag your photos #vesterbro", text(tabs, R.id.fragment_instagram_note_textview));

        // The user's scroll stops with the last row showing: the next page comes.
        Cursor firstPage = ((CursorAdapter) grid.getAdapter()).getCursor();
        // The scroll listener is called directly with the idle state to act out the end of a
        // user's scroll, without moving any views.
        wall.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // One more row means the second page added a single photo.
        idleUntil(() -> grid.getCount() == 3);
        // The rows of the first page are read anew with the second: their cursor is released.
        assertTrue(firstPage.isClosed());

        // Position 0 is the first photo of the first page, which is also child 0 while the grid is
        // at its top.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent open = shadowOf(tabs).getNextStartedActivity();
        // Unlike the news post, the photo activity is built fully, because its views are read only
        // after resume.
        InstagramItemActivity photo = Robolectric.buildActivity(InstagramItemActivity.class, open).setup().get();
        assertEquals("anna", text(photo, R.id.instagram_item_username));
        assertEquals("Market day", text(photo, R.id.instagram_item_caption));
        assertEquals("12 likes", text(photo, R.id.instagram_item_likes));
        // One TextView per comment, in "user: text" form.
        LinearLayout comments = (LinearLayout) photo.findViewById(R.id.instagram_item_comments);
        // The comment's text is read from the feed as its other fields are.
        assertEquals("bo: Looks great", ((TextView) comments.getChildAt(0)).getText().toString());
    }

    @Test
    public void pullingTheWallDownBringsAPhotoPostedSinceItOpened() throws Exception {
        openTab("Photos");
        PullToRefreshGridView wall = (PullToRefreshGridView) tabs.findViewById(R.id.fragment_instagram_ptrgridview);
        GridView grid = wall.getRefreshableView();
        // The served feed's two photos must be shown before the feed is changed, so the refresh
        // has something to add to.
        idleUntil(() -> grid.getCount() == 2);

        // A photo is posted: the served feed starts with it.
        String name = "section_1_instagram_photos_en.json";
        // The served file is read from disk relative to the working directory, under
        // stubs/content-server/content.
        JSONObject feed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/content-server/content", name)), UTF_8));
        JSONArray photos = feed.getJSONArray("data");
        // Photo 1 is copied through its JSON text so the original stays unchanged in the array;
        // the copy gets a new id, time and caption so it counts as a new photo and can be found by
        // its caption.
        JSONArray newest = new JSONArray().put(new JSONObject(photos.getJSONObject(1).toString())
                .put("id", "ig-1004").put("created_time", "1765987200").put("caption", new JSONObject().put("text", "Harbour bath")));
        // All existing photos follow the new one, so the new photo is the first item of the feed.
        for (int i = 0; i < photos.length(); i++) {
            newest.put(photos.get(i));
        }
        // put replaces the feed's data array, and change makes the server answer with the new
        // bytes from now on.
        contentServer.change(name, feed.put("data", newest).toString().getBytes(UTF_8));

        // The user pulls the wall down from its top and lets go.
        long now = SystemClock.uptimeMillis();
        // Down at y 10, then moves at y 30, 80 and so on up to 380 (eight moves), then up at 400:
        // a drag of 390 pixels from the top.
        wall.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 400; y += 50) {
            wall.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        wall.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 400, 0));
        // Each check moves the clock on by 50 ms, so work posted with a delay becomes due as the
        // checks repeat.
        idleUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            // Three rows: the new photo plus the two shown before.
            return grid.getCount() == 3;
        });
        // The newest photo sits at position 0, as it leads the served feed.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        InstagramItemActivity photo = Robolectric.buildActivity(InstagramItemActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        assertEquals("Harbour bath", text(photo, R.id.instagram_item_caption));
    }
}
