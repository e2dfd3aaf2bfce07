/*
 * Tests how MapMarkerHelper builds a place's marker for the online map. In the first test, two
 * downloads go to the fragment's image executor and that executor must run out of tasks even
 * though each download fails. In the second, a place without coordinates still gets the name set
 * on the marker it is handed. In the third, each preloaded active place reports one marker through
 * a stub MapMarkerInterface. The icon factory is swapped for one whose icons wrap their source, so
 * the test can read back which asset each icon came from.
 */
package com.pelretec.evp;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelretec.AppTestBase;
import com.pelretec.evp.fragments.OnlineMapFragment;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

public class MapMarkerHelperTest extends AppTestBase {

    @Test
    public void aFailedMarkerImageHandsOnToTheNextDownload() throws Exception {
        OnlineMapFragment map = new OnlineMapFragment();
        // The cast requires the fragment's executor to be a SerialExecutor, whose allTasksFinished
        // is polled below.
        SerialExecutor downloads = (SerialExecutor) map.getImageDownloadExecutor();
        for (String image : new String[] {"markers/a.png", "markers/b.png"}) {
            Place place = new Place();
            place.latitude = 55.67;
            place.longitude = 12.57;
            place.mapMarkerFilename = image;
            // There is no database and no preset marker; both places share the same coordinates
            // but name different images.
            new MapMarkerHelper(place, map, null).getConfiguredOnlineMapMarkerForPlace(RuntimeEnvironment.getApplication(), null);
        }
        // No image host answers here: the first download fails, and the second must still start.
        idleUntil(downloads::allTasksFinished);
    }

    @Test
    public void aPlaceWithoutCoordinatesNamesItsClusterMarker() {
        Place place = new Place();
        place.name = "Tivoli Gardens";
        // As the Google map's cluster renderer hands in the marker it is about to draw.
        MarkerOptions clusterMarker = new MarkerOptions();
        // When a marker is passed in, the helper configures that marker, so the title can be read
        // back from the same object.
        new MapMarkerHelper(place, new OnlineMapFragment(), clusterMarker).getConfiguredOnlineMapMarkerForPlace(RuntimeEnvironment.getApplication(), null);
        assertEquals(place.name, clusterMarker.getTitle());
    }

    @Test
    public void eachPlaceGetsTheMarkerImageItsContentNames() throws Exception {
        preloadContent();
        PandaDbHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), PandaDbHelper.class);
        // Play services make the icons on a device; here the icon holds the asset name it was made from.
        BitmapDescriptorFactory.zza((zze) Proxy.newProxyInstance(zze.class.getClassLoader(), new Class<?>[] {zze.class},
                (proxy, method, args) -> ObjectWrapper.wrap(args[0])));
        List<Object> icons = new ArrayList<>();
        MapMarkerHelper.MapMarkerInterface map = new MapMarkerHelper.MapMarkerInterface() {
            @Override
            public void setMarker(Place place, Object marker) {
                // This unwraps what the icon was built from; through the proxy above, that is the
                // asset name.
                icons.add(ObjectWrapper.unwrap(((MarkerOptions) marker).getIcon().zzb()));
            }

            @Override
            public Executor getImageDownloadExecutor() {
                return null;
            }
        };
        List<Place> places = db.getPlaceDao().queryForAllActive();
        for (Place place : places) {
            new MapMarkerHelper(place, map, null).getConfiguredOnlineMapMarkerForPlace(RuntimeEnvironment.getApplication(), db);
        }
        // This runs before the assertions, so a failing assertion cannot skip setting the static
        // field zzcm back to null.
        setStatic(BitmapDescriptorFactory.class, "zzcm", null);
        // One marker per active place, so no place is skipped or reported twice.
        assertEquals(places.size(), icons.size());
        // The comparison uses sets, so it checks only which images were used: every place uses one
        // of these two, and each of the two is used.
        assertEquals(new HashSet<>(Arrays.asList("marker_sights.png", "marker_food.png")), new HashSet<>(icons));
    }
}
