/*
 * Shows a place group's offline map. setupTileLoader looks up the group by mGroupID; when the
 * group's tiles are already on the device it loads them asynchronously and replaces the map's tile
 * source, otherwise it defers to the parent's loader. onCreate wires a download button that stays
 * visible only while the group exists and has no downloaded map. downloadMap fetches the map, then
 * loads the new tiles, adds them as a source and hides the button. reloadMapView runs after each
 * tile load, draws the group's first route and zooms to it.
 */
package com.pelretec.evp.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.pelretec.evp.TileLoader;
import com.pelretec.panda.api.MapDownloader;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;

import java.sql.SQLException;

import net.triptale.base.R;

public class GroupOfflineMapActivity extends OfflineMapActivity {

    /**
     * Assigned only in setupTileLoader. It stays null if the query finds no row or throws, which
     * hides the download button and skips route drawing.
     */
    private PlaceGroup mPlaceGroup;
    private Button mDownloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDownloadButton = (Button) findViewById(R.id.activity_group_offline_map_download_button);
        Drawable img = ContextCompat.getDrawable(this, R.drawable.icon_download);
        mDownloadButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        mDownloadButton.setVisibility(View.VISIBLE);

        // An already downloaded map needs no download button, so it is hidden here and only shown
        // when tiles are missing. A group that is gone (a sync removed it) has no map to download.
        if (mPlaceGroup == null || mPlaceGroup.mapDownloaded(this)) {
            mDownloadButton.setVisibility(View.GONE);
        }
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label switches to the downloading text before the request starts.
                // onUpdateFailed swaps it for the inactive label and leaves the button visible, so
                // it can be pressed again.
                mDownloadButton.setText(getString(R.string.downloading_map));
                downloadMap();
            }
        });
    }

    @Override
    protected void setupTileLoader() {

        try {
            // Takes the first PlaceGroup whose _id equals mGroupID. An SQLException is only logged
            // and leaves mPlaceGroup as it was, so with no group the fallback branch below runs.
            mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().
                    queryBuilder().where().eq("_id", mGroupID).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Tiles that are already downloaded replace the current source through setTileSource;
        // without them the parent's loader supplies the map.
        if (mPlaceGroup != null && mPlaceGroup.mapDownloaded(this)) {
            TileLoader tileLoader = new TileLoader();
            tileLoader.loadTilesAsync(this, mPlaceGroup, new TileLoader.OnTilesLoaded() {
                @Override
                public void onTileLoaded(MBTilesLayer layer) {
                    mMapView.setTileSource(layer);
                    GroupOfflineMapActivity.this.reloadMapView();
                }
            });
        } else {
            super.setupTileLoader();
        }
    }


    public void downloadMap() {
        MapDownloader mapDownloader = new MapDownloader(this, getPandaDbHelper());

        mapDownloader.downloadOfflineMap(mPlaceGroup, new MapDownloader.OnMapUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {
                TileLoader tileLoader = new TileLoader();
                // Unlike setupTileLoader, the new layer is added beside the existing source rather
                // than replacing it. The button is hidden only once the tiles are on the map.
                tileLoader.loadTilesAsync(GroupOfflineMapActivity.this.getApplicationContext(),
                        mPlaceGroup, new TileLoader.OnTilesLoaded() {
                    @Override
                    public void onTileLoaded(MBTilesLayer layer) {
                        GroupOfflineMapActivity.this.mMapView.addTileSource(layer);
                        GroupOfflineMapActivity.this.reloadMapView();
                        mDownloadButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onUpdateFailed() {
                mDownloadButton.setText(getString(R.string.button_download_inactive));
            }
        });
    }

    /**
     * Draws the group's first route as a path and zooms to fit it; the group must hold at least
     * one child route. A group that is gone has no route to draw.
     */
    @Override
    protected void reloadMapView() {
        super.reloadMapView();
        if (mPlaceGroup == null) {
            return;
        }

        // The route drawn is the first element in the collection's iteration order; an empty
        // childRoutes throws here.
        Route route = (Route) mPlaceGroup.childRoutes.toArray()[0];

        try {
            // refresh reloads the route's fields from the database, so color, width and path are
            // filled before they are read.
            getPandaDbHelper().getRouteDao().refresh(route);

            PathOverlay pathOverlay = new PathOverlay(
                    route.getStrokeColor(), (float) (route.lineWidth));

            LatLng[] latLngs = route.getOfflinePathArrayLatLng();
            for (LatLng latLng : latLngs) {
                pathOverlay.addPoint(latLng.getLatitude(), latLng.getLongitude());
            }
            mMapView.addOverlay(pathOverlay);

            // The zoom box is built from getOfflinePathArray, while the drawn points come from
            // getOfflinePathArrayLatLng. Passing true animates the zoom.
            BoundingBox boundingBox = BoundingBox.fromLatLngs(route.getOfflinePathArray());
            mMapView.zoomToBoundingBox(boundingBox, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
