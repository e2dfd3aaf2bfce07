package com.pelretec.panda.api;

import android.content.Context;

import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * MapDownloader
 *
 * This class is used to download the remote map image which is then saved locally to reference when offline
 */
public class MapDownloader extends BaseAPI {

    /**
     * Callback that can be assigned to the Downloader to indicate "completion" of the download process
     */
    public interface OnMapUpdateCompleteHandler {
        void onUpdateComplete();

        void onUpdateFailed();
    }

    public MapDownloader(Context context, PandaDbHelper dbHelper) {
        super(context, dbHelper);
    }

    /**
     * Downloads the group's offline map into the app's files directory
     */
    public void downloadOfflineMap(PlaceGroup group, final OnMapUpdateCompleteHandler handler) {
        // No request is made when the group has no map name. The caller is told it failed.
        String mapName = group.getMapName();
        if (mapName == null) {
            if (handler != null) {
                handler.onUpdateFailed();
            }
        } else {
            // The download goes straight to this file in the files directory, named after the map.
            // A later download for the same name writes to the same file.
            File result = new File(mApplicationContext.getFilesDir(), mapName);
            getHttpClient().get(serverUrl(group.offlineMapLink), getStandardParameters(), new FileAsyncHttpResponseHandler(result) {
                @Override
                public void onSuccess(int status, Header[] header, File response) {
                    if (handler != null) {
                        handler.onUpdateComplete();
                    }
                }

                @Override
                public void onFailure(int status, Header[] header, Throwable e, File response) {
                    // The error page the server sent is no map: mapDownloaded must not find it.
                    deleteTargetFile();
                    if (handler != null) {
                        handler.onUpdateFailed();
                    }
                }
            });
        }
    }
}
