/*
 * Shows every stored section as a pin on a Google map and lets the user open one. onCreate loads
 * all sections from the database, styles the header so the map button looks active and the list
 * button inactive, and requests the map asynchronously. onMapReady then adds one marker per
 * section, records it in markerMapping, and fits the camera to all markers once. Tapping a
 * marker's info window looks its section up in markerMapping, synchronizes it through the service
 * and, on success, opens TabActivity.
 */
package com.pelretec.evp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.api.PandaAPI;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.triptale.base.R;

public class HomeScreenMapActivity extends PandaFragmentActivity implements
        OnMapReadyCallback {
    /**
     * Filled in onCreate and read in onMapReady, which runs later because the map is requested
     * asynchronously at the end of onCreate.
     */
    List<TTSection> sections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lets populate sections from db
        try {
            sections = getPandaDbHelper().getSectionDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_home_screen_map);

        View header = findViewById(R.id.header);
        Drawable d;

        // Both are color resource IDs, not colors; each use resolves them through getColor. The
        // list button gets the off color and the map button the on color.
        int colorOn = R.color.theme_accent_color;
        int colorOff = R.color.gray_light;

        Button listButton = (Button) header.findViewById(R.id.listButton);
        listButton.setCompoundDrawablePadding(30);

        d = listButton.getCompoundDrawables()[0]; // drawable[0] = drawableLeft
        // SRC_IN keeps the icon's shape and replaces its colors with the filter color, so icon and
        // label show the same color.
        d.setColorFilter(
                getApplicationContext().getResources().getColor(colorOff),
                PorterDuff.Mode.SRC_IN);
        listButton.setTextColor(getApplicationContext().getResources().getColor(colorOff));

        listButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The intent that started this activity is handed back as the result, so the
                // caller receives RESULT_OK and this screen closes.
                Intent data = getIntent();
                setResult(RESULT_OK, data);
                finish();
            }

        });

        Button mapButton = (Button) header.findViewById(R.id.mapButton);
        mapButton.setCompoundDrawablePadding(30);

        d = mapButton.getCompoundDrawables()[0]; // drawable[0] = drawableLeft
        d.setColorFilter(
                getApplicationContext().getResources().getColor(colorOn),
                PorterDuff.Mode.SRC_IN);
        mapButton.setTextColor(getApplicationContext().getResources().getColor(colorOn));

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Links each marker added in onMapReady to its section; the info window listener uses it to
     * find which section was tapped.
     */
    protected HashMap<Marker, TTSection> markerMapping = new HashMap<Marker, TTSection>();

    @Override
    public void onMapReady(final GoogleMap map) {
        // setMyLocationEnabled throws a SecurityException without location permission, so the
        // location layer is turned on only when fine location is already granted; nothing here
        // requests it.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {

                // The spinner stays up until the sync callback dismisses it, whether or not the
                // sync completed.
                final ProgressDialog progress = new ProgressDialog(HomeScreenMapActivity.this);
                progress.setTitle(getString(R.string.loading));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();

                final TTSection section = markerMapping.get(marker);
                // The static sectionId is set before the sync starts and set again once it
                // completes.
                PandaDbHelper.sectionId = section.id;

                // On a failed sync (completed false) the dialog closes and the user stays on the
                // map.
                MainActivity.getService().synchronizeSection(section.id, new PandaAPI.OnSyncCompleteHandler() {
                    @Override
                    public void onSyncComplete(boolean completed) {
                        progress.dismiss();
                        if (completed) {
                            PandaDbHelper.sectionId = section.id;
                            Intent intent = new Intent(getApplicationContext(), TabActivity.class);
                            Bundle extras = new Bundle();
                            // This key string must match the one the receiving activity reads from
                            // its extras.
                            extras.putBoolean("multipleSectionBundle", true);
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        for (TTSection sec : sections) {
            // One pin per section at its stored coordinates, titled with its name, which is what
            // its info window shows.
            Marker point = map.addMarker(new MarkerOptions()
                    .position(new LatLng(sec.latitude, sec.longitude))
                    .title(sec.name)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
            markerMapping.put(point, sec);
        }

        // Copies the map's keys into a list; their order follows hashing, not section order, which
        // does not matter for bounds.
        final List<Marker> markerList = new ArrayList<Marker>();
        for (Marker m : markerMapping.keySet()) {
            markerList.add(m);
        }

        // The builder is used later, inside the camera listener. If there are no markers, build()
        // throws IllegalStateException, so the camera then stays where it is.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker m : markerList) {
            builder.include(m.getPosition());
        }
        if (markerList.isEmpty()) {
            return;
        }

        // Fitting waits for the first camera change because newLatLngBounds with only padding
        // needs the map view to be laid out. Example: pins at (56.1, 12.5) and (56.3, 12.9) give
        // bounds from south-west (56.1, 12.5) to north-east (56.3, 12.9), shown with 10 pixels of
        // padding.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Move camera.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                        builder.build(), 10));
                // Remove listener to prevent position reset on camera move.
                map.setOnCameraChangeListener(null);
            }
        });
    }
}
