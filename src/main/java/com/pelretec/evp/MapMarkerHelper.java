/*
 * Builds one map marker for one place, either as Google Maps MarkerOptions or as a Mapbox offline
 * Marker, and hands it to the MapMarkerInterface callback. Both builders skip places whose
 * coordinates are near zero, take the marker image name from the place or its category, and try to
 * load that image from the app assets. An online image name containing a slash is queued on the
 * SerialExecutor instead. The completed, failed and cancelled callbacks each call scheduleNext so
 * the queue moves on, and a completed download also sets the icon and stores the bitmap in the
 * static map shared by all helpers.
 */
package com.pelretec.evp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.TTCategory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.overlay.Icon;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import net.triptale.base.R;

public class MapMarkerHelper implements ImageLoadingListener {
    /**
     * setMarker receives a MarkerOptions (null when the place has no usable position) or a Mapbox
     * Marker, so implementers must check the type; getImageDownloadExecutor must return a
     * SerialExecutor, because every caller here casts it.
     */
    public interface MapMarkerInterface {
        void setMarker(Place place, Object marker);
        Executor getImageDownloadExecutor();
    }

    private MapMarkerInterface mapMarkerInterface;
    private Place place;
    /**
     * When set, the online result is copied onto this cluster marker instead of being passed to
     * setMarker.
     */
    private MarkerOptions preRenderClusterMarker;
     private MarkerOptions marker;
    private Marker offlineMarker;
    /**
     * Set by trySetNameFromPlaceOrCategory; it is also the key into onlineMarkerMap and the name
     * the SerialExecutor reads before downloading.
     */
    private String mapMarkerFilename;
    /**
     * Bitmaps keyed by marker filename, static so that one download can serve every later place
     * with the same image.
     */
    private static Map<String, Bitmap> onlineMarkerMap;


    public MapMarkerHelper(Place _place, MapMarkerInterface _mapMarkerInterface, MarkerOptions preRenderedClusterMarker) {
        place = _place;
        preRenderClusterMarker = preRenderedClusterMarker;
        onlineMarkerMap = new HashMap<>();
        try {
            mapMarkerInterface = _mapMarkerInterface;
        } catch (ClassCastException ce) {
            throw new ClassCastException(_mapMarkerInterface.toString()
                    + " must implement MapMarkerInterface");
        }
    }

    public static Map<String, Bitmap> getMarkerMap(){
        return onlineMarkerMap;
    }

    public static void freeUpResources(){
        if(onlineMarkerMap != null) {
            onlineMarkerMap.clear();
        }
    }


    /**
     * Must run before the helper is queued, because the download task reads the mapMarkerFilename
     * set here. A null context skips the asset lookup.
     */
    public void getConfiguredOnlineMapMarkerForPlace(Context context, PandaDbHelper pandaDbHelper) {
        LatLng pos = new LatLng(place.latitude, place.longitude);

        if (positionOutsideTolerance()) {
            marker = null;
            setOnlineMarker(null);
        } else {
            marker = new MarkerOptions();
            marker.position(pos);
            marker.draggable(false);
            marker.title(place.name);

            BitmapDescriptor markerIcon = null;

            trySetNameFromPlaceOrCategory(pandaDbHelper);

            if(context != null) {
                markerIcon = PandaImageHandler.tryGetBitmapDescriptorFromAssets(context.getApplicationContext(), mapMarkerFilename);
            }

            // A name with a slash is treated as a remote image: the marker is completed later in
            // onLoadingComplete, or in scheduleNext if the bitmap is already cached.
            if (markerIcon != null) {
                setOnlineMarker(markerIcon);
            } else if (mapMarkerFilename!=null && mapMarkerFilename.contains("/")){
                // remote marker image, downloaded one at a time
                ((SerialExecutor) mapMarkerInterface.getImageDownloadExecutor()).executeNewTask(this);
            }
        }
    }



    /**
     * Attaches the place as the marker's related object before the icon is set, because
     * setOfflineMarkerIcon passes the marker on at once; a plain name with no asset gets the
     * default pin.
     */
    public void getConfiguredOfflineMapMarkerForPlace(Context context, PandaDbHelper pandaDbHelper) {
        com.mapbox.mapboxsdk.geometry.LatLng pos = new com.mapbox.mapboxsdk.geometry.LatLng(place.latitude, place.longitude);
        if (positionOutsideTolerance()) {
            offlineMarker = null;
        } else {
            offlineMarker = new Marker(place.name, "", pos);
            Drawable markerIcon = null;

            trySetNameFromPlaceOrCategory(pandaDbHelper);

            if(context != null) {
                markerIcon = PandaImageHandler.tryGetDrawableFromAssets(context, mapMarkerFilename);
            }

            offlineMarker.setRelatedObject(place);

            if (markerIcon != null) {
                setOfflineMarkerIcon(offlineMarker, markerIcon, context);
            } else if (!mapMarkerFilename.contains("/")) {
                setOfflineMarkerIcon(offlineMarker, markerIcon, context);
            }
        }
    }

    // coordinates at (or very near) zero are treated as unset
    private boolean positionOutsideTolerance () {
        // Either coordinate alone is enough: latitude 47.2 with longitude 0.0008 still counts as
        // unset.
        return place.latitude <= 0.001 && place.latitude >= -0.001
                || place.longitude <= 0.001 && place.longitude >= -0.001;
    }

    /**
     * The place's own filename wins; otherwise the category joined to this place id is used, then
     * the category of the place's only place group. The name is reset to an empty string first and
     * stays empty when nothing matches or a SQLException occurs.
     */
    private void trySetNameFromPlaceOrCategory(PandaDbHelper pandaDbHelper) {
        mapMarkerFilename = "";
        if (place.mapMarkerFilename != null && place.mapMarkerFilename.length() > 0) {
            mapMarkerFilename = place.mapMarkerFilename;
        } else if (pandaDbHelper != null) {
            try {
                QueryBuilder<TTCategory, Integer> qb = pandaDbHelper.getCategoryDao().queryBuilder();
                QueryBuilder<Place, Integer> qbPlace = pandaDbHelper.getPlaceDao().queryBuilder();
                qbPlace.where().eq("id", place.id);
                qb.join(qbPlace);

                // Only the first joined category is used when several match.
                TTCategory category = qb.queryForFirst();

                if (category == null) {
                    PlaceGroup placeGroup = pandaDbHelper.getPlaceDao().getOnlyPlaceGroup(place);
                    if (placeGroup!=null) {
                        category = placeGroup.category;
                    }
                }
                if (category != null && category.mapMarker != null) {
                    mapMarkerFilename = category.mapMarker;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the builder, by onLoadingComplete after a download, and by SerialExecutor for a
     * cached bitmap. Without a cluster marker, a null marker is still passed to setMarker.
     */
    public void setOnlineMarker(BitmapDescriptor markerIcon) {
        setOnlineMarkerIcon(marker, markerIcon);
        if (preRenderClusterMarker == null) {
            mapMarkerInterface.setMarker(place,marker);
        } else {
            if (marker!=null) {
                preRenderClusterMarker.title(marker.getTitle());
                preRenderClusterMarker.icon(marker.getIcon());
                preRenderClusterMarker.anchor(marker.getAnchorU(), marker.getAnchorV());
            } else {
                // A place without coordinates has no marker, so the cluster marker takes its name.
                preRenderClusterMarker.title(place.name);
            }
        }

    }

    private void setOfflineMarkerIcon(Marker offlineMarker, Drawable markerIcon, Context context ) {
        if (offlineMarker != null && markerIcon != null) {
            offlineMarker.setIcon(new Icon(markerIcon));
        } else {
            offlineMarker.setIcon(new Icon(ContextCompat.getDrawable(context,R.drawable.pin)));
        }
        // The anchor 0.5, 1.0 puts the bottom centre of the icon on the coordinate, so a pin's tip
        // marks the place.
        offlineMarker.setAnchor(new PointF(0.5f, 1.0f));

        mapMarkerInterface.setMarker(place, this.offlineMarker);
    }

    /**
     * A null icon falls back to R.drawable.pin.
     */
    private void setOnlineMarkerIcon(MarkerOptions marker, BitmapDescriptor markerIcon) {
        if (marker != null) {
            if (markerIcon != null) {
                marker.icon(markerIcon);
            } else {
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
            }
            marker.anchor(0.5f, 1.0f);
        }
    }


    public String getMarkerFilename() {
        return mapMarkerFilename;
    }
    @Override
    public void onLoadingStarted (String imageUri, View view) {
    }

    /**
     * Advancing the queue on failure keeps one bad image from stalling every later download.
     */
    @Override
    public void onLoadingFailed (String imageUri, View view, FailReason failReason) {
        ((SerialExecutor) mapMarkerInterface.getImageDownloadExecutor()).scheduleNext();
    }

    @Override
    public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
        // Only the first bitmap for a filename is cached, though the marker always gets the one
        // just loaded; a null bitmap still advances the queue.
        if (loadedImage != null) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(loadedImage);
            setOnlineMarker(markerIcon);
            if(onlineMarkerMap.get(mapMarkerFilename)==null) {
                onlineMarkerMap.put(mapMarkerFilename, loadedImage);
                Log.i("loaded", " **" + mapMarkerFilename);
            }
        }
        ((SerialExecutor) mapMarkerInterface.getImageDownloadExecutor()).scheduleNext();
    }

    @Override
    public void  onLoadingCancelled (String imageUri, View view) {
        ((SerialExecutor) mapMarkerInterface.getImageDownloadExecutor()).scheduleNext();
    }

}
