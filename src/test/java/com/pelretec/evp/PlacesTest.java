/*
 * Robolectric tests of the place screens on the preloaded content: the Highlights, Explore and
 * Favorites tabs of TabActivity, a place's page in ViewPlaceActivity, and its photo slider in
 * ViewPlaceImagesActivity. Each test first calls preloadContent, then builds activities through
 * Robolectric and drives them with clicks, menu actions, touch events and posts on the
 * application's database event bus. It checks the results in views, in the intents the screens
 * start, and in database rows. Changes are written through the PandaDbHelper from db(), so a
 * screen sees them only after it reloads, which comes from pause and resume or a
 * DatabaseContentUpdatedEvent. Where a screen posts its work to the main looper, the looper is
 * idled before the views are read.
 */
package com.pelretec.evp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelretec.AppTestBase;
import com.pelretec.evp.activities.EventActivity;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.evp.activities.ViewPlaceImagesActivity;
import com.pelretec.evp.fragments.FavoritePlacesFragment;
import com.pelretec.evp.fragments.MapListFragment;
import com.pelretec.evp.fragments.MapListPlacesFragment;
import com.pelretec.panda.TouchableImageView;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The place tabs and a place's page, on the preloaded content.
 */
public class PlacesTest extends AppTestBase {

    /**
     * Asks OpenHelperManager for the helper on each call rather than keeping it in a field, so
     * every lookup and update goes through the current test application's helper.
     */
    private PandaDbHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), PandaDbHelper.class);
    }

    /**
     * Looks a place up by its content id, not by its _id row key; get(0) throws
     * IndexOutOfBoundsException when no row has that id, which fails the test. Content id 101 is
     * Tivoli Gardens and 102 is Glyptotek.
     */
    private Place place(int id) throws Exception {
        return db().getPlaceDao().queryForEq("id", id).get(0);
    }

    /**
     * The Highlights grid must count three places from groups 11 and 13. Clicking Glyptotek's cell
     * must start ViewPlaceActivity with that place's row _id, and the toolbar's map action must
     * start GroupMapActivity with both group ids and the tab title.
     */
    @Test
    public void highlightsTabShowsThePlacesOfItsGroupsOpensOneAndShowsThemOnAMap() throws Exception {
        preloadContent();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        MapListPlacesFragment fragment = selectTab(tabs, "Highlights");
        // The Explore page built beside it keeps its group spinner off this page's toolbar.
        assertEquals(1, ((LinearLayout) tabs.findViewById(R.id.toolbar_content)).getChildCount());

        // group_ids "11,13": the sights and the harbour walk, Tivoli being in both.
        RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.fragment_places_gridview);
        // Names are read from the laid-out children, so they cover only the cells the RecyclerView
        // has bound; the adapter count checks the full total of three, and containsAll only asks
        // for the two named places.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.staggeredgriditem_place_placename)).getText().toString());
        }
        assertEquals(3, grid.getAdapter().getItemCount());
        assertTrue(names.containsAll(Arrays.asList("Tivoli Gardens", "Glyptotek")));

        // indexOf works as a child position because names was filled in child order.
        grid.getChildAt(names.indexOf("Glyptotek")).performClick();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries the database _id, not the content id 102 that was used for the
        // lookup.
        assertEquals(place(102)._id, opened.getIntExtra("content_autoid", 0));

        ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_button_show_map, 0);
        Intent map = shadowOf(tabs).getNextStartedActivity();
        assertEquals(GroupMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(-4, map.getIntExtra("content_autoid", 0));
        // Here groupIDs is a list of strings holding the content ids "11" and "13", in that order.
        assertEquals(Arrays.asList("11", "13"), map.getStringArrayListExtra("groupIDs"));
        assertEquals("Highlights", map.getStringExtra("title"));
    }

    /**
     * Opens Tivoli's page as another screen would, with content_autoid set to the row _id. It
     * checks the text fields and the image count of 2, then toggles the favourite and opens the
     * first event.
     */
    @Test
    public void placePageShowsThePlaceKeepsItsFavouriteAndOpensItsEvent() throws Exception {
        preloadContent();
        Place tivoli = place(101);
        ViewPlaceActivity page = Robolectric.buildActivity(ViewPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPlaceActivity.class).putExtra("content_autoid", tivoli._id)).setup().get();

        assertEquals("Tivoli Gardens", ((TextView) page.findViewById(R.id.place_title)).getText().toString());
        // Compared with the model's own presentation string, so this checks that the page uses it
        // rather than any fixed format.
        assertEquals(tivoli.getTagsPresentationString(), ((TextView) page.findViewById(R.id.place_tags_textview)).getText().toString());
        assertEquals("The old pleasure garden by the central station.", ((TextView) page.findViewById(R.id.place_description)).getText().toString().trim());
        assertEquals("S-train to Copenhagen Central", ((TextView) page.findViewById(R.id.activity_place_item_transport).findViewById(R.id.content)).getText().toString());
        assertEquals("2", ((TextView) page.findViewById(R.id.tv_images_number)).getText().toString());

        // The header image comes from the app's cloud.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) page.findViewById(R.id.place_imageview)).contains("/triptale/image/upload/"));

        // Re-reading place(101) after the click shows that the favourite was written to the
        // database, not only shown on the page.
        page.findViewById(R.id.place_action_button_left).findViewById(R.id.centered_button).performClick();
        assertTrue(place(101).isFavorite);

        RecyclerView events = (RecyclerView) page.findViewById(R.id.activity_place_event_list);
        assertEquals("Jazz in the Gardens", ((TextView) events.getChildAt(0).findViewById(R.id.listitem_event_name_textview)).getText().toString());
        events.getChildAt(0).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
        // The event row with content id 1 must be the one the first list item opens, passed on by
        // its _id.
        assertEquals(db().getEventDao().queryForEq("id", 1).get(0)._id, opened.getIntExtra("content_autoid", 0));
    }

    @Test
    public void leavingAPlaceByUpStopsItsAudioGuide() throws Exception {
        preloadContent();
        Context app = RuntimeEnvironment.getApplication();
        Place tivoli = place(101);
        // The guide is set and saved before the page is built, so the page finds an audio guide
        // when it loads the place.
        tivoli.audioGuide = "cph-top-venues.mp3";
        db().getPlaceDao().update(tivoli);
        // Robolectric plays no sound: its media player is told the length of the guide, a bundled
        // raw file standing in for one.
        int raw = app.getResources().getIdentifier("cph_top_venues", "raw", app.getPackageName());
        // The data source is the android.resource URI of the raw file. Registering it with a
        // duration of 60000 ms is what gives the 1:00 total in the time text.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ViewPlaceActivity page = Robolectric.buildActivity(ViewPlaceActivity.class,
                new Intent(app, ViewPlaceActivity.class).putExtra("content_autoid", tivoli._id)).setup().get();
        TextView time = (TextView) page.findViewById(R.id.playback_time);

        page.findViewById(R.id.play).performClick();
        // Three seconds of looper time let the playback updates run; the pattern accepts 0:02 or
        // 0:03 of the 1:00 total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String played = time.getText().toString();
        assertTrue(played, played.matches("0:0[23] / 1:00"));
        // Up, as the action bar hands it to the page.
        shadowOf(page).clickMenuItem(android.R.id.home);
        // Up from the action bar must finish the page.
        assertTrue(page.isFinishing());
        // Another three seconds after finishing, the time text must not have moved, which shows
        // playback stopped when the page was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(played, time.getText().toString());
    }

    /** The favourite label of the grid's cell for this place. */
    private static ImageView favouriteLabel(RecyclerView grid, String place) {
        // Searches only the bound children, matching on the name text. It throws AssertionError
        // when no cell matches, so a missing place fails the test instead of returning null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (place.equals(((TextView) grid.getChildAt(i).findViewById(R.id.staggeredgriditem_place_placename)).getText().toString())) {
                return (ImageView) grid.getChildAt(i).findViewById(R.id.staggeredgriditem_place_isfavoriteimage);
            }
        }
        throw new AssertionError("no cell " + place);
    }

    /**
     * Glyptotek's image is renamed without an extension and Tivoli is made a favourite, then the
     * Highlights grid is checked. After Tivoli is un-favourited, a tap on a cell bound for the old
     * list must open nothing until the grid is redrawn, and after the redraw Tivoli's label must
     * be empty.
     */
    @Test
    public void highlightsShowAnImageNamedWithoutExtensionAndALabelOnlyOnFavouritesAndIgnoreATapBeforeARedraw() throws Exception {
        preloadContent();
        // Glyptotek's image, named in the cloud without a file extension.
        Image image = db().getImageDao().queryForEq("uuid", "img-vesterbro").get(0);
        image.imageUrl = "vesterbro";
        db().getImageDao().update(image);
        Place tivoli = place(101);
        tivoli.isFavorite = true;
        db().getPlaceDao().update(tivoli);
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        RecyclerView grid = (RecyclerView) selectTab(controller.get(), "Highlights").getView().findViewById(R.id.fragment_places_gridview);
        // All three cells are bound children here, so favouriteLabel can reach Tivoli's.
        assertEquals(3, grid.getChildCount());
        assertNotNull(favouriteLabel(grid, "Tivoli Gardens").getDrawable());

        // Tivoli is made no favourite on its page; back on the tabs, the places are reloaded.
        tivoli.isFavorite = false;
        db().getPlaceDao().update(tivoli);
        // Pause then resume stands in for coming back from the place's page, which reloads the
        // places.
        controller.pause().resume();
        // A tap before the grid is redrawn for them opens nothing.
        grid.getChildAt(0).performClick();
        // The tap lands on a cell from before the reload, and no activity may start from it.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Idling runs the redraw; only after it does Tivoli's label lose its drawable.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(favouriteLabel(grid, "Tivoli Gardens").getDrawable());
    }

    @Test
    public void exploreTabFollowsAnUpdateAfterTheUserAllowedTheLocationInTheSettings() throws Exception {
        preloadContent();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        ListView list = (ListView) selectTab(tabs, "Explore").getView().findViewById(R.id.fragment_base_list_view);
        // Allowed while the tabs are open: the tab has no location client to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Place tivoli = place(101);
        tivoli.name = "Tivoli";
        db().getPlaceDao().update(tivoli);
        ((PandaApplication) RuntimeEnvironment.getApplication()).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        assertEquals(Arrays.asList("Glyptotek", "Meatpacking District", "Tivoli", "Værnedamsvej"), listedPlaces(list));
    }

    /**
     * It checks that the list and the map agree after recreate() and that Highlights still counts
     * three. Nothing is asserted after the last post, so the end of the test passes if posting to
     * destroyed tabs throws nothing.
     */
    @Test
    public void exploreMapAndHighlightsKeepTheirPlacesWhenTheScreenIsRecreatedAndTheTabsIgnoreUpdatesOnceClosed() throws Exception {
        preloadContent();
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        selectTab(controller.get(), "Explore");
        // As after a rotation: the page and its Google map come back from the saved state.
        controller.recreate();
        MapListFragment explore = selectTab(controller.get(), "Explore");
        ListView list = (ListView) explore.getView().findViewById(R.id.fragment_base_list_view);
        // MapsTest's helpers read the places from the map child fragment tagged groupMapFrag; the
        // list and the map must name the same places in the same order.
        assertEquals(listedPlaces(list), MapsTest.names(MapsTest.mapPlaces(explore.getChildFragmentManager().findFragmentByTag("groupMapFrag"))));
        MapListPlacesFragment highlights = selectTab(controller.get(), "Highlights");
        assertEquals(3, ((RecyclerView) highlights.getView().findViewById(R.id.fragment_places_gridview)).getAdapter().getItemCount());

        // A sync that ends after the user left the section reaches none of its closed tabs.
        controller.pause().stop().destroy();
        ((PandaApplication) RuntimeEnvironment.getApplication()).getDbEventBus().post(new DatabaseContentUpdatedEvent());
    }

    @Test
    public void exploreFollowsAnUpdateAfterThePagerOrARotationRebuiltItsPageAndOneCameWhileItHadNone() throws Exception {
        preloadContent();
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // Explore is built beside Highlights; three pages away the pager drops its views, and a
        // sync ends meanwhile.
        selectTab(controller.get(), "Highlights");
        // Jumping straight to item 6 without smooth scrolling moves the pager far enough from
        // Highlights and Explore that their views are dropped before the update is posted.
        pager.setCurrentItem(6, false);
        Place tivoli = place(101);
        tivoli.name = "Tivoli";
        db().getPlaceDao().update(tivoli);
        ((PandaApplication) RuntimeEnvironment.getApplication()).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        // Back beside it, Explore builds its page again and follows the next update.
        selectTab(controller.get(), "Highlights");
        ((PandaApplication) RuntimeEnvironment.getApplication()).getDbEventBus().post(new DatabaseContentUpdatedEvent());

        // Away again, the screen is rotated: Explore comes back without its views, then an update ends.
        pager.setCurrentItem(6, false);
        // recreate() while on item 6 brings Explore back as a fragment without a view. The update
        // posted after it must still reach the list once selectTab builds the page.
        controller.recreate();
        tivoli.name = "Tivoli Garden";
        db().getPlaceDao().update(tivoli);
        ((PandaApplication) RuntimeEnvironment.getApplication()).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        ListView list = (ListView) selectTab(controller.get(), "Explore").getView().findViewById(R.id.fragment_base_list_view);
        assertEquals(Arrays.asList("Glyptotek", "Meatpacking District", "Tivoli Garden", "Værnedamsvej"), listedPlaces(list));
        // Its groups spinner shows once it has built its page.
        LinearLayout toolbarContent = (LinearLayout) controller.get().findViewById(R.id.toolbar_content);
        // The groups spinner is the last child of the toolbar's content row.
        assertTrue(toolbarContent.getChildAt(toolbarContent.getChildCount() - 1) instanceof Spinner);
    }

    /**
     * Skips the header views, so the first entry is the first place. Each item is cast to Place,
     * and a row that is not a Place would throw ClassCastException.
     */
    private static List<String> listedPlaces(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((Place) list.getItemAtPosition(i)).name);
        }
        return names;
    }

    /**
     * With no active network, Explore is first filtered by the Harbour walk group through the
     * toolbar spinner, then by a search for "tivoli". The only result must open its page, and a
     * tap on the offline mini map must open the full map for group 13.
     */
    @Test
    public void exploreTabFiltersByGroupAndNameOpensAPlaceAndItsMiniMapOpensTheFullMap() throws Exception {
        preloadContent();
        // No network: the header shows the bundled offline map.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        selectTab(tabs, "Highlights");
        MapListFragment fragment = selectTab(tabs, "Explore");
        ListView list = (ListView) fragment.getView().findViewById(R.id.fragment_base_list_view);
        assertEquals(Arrays.asList("Glyptotek", "Meatpacking District", "Tivoli Gardens", "Værnedamsvej"), listedPlaces(list));

        LinearLayout toolbarContent = (LinearLayout) tabs.findViewById(R.id.toolbar_content);
        Spinner groups = (Spinner) toolbarContent.getChildAt(toolbarContent.getChildCount() - 1);
        // Selects by item text rather than by a fixed position; if several items matched, the last
        // one would stay selected.
        for (int i = 0; i < groups.getCount(); i++) {
            if ("Harbour walk".equals(groups.getItemAtPosition(i))) {
                groups.setSelection(i);
            }
        }
        // Idling lets the new selection take effect before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Islands Brygge Harbour Bath", "Tivoli Gardens"), listedPlaces(list));

        SearchView search = (SearchView) MenuItemCompat.getActionView(((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        // Submitting the query narrows Harbour walk's two places to Tivoli Gardens, and the header
        // names the group filter in capitals.
        search.setQuery("tivoli", true);
        assertEquals(Arrays.asList("Tivoli Gardens"), listedPlaces(list));
        assertEquals("RESULTS - HARBOUR WALK", ((TextView) list.findViewById(R.id.explore_header_text_view)).getText().toString());

        // Position 1 counts the list's header view, so it is the first and only result, Tivoli
        // Gardens.
        list.performItemClick(null, 1, 0);
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(place(101)._id, opened.getIntExtra("content_autoid", 0));

        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (1, 1) is the tap the offline map view acts on; it must pass the
        // _id of group 13.
        list.findViewById(R.id.explore_map_view_offline).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent map = shadowOf(tabs).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(db().getPlaceGroupDao().queryForEq("id", 13).get(0)._id, map.getIntExtra("groupId", 0));
    }

    @Test
    public void exploreListsAPlaceOfTwoGroupsOnceAndClosingTheSearchShowsAllAgain() throws Exception {
        preloadContent();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        ListView list = (ListView) selectTab(tabs, "Explore").getView().findViewById(R.id.fragment_base_list_view);
        // Glyptotek is in Sights and in Food and drink.
        List<String> all = Arrays.asList("Glyptotek", "Meatpacking District", "Tivoli Gardens", "Værnedamsvej");
        assertEquals(all, listedPlaces(list));

        // A tap on what the toolbar shows for the search opens it.
        Toolbar toolbar = (Toolbar) tabs.findViewById(R.id.toolbar);
        // The view shown for action_search may be the SearchView itself or another view for the
        // collapsed item. A SearchView is opened through its search_button, and anything else by a
        // plain click.
        View shown = toolbar.findViewById(R.id.action_search);
        (shown instanceof SearchView ? shown.findViewById(R.id.search_button) : shown).performClick();
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        search.setQuery("glypto", true);
        assertEquals(Arrays.asList("Glyptotek"), listedPlaces(list));
        // A query that matches nothing must leave an empty list rather than the last results.
        search.setQuery("nothing like it", true);
        assertTrue(listedPlaces(list).isEmpty());

        // Its close button empties the field, then closes it.
        View close = search.findViewById(R.id.search_close_btn);
        // At most two clicks are made, one to clear the text and one to close the search. The loop
        // stops early once the button is no longer visible.
        for (int i = 0; i < 2 && close.getVisibility() == View.VISIBLE; i++) {
            close.performClick();
        }
        assertEquals(all, listedPlaces(list));
    }

    @Test
    public void favouritesTabShowsItsEmptyScreenThenTheFavouritePlaces() throws Exception {
        preloadContent();
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        FavoritePlacesFragment fragment = selectTab(controller.get(), "Favorites");
        // Before any place is a favourite, the fragment shows the empty screen's image.
        assertNotNull(fragment.getView().findViewById(R.id.image_empty_view));

        // A place is made a favourite on its page; back on the tabs, the tab shows it.
        Place tivoli = place(101);
        tivoli.isFavorite = true;
        db().getPlaceDao().update(tivoli);
        // Pause and resume reload the favourites, and idling lets the grid bind the new cell.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.fragment_places_gridview);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Tivoli Gardens", ((TextView) grid.getChildAt(0).findViewById(R.id.staggeredgriditem_place_placename)).getText().toString());
    }

    /**
     * Walks the view tree depth first and records the loading URI that ImageLoader holds for each
     * TouchableImageView, so slides nested at any depth inside the slider are found.
     */
    private static void collectSlides(View view, List<String> uris) {
        if (view instanceof TouchableImageView) {
            uris.add(ImageLoader.getInstance().getLoadingUriForView((ImageView) view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSlides(((ViewGroup) view).getChildAt(i), uris);
            }
        }
    }

    @Test
    public void tappingThePlacesImageShowsItsPhotosFromTheAppsCloud() throws Exception {
        preloadContent();
        ViewPlaceActivity page = Robolectric.buildActivity(ViewPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPlaceActivity.class).putExtra("content_autoid", place(101)._id)).setup().get();
        // The tap only records the started intent; the test builds ViewPlaceImagesActivity from
        // that intent itself.
        page.findViewById(R.id.place_imageview).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        ViewPlaceImagesActivity photos = Robolectric.buildActivity(ViewPlaceImagesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        SliderLayout slider = (SliderLayout) photos.findViewById(R.id.slider);
        assertEquals(0, slider.getCurrentPosition());
        // Without animation, the slider moves from position 0 to 1 at once.
        slider.moveNextPosition(false);
        assertEquals(1, slider.getCurrentPosition());
        List<String> uris = new ArrayList<>();
        collectSlides(slider, uris);
        assertTrue(uris.size() >= 2);
        for (String uri : uris) {
            assertTrue(uri, uri.contains("/triptale/image/upload/"));
        }
        // At least one slide loads concert.png.
        assertTrue(uris.stream().anyMatch(u -> u.contains("concert.png")));

        photos.findViewById(R.id.close_button).performClick();
        assertTrue(photos.isFinishing());
    }

    @Test
    public void aPlaceWhoseImagesOrItselfAreGoneShowsNoPhotosOrClosesItsPage() throws Exception {
        preloadContent();
        Place tivoli = place(101);
        ViewPlaceActivity page = Robolectric.buildActivity(ViewPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPlaceActivity.class).putExtra("content_autoid", tivoli._id)).setup().get();
        page.findViewById(R.id.place_imageview).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();

        // A sync removed the place's images after its page showed them.
        db().getPlaceImageDao().delete(db().getPlaceImageDao().queryForEq("place", tivoli._id));
        ViewPlaceImagesActivity photos = Robolectric.buildActivity(ViewPlaceImagesActivity.class, intent).setup().get();
        List<String> uris = new ArrayList<>();
        collectSlides(photos.findViewById(R.id.slider), uris);
        assertTrue(uris.isEmpty());
        photos.findViewById(R.id.close_button).performClick();
        assertTrue(photos.isFinishing());

        // And then the place itself.
        db().getPlaceDao().deleteById(tivoli._id);
        ViewPlaceActivity gone = Robolectric.buildActivity(ViewPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPlaceActivity.class).putExtra("content_autoid", tivoli._id)).create().get();
        assertTrue(gone.isFinishing());
    }
}
