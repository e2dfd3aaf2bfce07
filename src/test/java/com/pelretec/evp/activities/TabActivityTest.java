/*
 * Checks TabActivity opened with multipleSectionBundle, as the home screen opens it after a
 * section tap, on preloaded content. One test steps through tabs by name and reads the toolbar
 * title of each; the other selects Groups and checks that its up button closes the screen.
 */
package com.pelretec.evp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.pelretec.AppTestBase;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A section's tab screen, opened as the home screen opens it.
 */
public class TabActivityTest extends AppTestBase {

    private static TabActivity openSectionTabs() throws Exception {
        // Content must be in the database before the activity builds its tabs from it.
        preloadContent();
        return Robolectric.buildActivity(TabActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabActivity.class)
                .putExtra("multipleSectionBundle", true)).setup().get();
    }

    @Test
    public void eachTabShowsItsOwnTitleInTheToolbar() throws Exception {
        TabActivity tabs = openSectionTabs();
        TextView title = (TextView) tabs.findViewById(R.id.toolbar_title);
        // Each of these builds the Events page beside it.
        for (String tab : new String[] {"Favorites", "Events", "News"}) {
            selectTab(tabs, tab);
            // The Events tab titles itself "All events" instead of its tab name.
            assertEquals(tab.equals("Events") ? "All events" : tab, title.getText().toString());
        }
    }

    @Test
    public void theGroupsTabsHomeButtonGoesBackToTheSections() throws Exception {
        TabActivity tabs = openSectionTabs();
        selectTab(tabs, "Groups");
        // Groups sets the home-as-up display flag, and a click on android.R.id.home then finishes
        // the activity.
        assertTrue((tabs.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(tabs).clickMenuItem(android.R.id.home);
        assertTrue(tabs.isFinishing());
    }
}
