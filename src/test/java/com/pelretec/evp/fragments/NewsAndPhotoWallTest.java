package com.pelretec.evp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The news tab and the hashtag photo wall, opened from their tabs in the first start's section,
 * against the content server stand-in.
 */
public class NewsAndPhotoWallTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private TabActivity tabs;

    @Override
    protected boolean usesContentServer() {
        return true;
    }

    private void openTab(String title) throws Exception {
        preloadContent();
        // As the home screen opens a section's tabs.
        Intent intent = new Intent(app, TabActivity.class).putExtra("multipleSectionBundle", true);
        tabs = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (title.equals(tabLayout.getTabAt(i).getText().toString())) {
                tabLayout.getTabAt(i).select();
            }
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newsTabListsTheServedPostsWhenOpenedAndATapShowsOne() throws Exception {
        // Nothing but the opening of the tab loads the news.
        openTab("News");
        ListView list = ((PullToRefreshListView) tabs.findViewById(R.id.fragment_news_listview)).getRefreshableView();
        idleUntil(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        int first = list.getHeaderViewsCount();
        assertEquals("Food market opens for the summer",
                ((TextView) list.getChildAt(first).findViewById(R.id.listitem_news_name)).getText().toString());
        list.performItemClick(list.getChildAt(first), first, list.getItemIdAtPosition(first));

        Intent open = shadowOf(tabs).getNextStartedActivity();
        // Created only: the image's loading URI is read before the main looper displays it.
        NewsPostActivity post = Robolectric.buildActivity(NewsPostActivity.class, open).create().get();
        assertEquals("Food market opens for the summer", text(post, R.id.news_title));
        assertEquals("Stalls from the whole city.", text(post, R.id.news_subtitle));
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
        idleUntil(() -> grid.getCount() == 2);
        assertEquals("Tag your photos #vesterbro", text(tabs, R.id.fragment_instagram_note_textview));

        // The user's scroll stops with the last row showing: the next page comes.
        wall.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> grid.getCount() == 3);

        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent open = shadowOf(tabs).getNextStartedActivity();
        InstagramItemActivity photo = Robolectric.buildActivity(InstagramItemActivity.class, open).setup().get();
        assertEquals("anna", text(photo, R.id.instagram_item_username));
        assertEquals("Market day", text(photo, R.id.instagram_item_caption));
        assertEquals("12 likes", text(photo, R.id.instagram_item_likes));
        LinearLayout comments = (LinearLayout) photo.findViewById(R.id.instagram_item_comments);
        // The comment's text is read from the feed as its other fields are.
        assertEquals("bo: Looks great", ((TextView) comments.getChildAt(0)).getText().toString());
    }
}
