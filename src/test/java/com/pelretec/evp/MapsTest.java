/*
 * Tests each map screen against the preloaded content: the map tab offline and online, the group
 * map, the offline map for a group, an event or a place, the camping map, and the place page's map
 * fragment. Most tests preload content, optionally remove the network, start the screen as the
 * app's own screens do, and wait for markers or the hosted Google map view. Shared helpers do the
 * common work. mapTabController finds the map page by its title. markers takes the screen's own
 * overlay. tapToolTip and assertOpensItsPlace follow a marker to the place it opens. mapPlaces
 * reads the list an online fragment draws from.
 */
package com.pelretec.evp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;
import com.pelretec.AppTestBase;
import com.pelretec.evp.activities.CampingOfflineMapActivity;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.evp.fragments.MapFragment;
import com.pelretec.evp.fragments.OnlineMapFragment;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTCategory;

import net.triptale.base.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The maps on the preloaded content. Offline (no network, app_settings.use_offline_map) they draw
 * the bundled MBTiles map with a marker per place; online they host the Google map, which needs
 * Play services and so draws nothing here.
 */
public class MapsTest extends AppTestBase {

    /**
     * JUnit creates a new instance for each test, so each test gets these from the application
     * current at that point.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);

    @Test
    public void offlineMapTabShowsThePlacesAndATooltipOpensOne() throws Exception {
        TabActivity tabs = openMapTab(false);
        MapView map = (MapView) tabs.findViewById(R.id.map_view_offline);
        // Markers arrive after the map view exists, so the test waits for the first overlay before
        // counting.
        idleUntil(() -> !map.getItemizedOverlays().isEmpty());
        // Offline, the tile source must be the bundled MBTiles layer.
        assertTrue(map.getTileProvider().getTileSource() instanceof MBTilesLayer);
        // One marker per active place; places that are not active get none.
        assertEquals(db.getPlaceDao().queryForAllActive().size(), markers(map).size());
        assertOpensItsPlace(tabs, map);
    }

    @Test
    public void offlineMapTabHasItsPlacesAgainAfterComingBack() throws Exception {
        TabActivity tabs = openMapTab(false);
        MapView map = (MapView) tabs.findViewById(R.id.map_view_offline);
        idleUntil(() -> !map.getItemizedOverlays().isEmpty());
        assertOpensItsPlace(tabs, map);
        // The place opens over the tabs, and back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        shadowOf(Looper.getMainLooper()).idle();
        // After the resume the count must equal the places again, so markers are neither lost nor
        // added twice.
        assertEquals(db.getPlaceDao().queryForAllActive().size(), markers(map).size());
        assertOpensItsPlace(tabs, map);
    }

    @Test
    public void aContentUpdateRedrawsEachPlaceOnce() throws Exception {
        TabActivity tabs = openMapTab(false);
        MapView map = (MapView) tabs.findViewById(R.id.map_view_offline);
        idleUntil(() -> !map.getItemizedOverlays().isEmpty());
        ((PandaApplication) app).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        assertEquals(db.getPlaceDao().queryForAllActive().size(), markers(map).size());
    }

    @Test
    public void onlineMapTabHandsThePlacesToTheGoogleMap() throws Exception {
        TabActivity tabs = openMapTab(true);
        FrameLayout online = (FrameLayout) tabs.findViewById(R.id.map_view_online);
        idleUntil(() -> online.getChildCount() > 0);
        assertTrue(online.getChildAt(0) instanceof com.google.android.gms.maps.MapView);
        // Lists are compared, so the Google map must get the active places in the order the DAO
        // returns them.
        assertEquals(names(db.getPlaceDao().queryForAllActive()), names(mapPlaces(
                mapTab(tabs).getChildFragmentManager().findFragmentById(R.id.map_view_online))));
    }

    /**
     * Returns the first MapFragment among the pager's pages, or null if there is none, in which
     * case callers fail when they use the result.
     */
    private static MapFragment mapTab(TabActivity tabs) {
        for (Fragment page : tabs.getSupportFragmentManager().getFragments()) {
            if (page instanceof MapFragment) {
                return (MapFragment) page;
            }
        }
        return null;
    }

    private TabActivity openMapTab(boolean online) throws Exception {
        return mapTabController(online).get();
    }

    /**
     * Content and network state are set before the activity is built, so the tab sees them from
     * its first setup.
     */
    private ActivityController<TabActivity> mapTabController(boolean online) throws Exception {
        preloadContent();
        if (!online) {
            goOffline();
        }
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup();
        TabActivity tabs = controller.get();
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        // The page is chosen by its title instead of a fixed index. There is no break, so the last
        // matching page wins. If no page matches, the pager stays put and the wait below never
        // sees the map view.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (pager.getAdapter().getPageTitle(i).equals(app.getString(R.string.tab_title_map))) {
                pager.setCurrentItem(i);
            }
        }
        // This waits until the map page's layout is inflated; the online tests use the same wait.
        idleUntil(() -> tabs.findViewById(R.id.map_view_offline) != null);
        return controller;
    }

    @Test
    public void offlineMapTabOpensWhenNoPlaceHasCoordinatesYet() throws Exception {
        preloadContent();
        // This covers every place, active or not, at latitude and longitude 0.
        for (Place place : db.getPlaceDao().queryForAll()) {
            place.latitude = 0;
            place.longitude = 0;
            db.getPlaceDao().update(place);
        }
        MapView map = (MapView) openMapTab(false).findViewById(R.id.map_view_offline);
        idleUntil(() -> !map.getItemizedOverlays().isEmpty());
        // The screen still adds its overlay, which the wait sees, but a place at 0,0 counts as
        // having no coordinates and gets no marker.
        assertEquals(0, markers(map).size());
    }

    @Test
    public void offlineMapTabHasItsPlacesAgainAfterTheTabsWentFarAwayAndBack() throws Exception {
        TabActivity tabs = openMapTab(false);
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
        int mapPage = pager.getCurrentItem();
        // Two pages away the map page gives up its views; back on it, it builds them again.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(mapPage, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The view is looked up again because the rebuilt page holds a new MapView.
        MapView map = (MapView) tabs.findViewById(R.id.map_view_offline);
        idleUntil(() -> !map.getItemizedOverlays().isEmpty());
        assertEquals(db.getPlaceDao().queryForAllActive().size(), markers(map).size());
    }

    @Test
    public void onlineMapTabHandsThePlacesToTheGoogleMapAgainAfterTheScreenIsRecreated() throws Exception {
        ActivityController<TabActivity> controller = mapTabController(true);
        // As after a rotation: the map page and its Google map come back from the saved state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, controller.get() is the new activity, so the fragments are looked up in
        // the restored screen.
        assertEquals(names(db.getPlaceDao().queryForAllActive()), names(mapPlaces(
                mapTab(controller.get()).getChildFragmentManager().findFragmentById(R.id.map_view_online))));
    }

    @Test
    public void groupMapShowsTheGroupsPlacesAndRouteAndFollowsAnUpdate() throws Exception {
        preloadContent();
        // The id column holds the server id; the screen is handed the local key _id.
        PlaceGroup walk = db.getPlaceGroupDao().queryForEq("id", 13).get(0);
        // As GroupActivity starts it.
        Intent intent = new Intent(app, GroupMapActivity.class).putExtra("content_autoid", walk._id);
        GroupMapActivity activity = Robolectric.buildActivity(GroupMapActivity.class, intent).setup().get();
        assertEquals(walk.name, ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        GroupMapFragment map = (GroupMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_groupmap_mapcontainer);
        assertTrue(map.getView() instanceof com.google.android.gms.maps.MapView);
        // The group's places must reach the map in the group's own order.
        assertEquals(names(walk.getPlaces(db)), names(mapPlaces(map)));
        assertEquals("Harbour walk", map.mMapRoutes.get(0).name);

        // A sync renames the route while the map is open: the map draws it anew.
        Route route = db.getRouteDao().queryForEq("group", walk._id).get(0);
        route.name = "Harbour loop";
        db.getRouteDao().update(route);
        ((PandaApplication) app).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        // The map must show the new name right after the post, so it reloads its routes during the
        // post.
        assertEquals("Harbour loop", map.mMapRoutes.get(0).name);
    }

    @Test
    public void groupMapListsAllFavouriteOrTheChosenGroupsPlaces() throws Exception {
        preloadContent();
        Place favourite = db.getPlaceDao().queryForEq("id", 102).get(0);
        favourite.isFavorite = true;
        db.getPlaceDao().update(favourite);
        // Only the expected side is sorted, so the all-places group must list places in name
        // order.
        assertEquals(sorted(names(db.getPlaceDao().queryForAllActive())), groupMapPlaces(GroupMapActivity.ALL_PLACES_GROUP, null, null));
        // Only the place marked as favourite above is expected here.
        assertEquals(Arrays.asList(favourite.name), groupMapPlaces(GroupMapActivity.FAVORITE_PLACES_GROUP, null, null));
        // As the places tab starts it: the module's groups by their server ids.
        assertEquals(sorted(sightsAndFood()), sorted(groupMapPlaces(GroupMapActivity.GROUPS_PLACES_GROUP, new ArrayList<>(Arrays.asList("11", "12")), null)));
    }

    @Test
    public void groupMapFindsASearchTermWithAnApostropheAmongAllFavouriteOrTheGroupsPlaces() throws Exception {
        preloadContent();
        Place tivoli = db.getPlaceDao().queryForEq("id", 101).get(0);
        // The search term matches only these notes. The quote in it has to survive the search,
        // since a raw single quote would end a SQL string.
        tivoli.notes = "The city's old pleasure garden.";
        tivoli.isFavorite = true;
        db.getPlaceDao().update(tivoli);
        Place glyptotek = db.getPlaceDao().queryForEq("id", 102).get(0);
        glyptotek.isFavorite = true;
        db.getPlaceDao().update(glyptotek);
        List<String> found = Arrays.asList(tivoli.name);
        // As the places tab's search hands it on.
        assertEquals(found, groupMapPlaces(GroupMapActivity.ALL_PLACES_GROUP, null, "city's"));
        // The group is given by its local key, with no groupIDs, and the search must still narrow
        // it to Tivoli.
        assertEquals(found, groupMapPlaces(db.getPlaceGroupDao().queryForEq("id", 11).get(0)._id, null, "city's"));
        // The second favourite does not match the term, so only Tivoli is expected.
        assertEquals(found, groupMapPlaces(GroupMapActivity.FAVORITE_PLACES_GROUP, null, "city's"));
    }

    /** The places of the groups with the server ids 11 and 12. */
    private List<String> sightsAndFood() throws Exception {
        // Group 11's places are followed by group 12's; a place in both groups appears twice.
        List<String> places = names(db.getPlaceGroupDao().queryForEq("id", 11).get(0).getPlaces(db));
        places.addAll(names(db.getPlaceGroupDao().queryForEq("id", 12).get(0).getPlaces(db)));
        return places;
    }

    /**
     * The extras mirror those the app's screens send; groupIds and searchTerm may be null when a
     * caller does not use them.
     */
    private List<String> groupMapPlaces(int group, ArrayList<String> groupIds, String searchTerm) {
        Intent intent = new Intent(app, GroupMapActivity.class).putExtra("content_autoid", group)
                .putStringArrayListExtra("groupIDs", groupIds).putExtra("title", "Map")
                .putExtra(GroupMapActivity.SEARCH_TERM_EXTRA, searchTerm);
        return names(Robolectric.buildActivity(GroupMapActivity.class, intent).setup().get().getPlacesList());
    }

    /** Opens the offline map as the app's screens start it, once its markers are placed. */
    private static OfflineMapActivity openOfflineMap(Intent intent) throws InterruptedException {
        OfflineMapActivity activity = Robolectric.buildActivity(OfflineMapActivity.class, intent).setup().get();
        // Markers are placed after setup, so the activity is returned only once its first overlay
        // exists.
        idleUntil(() -> !activity.mMapView.getItemizedOverlays().isEmpty());
        return activity;
    }

    @Test
    public void offlineGroupMapShowsItsPlacesAndATooltipOpensOne() throws Exception {
        preloadContent();
        goOffline();
        // Neither Tivoli nor its category names a marker image: it gets the pin.
        Place tivoli = db.getPlaceDao().queryForEq("id", 101).get(0);
        tivoli.mapMarkerFilename = null;
        db.getPlaceDao().update(tivoli);
        TTCategory sightsCategory = db.getCategoryDao().queryForEq("id", 1).get(0);
        sightsCategory.mapMarker = null;
        db.getCategoryDao().update(sightsCategory);
        PlaceGroup sights = db.getPlaceGroupDao().queryForEq("id", 11).get(0);
        // As GroupActivity starts it offline.
        Intent intent = new Intent(app, OfflineMapActivity.class).putExtra("title", sights.name).putExtra("groupId", sights._id);
        OfflineMapActivity activity = openOfflineMap(intent);
        // Even with no image anywhere, each of the group's places still gets a marker.
        assertEquals(sights.getPlaces(db).size(), markers(activity.mMapView).size());
        // Only the first marker is tapped, whichever of the group's places it is.
        assertOpensItsPlace(activity, activity.mMapView);
    }

    @Test
    public void offlineEventMapShowsTheEventWhereItIs() throws Exception {
        preloadContent();
        goOffline();
        // The first event in the DAO's order is used.
        Event event = db.getEventDao().queryForAll().get(0);
        // As EventActivity starts it for an event without a place.
        Intent intent = new Intent(app, OfflineMapActivity.class).putExtra("title", event.name).putExtra("eventId", event._id);
        OfflineMapActivity activity = openOfflineMap(intent);
        Marker marker = markers(activity.mMapView).getItem(0);
        // A tolerance of 1e-6 degrees allows for rounding in the marker's point.
        assertEquals(event.latitude, marker.getPoint().getLatitude(), 1e-6);
        assertEquals(event.longitude, marker.getPoint().getLongitude(), 1e-6);
        // It is no place: its tooltip opens none.
        tapToolTip(activity.mMapView, marker);
        // With no place behind the marker, the tooltip starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlinePlaceMapDrawsTheTileUnderItsPlace() throws Exception {
        preloadContent();
        goOffline();
        Place place = db.getPlaceDao().queryForEq("id", 105).get(0);
        // As the place page's map opens it offline.
        Intent intent = new Intent(app, OfflineMapActivity.class).putExtra("title", place.name).putExtra("placeId", place._id);
        MapView map = openOfflineMap(intent).mMapView;
        // A place map opens at zoom 16, the zoom the tile below is computed for.
        assertEquals(16f, map.getZoomLevel(), 0);
        // Turns the place's coordinates into world pixels at zoom 16, then into the tile indices
        // holding that pixel.
        PointF pixel = Projection.latLongToPixelXY(place.latitude, place.longitude, 16, null);
        Point xy = Projection.pixelXYToTileXY((int) pixel.x, (int) pixel.y, null);
        // The tile is keyed by the provider's cache key, so the lookup below checks the same cache
        // that drawing fills.
        MapTile tile = new MapTile(map.getTileProvider().getCacheKey(), 16, xy.x, xy.y);
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // Tiles load in the background, so each poll draws the map again until that tile is in
        // memory.
        idleUntil(() -> {
            map.draw(new Canvas(screen));
            return map.getTileProvider().getMapTileFromMemory(tile) != null;
        });
    }

    @Test
    public void campingMapShowsTheModulesGroupsAndGoesToTheUser() throws Exception {
        preloadContent();
        goOffline();
        // As the places tab starts it offline.
        Intent intent = new Intent(app, CampingOfflineMapActivity.class).putExtra("content_autoid", GroupMapActivity.GROUPS_PLACES_GROUP)
                .putStringArrayListExtra("groupIDs", new ArrayList<>(Arrays.asList("11", "12"))).putExtra("title", "Camping");
        CampingOfflineMapActivity activity = Robolectric.buildActivity(CampingOfflineMapActivity.class, intent).setup().get();
        MapView map = (MapView) activity.findViewById(R.id.offline_map_routes);
        idleUntil(() -> !map.getItemizedOverlays().isEmpty());
        // Counted with duplicates, like sightsAndFood, so a place in both groups needs two
        // markers.
        assertEquals(sightsAndFood().size(), markers(map).size());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.665);
        here.setLongitude(12.59);
        here.setTime(System.currentTimeMillis());
        // The simulated fix reaches the map through the location manager the app asks for.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The button is pressed only once the map knows the user's location, so it has a point to
        // go to.
        idleUntil(() -> map.getUserLocation() != null);
        activity.findViewById(R.id.offline_map_group_userloc_button).performClick();
        // The map glides there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A tolerance of 1e-4 degrees allows for where the animation stops.
        assertEquals(55.665, map.getCenter().getLatitude(), 1e-4);
        assertEquals(12.59, map.getCenter().getLongitude(), 1e-4);
    }

    @Test
    public void placeMapHoldsItsPlaceAlsoAfterAnUpdate() throws Exception {
        preloadContent();
        Place place = db.getPlaceDao().queryForEq("id", 101).get(0);
        // As ViewPlaceActivity hosts it online.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        // The container gets the id ViewPlaceActivity uses, so the fragment is hosted as it is
        // there.
        container.setId(R.id.activity_place_map_view_online);
        host.setContentView(container);
        PlaceMapFragment map = PlaceMapFragment.newInstance(place._id);
        // commitNow attaches the fragment and builds its view at once, so the next line can see
        // the Google map view.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.activity_place_map_view_online, map).commitNow();
        assertTrue(container.getChildAt(0) instanceof com.google.android.gms.maps.MapView);
        assertEquals(Arrays.asList(place.name), names(mapPlaces(map)));

        // A sync renames the place while its page is open: the map holds it once, by its new name.
        place.name = "Tivoli";
        db.getPlaceDao().update(place);
        ((PandaApplication) app).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        // The list must hold one entry with the new name, not the old entry plus a new one.
        assertEquals(Arrays.asList("Tivoli"), names(mapPlaces(map)));
    }

    /** The markers the screen put on the map: its own overlay, the topmost. */
    private static ItemizedIconOverlay markers(MapView map) {
        List<ItemizedIconOverlay> overlays = map.getItemizedOverlays();
        return overlays.get(overlays.size() - 1);
    }

    /**
     * The first marker must relate to a Place, and the screen it opens must get that place's _id
     * as content_autoid; a missing extra reads as 0 and fails the check.
     */
    static void assertOpensItsPlace(Activity activity, MapView map) {
        Marker marker = markers(map).getItem(0);
        tapToolTip(map, marker);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPlaceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(((Place) marker.getRelatedObject())._id, opened.getIntExtra("content_autoid", 0));
    }

    /** A tap on the marker, handed to the map's overlays as the map does, shows its tooltip; a touch on that goes on. */
    static void tapToolTip(MapView map, Marker marker) {
        // The tap goes through the overlay manager at the marker's screen position, as the map
        // itself would send it; the tooltip touch uses coordinates local to the tooltip's view.
        PointF point = marker.getPositionOnScreen(map.getProjection(), null);
        long now = SystemClock.uptimeMillis();
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y - 2, 0), map);
        marker.getToolTip(map).getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private void goOffline() {
        // A null active network makes the app see no connection, which selects the offline map.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The places an online map fragment puts its markers for. */
    @SuppressWarnings("unchecked")
    static List<Place> mapPlaces(Fragment map) throws Exception {
        Field places = OnlineMapFragment.class.getDeclaredField("mMapPlaces");
        places.setAccessible(true);
        return (List<Place>) places.get(map);
    }

    /**
     * Keeps the order and any duplicates, so callers comparing lists also compare order.
     */
    static List<String> names(List<Place> places) {
        List<String> names = new ArrayList<>();
        for (Place place : places) {
            names.add(place.name);
        }
        return names;
    }

    /**
     * Sorts the given list in place and returns that same list, so the caller's list is changed
     * too.
     */
    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }
}
