/*
 * Robolectric tests of the route screens on the preloaded route group with content id 13, Harbour
 * walk. They cover the Routes tab, RouteGroupActivity, the offline maps in
 * RoutesOfflineMapActivity and GroupOfflineMapActivity with the map download, and a ride in
 * TrackRouteActivity with its TrackResultsActivity summary. Tests change the group, its images or
 * its section JSON through the shared PandaDbHelper, build each screen with the extras its caller
 * would send, and wait with idleUntil for overlays, lists and downloads to land. A ride's time is
 * driven by idling the main looper for whole minutes, and its distance by Location fixes passed
 * straight to onLocationChanged. The expected time and distance therefore follow from those calls
 * and Location.distanceTo.
 */
package com.pelretec.evp;

import static com.pelretec.evp.MapsTest.assertOpensItsPlace;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.AppTestBase;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.pelretec.evp.activities.GroupOfflineMapActivity;
import com.pelretec.evp.activities.RouteGroupActivity;
import com.pelretec.evp.activities.RoutesOfflineMapActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.evp.activities.TrackResultsActivity;
import com.pelretec.evp.activities.TrackRouteActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.api.PandaObjectParser;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;

import net.triptale.base.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The routes: the routes tab, a route group, its offline map and its download, and a ride along it,
 * on the preloaded content's route group "Harbour walk".
 */
public class RoutesTest extends AppTestBase {

    /**
     * JUnit builds a new instance for each test, so both fields come from that test's application
     * before preloadContent runs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PandaDbHelper db = OpenHelperManager.getHelper(app, PandaDbHelper.class);

    /**
     * Returns true for every test in this class; the download test compares the stored map with
     * the file under stubs/content-server.
     */
    @Override
    protected boolean usesContentServer() {
        return true;
    }

    /**
     * Returns the group with content id 13; get(0) throws IndexOutOfBoundsException once a test
     * has deleted it.
     */
    private PlaceGroup walk() throws Exception {
        return db.getPlaceGroupDao().queryForEq("id", 13).get(0);
    }

    @Test
    public void routesTabListsTheRouteGroupsAndOpensOneOrTheirMap() throws Exception {
        preloadContent();
        // As the home screen opens a section's tabs.
        Intent intent = new Intent(app, TabActivity.class).putExtra("multipleSectionBundle", true);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tab_layout);
        // Selects the tab whose label reads Routes, comparing text because the tab position is not
        // fixed here.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if ("Routes".equals(String.valueOf(tabLayout.getTabAt(i).getText()))) {
                tabLayout.getTabAt(i).select();
            }
        }
        ListView list = (ListView) tabs.findViewById(R.id.routes_list_view);
        // The route list fills asynchronously, so the test waits until its single row is laid out.
        idleUntil(() -> list.getChildCount() == 1);
        PlaceGroup walk = walk();
        Route route = walk.childRoutes.iterator().next();
        assertEquals("Harbour walk", ((TextView) list.getChildAt(0).findViewById(R.id.listitem_route_name_text)).getText().toString());
        // The row's length text must equal the lengthString of the group's first child route.
        assertEquals(route.lengthString(), ((TextView) list.getChildAt(0).findViewById(R.id.listitem_route_lenght_text)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RouteGroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(walk._id, opened.getIntExtra("content_autoid", 0));
        assertEquals("routes", opened.getStringExtra("moduleId"));

        ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_button_show_map, 0);
        opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RoutesOfflineMapActivity.class.getName(), opened.getComponent().getClassName());
        // This groupIDs holds row _ids as integers, unlike the content-id strings the places map
        // receives.
        assertEquals(Arrays.asList(walk._id), opened.getIntegerArrayListExtra("groupIDs"));
        // The map of the listed groups' places and routes.
        RoutesOfflineMapActivity map = Robolectric.buildActivity(RoutesOfflineMapActivity.class, opened).setup().get();
        assertEquals("Routes", text(map, R.id.toolbar_title));
        MapView mapView = (MapView) map.findViewById(R.id.offline_map_routes);
        // Markers and the route line appear only after background loading, so the test waits for
        // the first itemized overlay.
        idleUntil(() -> !mapView.getItemizedOverlays().isEmpty());
        assertEquals(walk.getPlaces(db).size(), markers(mapView).size());
        assertEquals(5, routeLine(mapView).getNumberOfPoints());
    }

    @Test
    public void routesTabRowDropsItsGroupsImageWhenAnUpdateTakesItAway() throws Exception {
        preloadContent();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        selectTab(tabs, "Routes");
        ListView list = (ListView) tabs.findViewById(R.id.routes_list_view);
        idleUntil(() -> list.getChildCount() == 1);
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.listitem_route_imageview);
        // The walk's image comes from the app's cloud.
        idleUntil(() -> image.getDrawable() != null && ImageLoader.getInstance().getLoadingUriForView(image) == null);

        // A sync leaves the walk without images.
        db.getGroupedGroupImageDao().delete(db.getGroupedGroupImageDao().queryForEq("place_group", walk()._id));
        ((PandaApplication) app).getDbEventBus().post(new DatabaseContentUpdatedEvent());
        // Idling lets the list rebuild after the update event; the row and its image are looked up
        // again because the row view may be new.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Harbour walk", ((TextView) list.getChildAt(0).findViewById(R.id.listitem_route_name_text)).getText().toString());
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.listitem_route_imageview)).getDrawable());
    }

    @Test
    public void routeGroupShowsItsRouteAndPlacesAndStartsTheRideAndTheMap() throws Exception {
        preloadContent();
        PlaceGroup walk = walk();
        // A share link is set so that the share action has text to send.
        walk.shareLink = "https://www.example.com/groups/13";
        db.getPlaceGroupDao().update(walk);
        // As the routes tab starts it.
        Intent intent = new Intent(app, RouteGroupActivity.class).putExtra("content_autoid", walk._id).putExtra("moduleId", "routes");
        RouteGroupActivity activity = Robolectric.buildActivity(RouteGroupActivity.class, intent).setup().get();
        assertEquals("Harbour walk", text(activity, R.id.activity_group_name));
        assertEquals(walk.childRoutes.iterator().next().lengthString(), text(activity, R.id.activity_group_distance_textview));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_group_download_button).getVisibility());

        MapView map = (MapView) activity.findViewById(R.id.activity_group_map_offline);
        idleUntil(() -> !map.getItemizedOverlays().isEmpty());
        assertEquals(walk.getPlaces(db).size(), markers(map).size());
        assertEquals(5, routeLine(map).getNumberOfPoints());
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.fragment_places_gridview);
        assertEquals(walk.getPlaces(db).size(), grid.getAdapter().getItemCount());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // The share action starts a chooser, and the wrapped EXTRA_INTENT carries the link as its
        // text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(walk.shareLink, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.activity_group_track_button).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackRouteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(walk._id, opened.getIntExtra("content_autoid", 0));

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP on the embedded map opens the full group map with the group's _id and name.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupOfflineMapActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(walk._id, opened.getIntExtra("groupId", 0));
        assertEquals("Harbour walk", opened.getStringExtra("title"));
    }

    @Test
    public void routeGroupsMapHoldsEachPlaceOnceAfterTheDownloadAndAfterComingBack() throws Exception {
        preloadContent();
        PlaceGroup walk = walk();
        Intent intent = new Intent(app, RouteGroupActivity.class).putExtra("content_autoid", walk._id).putExtra("moduleId", "routes");
        ActivityController<RouteGroupActivity> controller = Robolectric.buildActivity(RouteGroupActivity.class, intent).setup();
        MapView map = (MapView) controller.get().findViewById(R.id.activity_group_map_offline);
        idleUntil(() -> !map.getItemizedOverlays().isEmpty());
        // The overlay count before the download is the baseline; after the download and after the
        // restart it must be the same, so no markers or layers pile up.
        int overlays = map.getOverlays().size();

        View download = controller.get().findViewById(R.id.activity_group_download_button);
        download.performClick();
        // The download button hides itself when the download finishes.
        idleUntil(() -> download.getVisibility() == View.GONE);
        assertEquals(walk.getPlaces(db).size(), markers(map).size());
        assertEquals(overlays, map.getOverlays().size());

        // Another screen in front, then back to this one.
        controller.pause().stop().restart().start().resume();
        assertEquals(walk.getPlaces(db).size(), markers(map).size());
        assertEquals(overlays, map.getOverlays().size());
        assertEquals(5, routeLine(map).getNumberOfPoints());
    }

    /**
     * A deleted group must hide the description, the download button and the share action. Nothing
     * is checked after pause and resume, so the test passes if they throw nothing.
     */
    @Test
    public void aRouteGroupNoLongerThereOpensWithoutIt() throws Exception {
        preloadContent();
        // As the routes tab opens a group that a sync has since removed.
        int gone = walk()._id;
        db.getPlaceGroupDao().deleteById(gone);
        Intent intent = new Intent(app, RouteGroupActivity.class).putExtra("content_autoid", gone).putExtra("moduleId", "routes");
        ActivityController<RouteGroupActivity> controller = Robolectric.buildActivity(RouteGroupActivity.class, intent).setup();
        RouteGroupActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_description_metalayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_download_button).getVisibility());
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share));
        controller.pause().resume();
    }

    /**
     * Sends the title and groupId extras the way the route group screen does. The group object is
     * used only for its name and _id, so this still works after the row is deleted.
     */
    private GroupOfflineMapActivity openGroupMap(PlaceGroup group) {
        // As RouteGroupActivity starts it.
        Intent intent = new Intent(app, GroupOfflineMapActivity.class).putExtra("title", group.name).putExtra("groupId", group._id);
        return Robolectric.buildActivity(GroupOfflineMapActivity.class, intent).setup().get();
    }

    @Test
    public void groupMapShowsTheBundledMapWithThePlacesAndTheRouteAndOffersTheDownload() throws Exception {
        preloadContent();
        PlaceGroup walk = walk();
        GroupOfflineMapActivity activity = openGroupMap(walk);
        idleUntil(() -> !activity.mMapView.getItemizedOverlays().isEmpty());
        // The tile source name "main" marks the bundled map; after a download the name becomes
        // that of the group's own file.
        assertEquals("main", activity.mMapView.getTileProvider().getTileSource().getName());
        assertEquals(walk.getPlaces(db).size(), markers(activity.mMapView).size());
        assertEquals(5, routeLine(activity.mMapView).getNumberOfPoints());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_group_offline_map_download_button).getVisibility());
    }

    @Test
    public void aRouteColourWithoutAlphaIsDrawnOpaque() throws Exception {
        preloadContent();
        // The section as served with the route's colour in red, green and blue alone.
        JSONObject section = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/content_1_en.json")), "UTF-8"));
        // A stroke_color array of three values has no alpha entry; the drawn colour must still
        // equal Color.rgb(0, 120, 200), whose alpha is 255.
        section.getJSONArray("routes").getJSONObject(0).put("stroke_color", new JSONArray("[0, 120, 200]"));
        // updateSection rewrites section 1 in the database before the map is opened.
        new PandaObjectParser(db).updateSection(1, section);
        GroupOfflineMapActivity activity = openGroupMap(walk());
        idleUntil(() -> !activity.mMapView.getItemizedOverlays().isEmpty());
        assertEquals(Color.rgb(0, 120, 200), routeLine(activity.mMapView).getPaint().getColor());
    }

    @Test
    public void theDownloadedMapIsStoredAndShown() throws Exception {
        preloadContent();
        GroupOfflineMapActivity activity = openGroupMap(walk());
        View download = activity.findViewById(R.id.activity_group_offline_map_download_button);
        download.performClick();
        idleUntil(() -> download.getVisibility() == View.GONE);
        // The map shown again: one marker per place, and taps on the map and on a marker work.
        MapView map = activity.mMapView;
        assertEquals(walk().getPlaces(db).size(), markers(map).size());
        long now = SystemClock.uptimeMillis();
        // A confirmed single tap at (1, 1) goes through the overlay manager first;
        // assertOpensItsPlace then checks that a marker opens its place.
        map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0), map);
        assertOpensItsPlace(activity, map);
        // The file stored under the app's files directory must match the stub server's copy byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content-server/content/media/maps/copenhagen.mbtiles")),
                Files.readAllBytes(new File(app.getFilesDir(), "copenhagen.mbtiles").toPath()));
        // From now on the group's map shows its own tiles.
        assertEquals("copenhagen", openGroupMap(walk()).mMapView.getTileProvider().getTileSource().getName());
    }

    @Test
    public void aFailedDownloadLeavesNoMapBehind() throws Exception {
        preloadContent();
        PlaceGroup walk = walk();
        // The offline map link is changed so that the download is expected to fail.
        walk.offlineMapLink = "https://cms.triptale.net/media/maps/missing.mbtiles";
        db.getPlaceGroupDao().update(walk);
        GroupOfflineMapActivity activity = openGroupMap(walk);
        TextView download = (TextView) activity.findViewById(R.id.activity_group_offline_map_download_button);
        download.performClick();
        // The button going back to the inactive download label marks the end of the failed
        // attempt.
        idleUntil(() -> download.getText().toString().equals(app.getString(R.string.button_download_inactive)));
        // mapDownloaded must report false afterwards, so no partial file counts as a downloaded
        // map.
        assertFalse(walk.mapDownloaded(app));
    }

    @Test
    public void theMapOfAGroupThatASyncRemovedShowsTheBundledMapAndNoDownload() throws Exception {
        preloadContent();
        PlaceGroup walk = walk();
        // The walk's page was open when a sync dropped the walk; then its map is tapped.
        db.getPlaceGroupDao().delete(walk);
        GroupOfflineMapActivity activity = openGroupMap(walk);
        idleUntil(() -> !activity.mMapView.getItemizedOverlays().isEmpty());
        assertEquals("main", activity.mMapView.getTileProvider().getTileSource().getName());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_group_offline_map_download_button).getVisibility());
    }

    @Test
    public void aRideCountsTheTimeRiddenAndTheDistanceBetweenTheFixes() throws Exception {
        preloadContent();
        PlaceGroup walk = walk();
        // As RouteGroupActivity's Track button starts it.
        Intent intent = new Intent(app, TrackRouteActivity.class).putExtra("content_autoid", walk._id);
        TrackRouteActivity ride = Robolectric.buildActivity(TrackRouteActivity.class, intent).setup().get();
        Button first = (Button) ride.findViewById(R.id.activity_track_button_first);
        Button second = (Button) ride.findViewById(R.id.activity_track_button_second);
        Location start = fix(55.6726, 12.5646), middle = fix(55.669, 12.572), end = fix(55.6636, 12.577);

        // The second button starts the ride.
        second.performClick();
        ride.onLocationChanged(start);
        minutes(3);
        ride.onLocationChanged(middle);
        // The first button pauses the ride, and its label turns to Resume.
        first.performClick();
        assertEquals("Resume", first.getText().toString());
        // Ten paused minutes must add nothing to the ride time.
        minutes(10);
        first.performClick();
        // The first fix after resuming repeats middle's coordinates, so the stretch from middle to
        // it adds 0 m and the total stays middle-start plus end-middle.
        ride.onLocationChanged(fix(55.669, 12.572));
        minutes(3);
        ride.onLocationChanged(end);
        float metres = middle.distanceTo(start) + end.distanceTo(middle);
        // The running distance is shown in kilometres with two decimals.
        assertEquals(String.format("%.2fkm", metres / 1000), text(ride, R.id.activity_track_time_textview));
        // Finished while paused: the pause counts no more than before the resume.
        first.performClick();
        minutes(5);
        assertEquals("Finish", second.getText().toString());
        // Finishing while paused gives a time of 3 + 3 = 6 minutes, or 360 s; neither the 10
        // minutes of the first pause nor the 5 after the last one is counted.
        second.performClick();

        Intent result = shadowOf(ride).getNextStartedActivity();
        assertTrue(ride.isFinishing());
        assertEquals(360, result.getIntExtra(TrackResultsActivity.TIME, 0));
        // The intent carries the distance as whole metres, cast down from the float sum.
        assertEquals((int) metres, result.getIntExtra(TrackResultsActivity.DISTANCE, 0));
        TrackResultsActivity results = Robolectric.buildActivity(TrackResultsActivity.class, result).setup().get();
        // Speed is taken from the whole metres: metres / 360 s * 3.6 gives km/h, shown with one
        // decimal.
        String speed = String.format("%.1fkm/h", (int) metres / 360.0 * 3.6);
        assertEquals("00:06:00", text(results, R.id.track_result_time));
        assertEquals(String.format("%.2fkm", (int) metres / 1000d), text(results, R.id.track_result_lenght));
        assertEquals(speed, text(results, R.id.track_result_speed));
        // 10 to 15 km/h: an average speed.
        assertEquals(app.getString(R.string.result_title_average).toUpperCase(), text(results, R.id.track_result_title));

        // The text of the share button's wrapped intent holds the route name, the whole metres,
        // the time and the speed.
        results.findViewById(R.id.track_result_facebook_button).performClick();
        Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I just completed the Harbour walk bike route! \n Distance: " + (int) metres + "m Time: 00:06:00 Speed: "
                + speed + " #bikedk", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRideStartedBeforeLocationServicesConnectCountsItsTime() throws Exception {
        preloadContent();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, TrackRouteActivity.class).putExtra("content_autoid", walk()._id);
        TrackRouteActivity ride = Robolectric.buildActivity(TrackRouteActivity.class, intent).setup().get();
        Button first = (Button) ride.findViewById(R.id.activity_track_button_first);
        Button second = (Button) ride.findViewById(R.id.activity_track_button_second);

        // Started, paused, resumed and finished with no connected location client.
        second.performClick();
        minutes(2);
        first.performClick();
        first.performClick();
        minutes(1);
        second.performClick();
        // Two minutes before the pause plus one after the immediate resume give 180 s, even though
        // no location client is connected.
        assertEquals(180, shadowOf(ride).getNextStartedActivity().getIntExtra(TrackResultsActivity.TIME, 0));
        // Closed before the client connected.
        Robolectric.buildActivity(TrackRouteActivity.class, intent).setup().pause().stop().destroy();
    }

    @Test
    public void aRideLeavesOutTheStretchMovedWhilePaused() throws Exception {
        preloadContent();
        Intent intent = new Intent(app, TrackRouteActivity.class).putExtra("content_autoid", walk()._id);
        TrackRouteActivity ride = Robolectric.buildActivity(TrackRouteActivity.class, intent).setup().get();
        Button first = (Button) ride.findViewById(R.id.activity_track_button_first);
        Button second = (Button) ride.findViewById(R.id.activity_track_button_second);
        Location start = fix(55.6726, 12.5646), paused = fix(55.6712, 12.5681), resumed = fix(55.669, 12.572), end = fix(55.6636, 12.577);

        second.performClick();
        ride.onLocationChanged(start);
        // paused is the last fix before the pause.
        ride.onLocationChanged(paused);
        first.performClick();
        first.performClick();
        // resumed is the first fix after the resume. The gap from paused to resumed is not
        // counted, which leaves (paused-start) + (end-resumed), cut to whole metres.
        ride.onLocationChanged(resumed);
        ride.onLocationChanged(end);
        second.performClick();
        assertEquals((int) (paused.distanceTo(start) + end.distanceTo(resumed)),
                shadowOf(ride).getNextStartedActivity().getIntExtra(TrackResultsActivity.DISTANCE, 0));
    }

    /**
     * Builds a GPS-provider Location with only latitude and longitude set.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Advances the main looper's clock by whole minutes and runs everything scheduled in that
     * span, which is how the ride's timers see time pass.
     */
    private static void minutes(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    /** The markers a screen put on the map: its own overlay, the topmost. */
    private static ItemizedIconOverlay markers(MapView map) {
        // Takes the last itemized overlay; get throws when there is none, which is why callers
        // first wait for a non-empty list.
        List<ItemizedIconOverlay> overlays = map.getItemizedOverlays();
        return overlays.get(overlays.size() - 1);
    }

    private static PathOverlay routeLine(MapView map) {
        // Returns the first PathOverlay or null; when no route is drawn, a caller's
        // getNumberOfPoints throws and fails the test.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof PathOverlay) {
                return (PathOverlay) overlay;
            }
        }
        return null;
    }

    /**
     * Reads a TextView's text by id; any other view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
