/*
 * Covers the place-group screens on the preloaded content: the Groups, Themes and States tabs, the
 * sub-groups screen, a group's page, all places and the favourites. Lists and grids are read
 * through their adapters, and taps go through performItemClick or touch events; the started intent
 * is then read from the activity's shadow rather than launched. A content update is simulated by
 * editing rows through the DAOs and posting a DatabaseContentUpdatedEvent on the app's db event
 * bus. openTabs() preloads only when the database holds no groups, and mapPlaces and names come
 * from MapsTest.
 */
package com.pelretec.evp;

import static com.pelretec.evp.MapsTest.mapPlaces;
import static com.pelretec.evp.MapsTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mapbox.mapboxsdk.views.MapView;
import com.pelretec.AppTestBase;
import com.pelretec.evp.activities.AllGroupActivity;
import com.pelretec.evp.activities.FavoritePlacesActivity;
import com.pelretec.evp.activities.GroupActivity;
import com.pelretec.evp.activities.GroupedGroupsActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.fragments.GroupedGroupsFragment;
import com.pelretec.evp.fragments.MappedGroupsFragment;
import com.pelretec.evp.fragments.ThemesFragment;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browsing the place groups on the preloaded content: the Groups, Themes and States tabs, a group's
 * sub-groups, a group's page, all places and the favourites.
 */
public class GroupsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);

    @Test
    public void groupsTabListsTheModulesGroupsAndEachRowOpensItsScreen() throws Exception {
        TabActivity tabs = openTabs();
        ListView list = (ListView) selectTab(tabs, "Groups").getView().findViewById(R.id.fragment_groups_listview);
        // The top level has no parent group for a Popular row to open.
        assertEquals(Arrays.asList("All places", "Favorites", "Explore Vesterbro", "Harbour walk"), rows(list, R.id.listitem_group_name));
        // Each tap takes the next started intent off the shadow's queue, so a later tap never sees
        // the screen that an earlier one started.
        assertEquals(AllGroupActivity.class.getName(), tap(tabs, list, 0).getComponent().getClassName());
        assertEquals(FavoritePlacesActivity.class.getName(), tap(tabs, list, 1).getComponent().getClassName());
        Intent subGroups = tap(tabs, list, 2);
        assertEquals(GroupedGroupsActivity.class.getName(), subGroups.getComponent().getClassName());
        // A group with sub-groups opens the sub-groups screen, with its _id under "parentId",
        // while a group page gets it under "content_autoid".
        assertEquals(group(10)._id, subGroups.getIntExtra("parentId", 0));
        Intent walk = tap(tabs, list, 3);
        assertEquals(GroupActivity.class.getName(), walk.getComponent().getClassName());
        assertEquals(group(13)._id, walk.getIntExtra("content_autoid", 0));
        assertEquals("places", walk.getStringExtra("module"));
    }

    @Test
    public void subGroupsScreenListsTheChildrenAndPopularOpensTheirPlaces() throws Exception {
        preloadContent();
        PlaceGroup explore = group(10);
        // Glyptotek is in both Sights and Food and drink.
        Place glyptotek = db.getPlaceDao().queryForEq("id", 102).get(0);
        // A featured place is what the Popular row gathers; this one belongs to two sub-groups.
        glyptotek.isFeatured = true;
        db.getPlaceDao().update(glyptotek);
        // As the Groups tab starts it.
        GroupedGroupsActivity activity = Robolectric.buildActivity(GroupedGroupsActivity.class,
                new Intent(app, GroupedGroupsActivity.class).putExtra("parentId", explore._id)).setup().get();
        assertEquals("Explore Vesterbro", title(activity));
        ListView list = (ListView) activity.findViewById(R.id.fragment_groups_listview);
        assertEquals(Arrays.asList("All places", "Popular", "Sights", "Food and drink"), rows(list, R.id.listitem_group_name));

        // Popular is the second row; it opens a GroupActivity for the parent group's _id, titled
        // with the favourites string.
        Intent popular = tap(activity, list, 1);
        assertEquals(explore._id, popular.getIntExtra("content_autoid", 0));
        GroupActivity page = Robolectric.buildActivity(GroupActivity.class, popular).setup().get();
        assertEquals(app.getString(R.string.tab_title_favorites), title(page));
        // The featured places of its sub-groups, each once.
        assertEquals(Arrays.asList("Tivoli Gardens", "Glyptotek", "Meatpacking District"), cells(grid(page)));
    }

    @Test
    public void subGroupsScreenKeepsItsRowsAndTheirColoursAfterAContentUpdate() throws Exception {
        preloadContent();
        GroupedGroupsActivity activity = Robolectric.buildActivity(GroupedGroupsActivity.class,
                new Intent(app, GroupedGroupsActivity.class).putExtra("parentId", group(10)._id)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.fragment_groups_listview);
        // As a sync ending posts it.
        ((PandaApplication) app).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        assertEquals(Arrays.asList("All places", "Popular", "Sights", "Food and drink"), rows(list, R.id.listitem_group_name));

        // A group's row that reuses the Popular row's view.
        int popular = list.getHeaderViewsCount() + 1;
        // Asks for the next row's view with the Popular row's view passed as convertView, so the
        // adapter must reset the text colour when it reuses a view.
        View reused = list.getAdapter().getView(popular + 1, list.getAdapter().getView(popular, null, list), list);
        assertEquals(app.getColor(R.color.view_place_title), ((TextView) reused.findViewById(R.id.listitem_group_name)).getCurrentTextColor());
    }

    @Test
    public void themesTabShowsGroupCardsWithTheFirstRoutesLength() throws Exception {
        TabActivity tabs = openTabs();
        ListView list = (ListView) selectTab(tabs, "Themes").getView().findViewById(R.id.themes_list_view);
        assertEquals(Arrays.asList("Explore Vesterbro", "Harbour walk"), rows(list, R.id.listitem_theme_name_text));
        // Built with a null convertView, so the card is freshly inflated for this check.
        TextView walkLength = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.listitem_theme_lenght_text);
        // The expected text comes from the first child route's own lengthString(), so the length
        // itself is not written into the test.
        assertEquals(group(13).childRoutes.iterator().next().lengthString(), walkLength.getText().toString());
        // The first card's length view is GONE.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.listitem_theme_lenght_text).getVisibility());

        // As on the Groups tab, the card with sub-groups passes "parentId" and the other card
        // passes "content_autoid".
        assertEquals(group(10)._id, tap(tabs, list, 0).getIntExtra("parentId", 0));
        assertEquals(group(13)._id, tap(tabs, list, 1).getIntExtra("content_autoid", 0));
    }

    /** Both fragments' newInstance hand on the group whose subgroups they list. */
    @Test
    public void newInstanceListsTheGivenGroupsSubgroups() throws Exception {
        preloadContent();
        int explore = group(10)._id;
        // Each fragment is placed in a bare host activity, so only the argument given to
        // newInstance tells it which group to list.
        ListView groups = host(GroupedGroupsFragment.newInstance(explore)).findViewById(R.id.fragment_groups_listview);
        assertEquals(Arrays.asList("All places", "Popular", "Sights", "Food and drink"), rows(groups, R.id.listitem_group_name));
        ListView themes = host(ThemesFragment.newInstance(explore)).findViewById(R.id.themes_list_view);
        // The themes list shows only the sub-groups, without the All places and Popular rows that
        // the groups list adds.
        assertEquals(Arrays.asList("Sights", "Food and drink"), rows(themes, R.id.listitem_theme_name_text));
        // As a sync ending posts it: each keeps its group's subgroups.
        ((PandaApplication) app).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        assertEquals(Arrays.asList("All places", "Popular", "Sights", "Food and drink"), rows(groups, R.id.listitem_group_name));
        assertEquals(Arrays.asList("Sights", "Food and drink"), rows(themes, R.id.listitem_theme_name_text));
    }

    @Test
    public void subGroupsScreenOfAGroupWithoutImagesOpensUnderAPlainHeader() throws Exception {
        preloadContent();
        PlaceGroup explore = group(10);
        // It keeps its header file name, which names no bundled asset, and has no images.
        db.getGroupedGroupImageDao().delete(db.getGroupedGroupImageDao().queryForEq("place_group", explore._id));
        GroupedGroupsActivity activity = Robolectric.buildActivity(GroupedGroupsActivity.class,
                new Intent(app, GroupedGroupsActivity.class).putExtra("parentId", explore._id)).setup().get();
        assertEquals("Explore Vesterbro", title(activity));
        ListView list = (ListView) activity.findViewById(R.id.fragment_groups_listview);
        assertEquals(Arrays.asList("All places", "Popular", "Sights", "Food and drink"), rows(list, R.id.listitem_group_name));
    }

    @Test
    public void statesTabOpensTheTappedStatesGroup() throws Exception {
        preloadContent();
        // The test expects the "bayern" region to open the group that now carries that name, and
        // the "berlin" region, with no group named after it, to show the not-implemented toast.
        PlaceGroup bavaria = rename(group(10), "Bayern");
        TabActivity tabs = openTabs();
        View map = selectTab(tabs, "States").getView();

        touch(region(map, "bayern"));
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(GroupedGroupsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bavaria._id, opened.getIntExtra("parentId", 0));

        touch(region(map, "berlin"));
        // ShadowToast reports the text of the most recent toast shown in this test.
        assertEquals(app.getString(R.string.mapped_group_not_implemented), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statesTabFollowsContentUpdates() throws Exception {
        // The database holds no groups yet, so openTabs() preloads the content here.
        TabActivity tabs = openTabs();
        MappedGroupsFragment states = selectTab(tabs, "States");
        // Renamed after the tab has loaded its groups, so only the posted event can bring the new
        // name in.
        rename(group(10), "Bayern");
        ((PandaApplication) app).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        // The fragment's private list is read by reflection, because the check is on the groups it
        // holds, not on what it draws.
        Field groups = MappedGroupsFragment.class.getDeclaredField("mMappedGroups");
        groups.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (PlaceGroup group : (List<PlaceGroup>) groups.get(states)) {
            names.add(group.name);
        }
        assertTrue(names.contains("Bayern"));
    }

    @Test
    public void groupPageShowsTheGroupItsPlacesAndMapAndSharesIt() throws Exception {
        preloadContent();
        PlaceGroup walk = group(13);
        GroupActivity page = Robolectric.buildActivity(GroupActivity.class, groupIntent(walk)).setup().get();
        assertEquals("Harbour walk", title(page));
        assertEquals("From the station to the harbour bath", ((TextView) page.findViewById(R.id.activity_group_description)).getText().toString());
        // The grid and the map must both show the group's places, in the order getPlaces returns
        // them.
        assertEquals(names(walk.getPlaces(db)), cells(grid(page)));
        Fragment map = page.getSupportFragmentManager().findFragmentById(R.id.activity_group_mapcontainer);
        assertEquals(names(walk.getPlaces(db)), names(mapPlaces(map)));

        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void offlineGroupPageDrawsItsPlacesOnTheBundledMap() throws Exception {
        preloadContent();
        // With no active network the app sees no connection, so the page must show the offline map
        // view.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PlaceGroup walk = group(13);
        GroupActivity page = Robolectric.buildActivity(GroupActivity.class, groupIntent(walk)).setup().get();
        MapView map = (MapView) page.findViewById(R.id.activity_group_map_offline);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The offline map fills its overlay after the page is created, so the check polls the main
        // looper for up to 20 seconds until the first overlay has markers.
        idleUntil(() -> !map.getItemizedOverlays().isEmpty() && map.getItemizedOverlays().get(0).size() > 0);
        // One marker per place of the group.
        assertEquals(walk.getPlaces(db).size(), map.getItemizedOverlays().get(0).size());
    }

    @Test
    public void aRecreatedGroupPageHoldsOneMap() throws Exception {
        preloadContent();
        // As a rotation recreates them.
        Activity all = Robolectric.buildActivity(AllGroupActivity.class, new Intent(app, AllGroupActivity.class)).setup().recreate().get();
        Activity walk = Robolectric.buildActivity(GroupActivity.class, groupIntent(group(13))).setup().recreate().get();
        for (Activity page : Arrays.asList(all, walk)) {
            // The container must hold exactly one child, so recreation must not add a second map
            // view.
            assertEquals(1, ((ViewGroup) page.findViewById(R.id.activity_group_mapcontainer)).getChildCount());
        }
    }

    @Test
    public void allPlacesShowsEveryPlaceOfTheSectionAndFollowsAnUpdate() throws Exception {
        preloadContent();
        // As the Groups tab starts it.
        AllGroupActivity all = Robolectric.buildActivity(AllGroupActivity.class, new Intent(app, AllGroupActivity.class)).setup().get();
        assertEquals("All places", title(all));
        // The first section's places, by name.
        List<String> section = Arrays.asList("Glyptotek", "Islands Brygge Harbour Bath", "Meatpacking District", "Tivoli Gardens", "V\u00e6rnedamsvej");
        assertEquals(section, cells(grid(all)));
        assertEquals(section, names(mapPlaces(all.getSupportFragmentManager().findFragmentById(R.id.activity_group_mapcontainer))));

        // A sync renames a place while the screen is open: its grid and its map follow.
        Place tivoli = db.getPlaceDao().queryForEq("id", 101).get(0);
        tivoli.name = "Tivoli";
        // Saved through the DAO before the event is posted, as a sync would write it.
        db.getPlaceDao().update(tivoli);
        ((PandaApplication) app).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        List<String> renamed = Arrays.asList("Glyptotek", "Islands Brygge Harbour Bath", "Meatpacking District", "Tivoli", "V\u00e6rnedamsvej");
        // Both the grid and the map must re-read the places after the update.
        assertEquals(renamed, cells(grid(all)));
        assertEquals(renamed, names(mapPlaces(all.getSupportFragmentManager().findFragmentById(R.id.activity_group_mapcontainer))));
    }

    @Test
    public void favouritesShowTheFavouritePlacesOrTheEmptyScreen() throws Exception {
        preloadContent();
        Intent intent = new Intent(app, FavoritePlacesActivity.class);
        FavoritePlacesActivity none = Robolectric.buildActivity(FavoritePlacesActivity.class, intent).setup().get();
        assertEquals("Favorites", title(none));
        // The preloaded content has no favourite place, so the empty view shows.
        assertEquals(View.VISIBLE, none.findViewById(R.id.activity_favorites_empty_view).getVisibility());
        assertEquals(app.getString(R.string.favorite_places_empty_title), ((TextView) none.findViewById(R.id.title_view)).getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.group_layout).getVisibility());

        Place favourite = db.getPlaceDao().queryForEq("id", 102).get(0);
        favourite.isFavorite = true;
        db.getPlaceDao().update(favourite);
        // A second screen is built with the same intent; the favourites are read when the activity
        // is created.
        FavoritePlacesActivity one = Robolectric.buildActivity(FavoritePlacesActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, one.findViewById(R.id.group_layout).getVisibility());
        assertEquals(Arrays.asList("Glyptotek"), cells(grid(one)));
        assertEquals(Arrays.asList("Glyptotek"), names(mapPlaces(one.getSupportFragmentManager().findFragmentById(R.id.activity_group_mapcontainer))));
    }

    private TabActivity openTabs() throws Exception {
        // A count of 0 means preloadContent() has not run in this test yet.
        if (db.getPlaceGroupDao().countOf() == 0) {
            preloadContent();
        }
        // As the home screen starts it.
        Intent intent = new Intent(app, TabActivity.class).putExtra("multipleSectionBundle", true);
        // The "multipleSectionBundle" extra is set to true, as the home screen sets it.
        return Robolectric.buildActivity(TabActivity.class, intent).setup().get();
    }

    /** As the Groups tab opens a group through GroupActivityFactory. */
    private Intent groupIntent(PlaceGroup group) {
        // The host is only built, not created; it serves as the Context that the factory needs.
        Activity host = Robolectric.buildActivity(TabActivity.class).get();
        // The factory picks the target activity and its extras; the tests then build that activity
        // from the intent.
        return GroupActivityFactory.groupActivityControllerForGroup(host, group._id, "places");
    }

    private PlaceGroup group(int id) throws Exception {
        // Looks the group up by its content "id" column; get(0) throws when there is no such
        // group.
        return db.getPlaceGroupDao().queryForEq("id", id).get(0);
    }

    /**
     * Writes the new name through the DAO and returns the same object, whose _id stays unchanged.
     */
    private PlaceGroup rename(PlaceGroup group, String name) throws Exception {
        group.name = name;
        db.getPlaceGroupDao().update(group);
        return group;
    }

    private View host(Fragment fragment) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        // The container gets the id that the sub-groups screen uses for its fragment.
        container.setId(R.id.activity_grouped_groups_container);
        host.setContentView(container);
        // commitNow runs the transaction at once, so the fragment's view exists when this returns.
        host.getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();
        return fragment.getView();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Starts after the header views and inflates each row fresh with a null convertView, so rows
     * that are not laid out count too.
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** A tap on the row (counted below the list's header) and the screen it starts. */
    private static Intent tap(Activity activity, ListView list, int row) {
        int position = row + list.getHeaderViewsCount();
        // Passes no row view but the adapter's own id for that position.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The map's invisible button over the region. */
    private static View region(View map, String name) {
        ViewGroup frame = (ViewGroup) map.findViewById(R.id.activity_mappedgroup_mapcontainer);
        for (int i = 0; i < frame.getChildCount(); i++) {
            // String.valueOf turns a missing content description into "null", so views without one
            // are skipped instead of throwing.
            if (name.equals(String.valueOf(frame.getChildAt(i).getContentDescription()))) {
                return frame.getChildAt(i);
            }
        }
        throw new AssertionError("no region " + name);
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at (1,1) in the view's coordinates, with one timestamp, make a tap with
        // no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.fragment_places_gridview);
    }

    /** The names the grid's cells show. */
    @SuppressWarnings("unchecked")
    private static List<String> cells(RecyclerView grid) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each cell is created and bound through the adapter itself rather than taken from the
            // laid-out children, so items beyond the visible ones are read too.
            RecyclerView.ViewHolder cell = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(cell, i);
            names.add(((TextView) cell.itemView.findViewById(R.id.staggeredgriditem_place_placename)).getText().toString());
        }
        return names;
    }
}
