/*
 * Checks the events calendar tab and an event's page against the preloaded events; each test fills
 * its own fresh database with preloadContent(). The helpers read the list through its adapter, so
 * every row counts whether or not it is laid out, and filter() drives the toolbar spinner with raw
 * touch events. Tests that move the default TimeZone restore it in a finally block, because that
 * default is JVM-wide and would otherwise leak into later tests.
 */
package com.pelretec.evp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.AppTestBase;
import com.pelretec.evp.activities.EventActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.evp.fragments.EventCalendarFragment;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.views.ClosableSpinner;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The event calendar tab and an event's page, on the preloaded events.
 */
public class EventsTest extends AppTestBase {

    /**
     * Takes the helper from OpenHelperManager, which the base class closes and resets after each
     * test, so every call reaches the current test's database.
     */
    private PandaDbHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), PandaDbHelper.class);
    }

    /**
     * Looks the event up by its content "id" column, not by the _id primary key that intents
     * carry; get(0) throws IndexOutOfBoundsException when no event has that id.
     */
    private Event event(int id) throws Exception {
        return db().getEventDao().queryForEq("id", id).get(0);
    }

    /** The list's rows: day headers and events, as their texts. */
    private static List<String> rows(View page) {
        // The list's adapter includes its header views, so the loop starts after them; getView
        // with a null convertView inflates a fresh row each time.
        ListView list = (ListView) page.findViewById(R.id.fragment_events_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.listitem_event_name_textview);
            // An event row has a name view and a day header does not, so a missing name view means
            // the row is a header and its date text is taken instead.
            rows.add(name != null ? name.getText().toString()
                    : ((TextView) row.findViewById(R.id.event_header_date)).getText().toString());
        }
        return rows;
    }

    /** Opens the toolbar's filter with a tap, picks a cell of a row, and waits for the popup to close. */
    private static void filter(TabActivity tabs, int row, int cell) {
        LinearLayout toolbarContent = (LinearLayout) tabs.findViewById(R.id.toolbar_content);
        ClosableSpinner spinner = null;
        // Takes the last ClosableSpinner among the toolbar's direct children; if there is none,
        // the dispatch below throws NullPointerException.
        for (int i = 0; i < toolbarContent.getChildCount(); i++) {
            if (toolbarContent.getChildAt(i) instanceof ClosableSpinner) {
                spinner = (ClosableSpinner) toolbarContent.getChildAt(i);
            }
        }
        long now = SystemClock.uptimeMillis();
        // A down and an up at (1,1) with the same timestamp make a tap that opens the spinner's
        // popup; the idle lets the popup show.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The cell is clicked on a view freshly made by the adapter, not on the popup's own view,
        // so this works only if getDropDownView attaches the click handling itself.
        View firstRow = spinner.getAdapter().getDropDownView(row, null, spinner);
        firstRow.findViewById(cell).performClick();
        // Advances the looper's clock by a second so that delayed work, such as the closing of the
        // popup, runs before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void eventsTabListsTheEventsByDayFiltersThemAndOpensOne() throws Exception {
        preloadContent();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        EventCalendarFragment fragment = selectTab(tabs, "Events");
        View page = fragment.getView();

        // Each day under its header, in the events' time zone.
        List<String> rows = rows(page);
        assertEquals(Arrays.asList("Friday, Jul 2", "Jazz in the Gardens", "Saturday, Jul 3", "Jazz in the Gardens",
                "Late-night concert", "Sunday, Jul 4", "Sunday food market"), rows);
        RecyclerView strip = (RecyclerView) page.findViewById(R.id.event_calendar_slider);
        // The strip has one item per day that has events: three days give 3.
        assertEquals(3, strip.getAdapter().getItemCount());

        // Scrolling the list to a day moves the strip's arrow to that day.
        ListView list = (ListView) page.findViewById(R.id.fragment_events_list_view);
        // rows() leaves out the header views, so their count is added back to turn a rows index
        // into a list position.
        list.setSelection(list.getHeaderViewsCount() + rows.indexOf("Saturday, Jul 3"));
        shadowOf(Looper.getMainLooper()).idle();
        // Walks only the strip's laid-out children: the arrow is VISIBLE on the selected day and
        // GONE on every other day.
        for (int i = 0; i < strip.getChildCount(); i++) {
            View day = strip.getChildAt(i);
            boolean saturday = "Jul 3".equals(((TextView) day.findViewById(R.id.calendar_date)).getText().toString());
            assertEquals(saturday ? View.VISIBLE : View.GONE, day.findViewById(R.id.calendar_arrow).getVisibility());
        }

        // Passes no row view and id 0; only the position counts, converted the same way as for
        // setSelection.
        list.performItemClick(null, list.getHeaderViewsCount() + rows.indexOf("Late-night concert"), 0);
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries the event's database _id under "content_autoid", not its content id
        // 2.
        assertEquals(event(2)._id, opened.getIntExtra("content_autoid", 0));

        EditText search = (EditText) page.findViewById(R.id.event_search);
        // The rows are read without idling the looper, so the search must filter as soon as the
        // text changes.
        search.setText("market");
        assertEquals(Arrays.asList("Sunday, Jul 4", "Sunday food market"), rows(page));
        // Clears the search so that the filter steps below start from all events.
        search.setText("");

        // The second row holds the groups by name: Concerts, Markets.
        filter(tabs, 1, R.id.spinner_item_right);
        assertEquals(Arrays.asList("Sunday, Jul 4", "Sunday food market"), rows(page));
        // Row 0's right cell is the favourites filter, as the test below uses it; no event is a
        // favourite yet, so the empty favourites layout shows.
        filter(tabs, 0, R.id.spinner_item_right);
        assertEquals(View.VISIBLE, page.findViewById(R.id.event_favorites_empty_layout).getVisibility());
    }

    @Test
    public void theSearchsClearButtonShowsAllEventsAgain() throws Exception {
        preloadContent();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        View page = selectTab(tabs, "Events").getView();
        // Kept before searching, to compare against after the clear.
        List<String> all = rows(page);
        ((EditText) page.findViewById(R.id.event_search)).setText("zebra");
        // No event name matches, so the list has no rows and shows its empty view.
        assertTrue(rows(page).isEmpty());
        // The empty list's own search field, with its clear button.
        page.findViewById(R.id.events_list_empty_view).findViewById(R.id.event_search_clear_clickable_area).performClick();
        // The clear must bring back the same rows in the same order.
        assertEquals(all, rows(page));
    }

    @Test
    public void searchWithinTheFavouritesKeepsBothConditions() throws Exception {
        preloadContent();
        Event jazz = event(1);
        // Marked in the database before the tab is built, so the tab reads it as a favourite when
        // it loads.
        jazz.isFavorite = true;
        db().getEventDao().update(jazz);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        EventCalendarFragment fragment = selectTab(tabs, "Events");
        filter(tabs, 0, R.id.spinner_item_right);

        ((EditText) fragment.getView().findViewById(R.id.event_search)).setText("concert");
        // The search matches an event that is not a favourite, so with both conditions kept
        // nothing is left.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.event_favorites_empty_layout).getVisibility());
        ((EditText) fragment.getView().findViewById(R.id.event_search)).setText("Gardens");
        assertTrue(rows(fragment.getView()).contains("Jazz in the Gardens"));
    }

    @Test
    public void eventPageShowsItsDatesOpensItsVenueAndKeepsItsFavourite() throws Exception {
        preloadContent();
        Event jazz = event(1);
        // The page is opened by the database _id, as the events list does.
        EventActivity page = Robolectric.buildActivity(EventActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("content_autoid", jazz._id)).setup().get();

        assertEquals("Jazz in the Gardens", ((TextView) page.findViewById(R.id.event_title)).getText().toString());
        String dates = ((TextView) page.findViewById(R.id.event_dates)).getText().toString();
        // In the events' time zone, whatever the device's.
        assertEquals("Jul 2, 7:00 PM - 9:00 PM\nJul 3, 7:00 PM - 9:00 PM", dates);
        assertEquals("Tivoli Gardens", ((TextView) page.findViewById(R.id.event_place_name)).getText().toString());

        page.findViewById(R.id.event_location_layout).performClick();
        Intent venue = shadowOf(page).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), venue.getComponent().getClassName());
        // The venue is passed by the place's _id, looked up here from its content id 101.
        assertEquals(db().getPlaceDao().queryForEq("id", 101).get(0)._id, venue.getIntExtra("content_autoid", 0));

        page.findViewById(R.id.event_action_button_left).findViewById(R.id.centered_button).performClick();
        // Re-reads the event from the database, so this checks that the tap saved the favourite,
        // not just changed a field in memory.
        assertTrue(event(1).isFavorite);

        page.findViewById(R.id.event_action_button_booking).findViewById(R.id.centered_button).performClick();
        // The booking button starts an intent whose data is the event's booking link.
        assertEquals("https://www.example.com/tickets/1", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEventsPageShowsTheDayInTheEventsTimeZoneOnADeviceFarEast() throws Exception {
        preloadContent();
        Event concert = event(2);
        // The database keeps its dates as text in the zone each thread first read them in: this
        // one reads them before the device moves.
        db().getEventDao().getDatesForEvent(concert);
        // Saved so the finally block can put the JVM-wide default back even when an assertion
        // fails.
        TimeZone device = TimeZone.getDefault();
        // 10 PM in Copenhagen is 5 AM of the next day in Tokyo.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // The page is built after the default has moved, so all of its formatting runs with
            // the far-east zone as the device zone.
            EventActivity page = Robolectric.buildActivity(EventActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("content_autoid", concert._id)).setup().get();
            assertEquals("Jul 3, 10:00 PM - 11:59 PM", ((TextView) page.findViewById(R.id.event_dates)).getText().toString());
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void theEventsTabGroupsTheDaysInTheEventsTimeZoneOnADeviceFarWest() throws Exception {
        preloadContent();
        // As above: the dates are read before the device moves.
        db().getEventDao().getDatesForEvent(event(3));
        TimeZone device = TimeZone.getDefault();
        // 11 AM in Copenhagen is 11 PM of the day before in Honolulu.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        try {
            // The tabs are built after the move, so the list and the strip group the days with the
            // far-west zone as the device zone.
            TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
            View page = selectTab(tabs, "Events").getView();
            assertEquals(Arrays.asList("Friday, Jul 2", "Jazz in the Gardens", "Saturday, Jul 3", "Jazz in the Gardens",
                    "Late-night concert", "Sunday, Jul 4", "Sunday food market"), rows(page));
            RecyclerView strip = (RecyclerView) page.findViewById(R.id.event_calendar_slider);
            List<String> days = new ArrayList<>();
            // Reads the laid-out day cells of the strip; all three days are expected, in order.
            for (int i = 0; i < strip.getChildCount(); i++) {
                days.add(((TextView) strip.getChildAt(i).findViewById(R.id.calendar_date)).getText().toString());
            }
            assertEquals(Arrays.asList("Jul 2", "Jul 3", "Jul 4"), days);
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void anEventNoLongerThereClosesItsPage() throws Exception {
        preloadContent();
        // As the events list opens an event that a sync has since removed.
        int gone = event(3)._id;
        // Deleted by primary key, so the _id held above now points at nothing.
        db().getEventDao().deleteById(gone);
        // Only create() runs: the page must call finish from onCreate itself.
        EventActivity page = Robolectric.buildActivity(EventActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("content_autoid", gone)).create().get();
        assertTrue(page.isFinishing());
    }
}
