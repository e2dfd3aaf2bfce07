package com.pelretec.evp;

import com.pelretec.AppTestBase;
import com.pelretec.evp.fragments.OnlineMapFragment;
import com.pelretec.panda.model.Place;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MapMarkerHelperTest extends AppTestBase {

    @Test
    public void aFailedMarkerImageHandsOnToTheNextDownload() throws Exception {
        OnlineMapFragment map = new OnlineMapFragment();
        SerialExecutor downloads = (SerialExecutor) map.getImageDownloadExecutor();
        for (String image : new String[] {"markers/a.png", "markers/b.png"}) {
            Place place = new Place();
            place.latitude = 55.67;
            place.longitude = 12.57;
            place.mapMarkerFilename = image;
            new MapMarkerHelper(place, map, null).getConfiguredOnlineMapMarkerForPlace(RuntimeEnvironment.getApplication(), null);
        }
        // No image host answers here: the first download fails, and the second must still start.
        idleUntil(downloads::allTasksFinished);
    }
}
