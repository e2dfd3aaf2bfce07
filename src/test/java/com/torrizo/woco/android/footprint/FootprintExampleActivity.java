package com.torrizo.woco.android.footprint;

import android.app.Activity;
import android.os.Bundle;

import com.torrizo.woco.android.footprint.controllers.FootprintController;

/**
 * The README's example: the calling app's part of the footprint library. The controller follows
 * the activity's lifecycle by itself (tracking on resume, upload and geofences on pause).
 */
public class FootprintExampleActivity extends Activity {

    FootprintController footprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        footprint = new FootprintController(this);
    }
}
