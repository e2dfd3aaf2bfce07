package com.pelretec.evp;

import android.content.Context;
import android.os.AsyncTask;

import com.pelretec.panda.model.PlaceGroup;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;

import java.io.File;

/**
 * Loads an MBTiles layer, either from a group's own downloaded file or from the bundled default,
 * and reports it through OnTilesLoaded.
 */
public class TileLoader extends AsyncTask<Void, Void, MBTilesLayer> {

    /** variable holds the name of the world wide map */
    private String mTileResourceName;

    private MBTilesLayer mMBTilesLayer;
    private OnTilesLoaded mHandler;
    private Context mContext;

    /**
     * interface, called from the task to indicate the calling point the task run is ready.
     */
    public static interface OnTilesLoaded {
        void onTileLoaded(MBTilesLayer layer);
    }

    /**
     * loads the main world wide tiles.
     */
    public void loadTilesAsync(Context context, OnTilesLoaded tilesLoadedHandler) {
        mContext = context;
        mHandler = tilesLoadedHandler;

        // try read the name from the app string resource
        String tileResourceNameString = context.getResources().getString(MainActivity.ResourceNamed("string/mapbox_tileresource_name"));
        // getString never returns null for an existing resource, so this branch covers only an
        // empty lookup.
        if (tileResourceNameString == null) {
            // no name in the resources, fall back to the default map
            tileResourceNameString = "main.mbtiles";
        }
        this.mTileResourceName=tileResourceNameString;

        if (mMBTilesLayer != null) {
            // the MBTiles layer is already present
            finish();
        } else {
            // the MBTiles layer is null
            execute();
        }
    }

    public void loadTilesAsync(Context context, PlaceGroup group, OnTilesLoaded tilesLoadedHandler) {
        mContext = context;
        mHandler = tilesLoadedHandler;

        String mapName = group.getMapName();

        if (mapName != null) {
            // Group maps are looked up by name in the app's private files directory. A missing
            // file falls back to the default map.
            File offlineMapFile = new File(mContext.getFilesDir(), mapName);
            if (offlineMapFile.exists()) {
                mMBTilesLayer = new MBTilesLayer(offlineMapFile);
                finish();
            }
            else {
                loadTilesAsync(context,tilesLoadedHandler);
            }
        } else {
            loadTilesAsync(context,tilesLoadedHandler);
        }
    }

    private void finish() {
        // Zoom is limited to 7–17 for every layer, both group and default.
        mMBTilesLayer.setMinimumZoomLevel(7);
        mMBTilesLayer.setMaximumZoomLevel(17);
        if(mHandler != null)
            mHandler.onTileLoaded(mMBTilesLayer);
    }

    @Override
    protected MBTilesLayer doInBackground(Void... nop) {
        return new MBTilesLayer(mContext, mTileResourceName);
    }

    @Override
    protected void onPostExecute(MBTilesLayer layer){
        // This runs on the main thread, so the handler is called there.
        mMBTilesLayer = layer;
        finish();
    }

    public void stop() {
        cancel(true);
    }
}
