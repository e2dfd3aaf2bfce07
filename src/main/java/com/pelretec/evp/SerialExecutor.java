/*
 * Runs marker-image downloads one at a time. Each queued MapRunnable is posted to the handler and
 * starts an asynchronous load whose listener is its MapMarkerHelper; that helper's callbacks call
 * scheduleNext, which starts the next task. Before posting, scheduleNext checks the shared bitmap
 * map and resolves tasks whose image is already cached without downloading.
 */
package com.pelretec.evp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaImageHandler;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    private MapMarkerHelper markerHelper;
    final Executor executor;
    /**
     * Non-null from the moment a task is taken until scheduleNext finds the queue empty; execute
     * starts the chain only when it is null.
     */
    Runnable active;
    private String upcomingTaskFilename;
    private Handler mHandler;

    public SerialExecutor(Executor executor, Handler handler) {
        mHandler = handler;
        this.executor = executor;
    }

    public void executeNewTask(MapMarkerHelper markerHelper){
        execute(new MapRunnable(markerHelper));
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.add(new MapRunnable(((MapRunnable) r).getHelper()) {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Exception e) {
                    Log.i("exception", e.getMessage());
                }
            }
        });

        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        upcomingTaskFilename = null;
        // Peeking before polling reads the filename of the task about to become active.
        MapRunnable upcomingTask = (MapRunnable) tasks.peek();
        Bitmap markerBitmap = null;

        if (upcomingTask != null) {
            upcomingTaskFilename = upcomingTask.getFileName();
        }

        if ((active = tasks.poll()) != null) {

            markerBitmap = MapMarkerHelper.getMarkerMap().get(upcomingTaskFilename);
        }

        // marker image already downloaded: use the cached bitmap and skip the download
        if (markerBitmap != null) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
            markerHelper = upcomingTask.getHelper();
            markerHelper.setOnlineMarker(markerIcon);
            Log.i("cached", String.valueOf(upcomingTaskFilename));
            // Cached tasks recurse straight to the next one: three cached tasks followed by an
            // uncached one nest three calls, then post the fourth. The lock is reentrant, so the
            // recursion does not block.
            scheduleNext();
        } else {
           mHandler.post(active);
        }

    }

    /**
     * True once the queue is empty, even while the last download is still running.
     */
    public boolean allTasksFinished() {
        return tasks.peek()==null;
    }

    public class MapRunnable implements Runnable {

        private MapMarkerHelper markerHelper;


        public MapRunnable(MapMarkerHelper markerHelper) {
            this.markerHelper = markerHelper;
        }

        public String getFileName(){
            return markerHelper.getMarkerFilename();
        }

        public MapMarkerHelper getHelper(){
            return this.markerHelper;
        }

        @Override
        public void run() {
            Log.i("cloudinary", " **" + markerHelper.getMarkerFilename());
                // The helper is passed as the image loading listener, which is how completion
                // flows back into scheduleNext.
                Map<String,Object> cloudinaryAttributes = PandaImageHandler.setCloudinaryAttributes(0,0,null);
                CloudinaryImageLoader.getInstance().loadImage("triptale",
                        markerHelper.getMarkerFilename(),cloudinaryAttributes.size()>0?cloudinaryAttributes:null, markerHelper,null);

        }

    }
}
