/*
 * Walks the user through runtime permissions after a tap on the next button. On phones Utils
 * reports as Android 12, it first asks for Bluetooth scan and connect, then for coarse and fine
 * location. The request codes 18 and 19 chain the steps in onRequestPermissionsResult: the
 * Bluetooth result leads to the location check, and the location result leads to MainActivity.
 * Neither branch reads grantResults.
 */
package com.mivevex.trackfast.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.util.Utils;

/**
 * Requests runtime permissions, then moves on to MainActivity once location is allowed or its request returns.
 */
public class LocationPermissionActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String LOG_TAG = "LocPer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_permission);

        findViewById(R.id.nextLocation).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.nextLocation) {
            allowedLocationPermission();
        }
    }
    /**
     * Request codes that tell the two permission dialogs apart when their results come back.
     */
    private static final int ACTIVITY_NEED_LOCATION_POS     = 18;
    private static final int ACTIVITY_NEED_BLE_SCAN_POS     = 19;
    private void allowedLocationPermission() {
        // Stays true when no Bluetooth prompt is needed, so location is requested at once. When
        // the prompt is shown, location waits for its result instead.
        boolean blueSetActive = true;
        // On other phones, or when scan permission is already held, the Bluetooth step is skipped.
        if (Utils.isAndroid12Phone() && !Utils.isBlueScanPermission(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    },
                    ACTIVITY_NEED_BLE_SCAN_POS);
            blueSetActive = false;
        }
        if (blueSetActive) {
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        // If location is already granted, nothing is requested: go on to MainActivity directly.
        if (! Utils.isLocationPermission(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    ACTIVITY_NEED_LOCATION_POS);
        } else {
            startMainTrackRListActivity();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

         // grantResults is not read, so a denied location request still continues to MainActivity.
         if (requestCode == ACTIVITY_NEED_LOCATION_POS) {
            // finish is called here and again inside startMainTrackRListActivity, and the second
            // call has no further effect.
            finish();
            startMainTrackRListActivity();
        } else if (requestCode == ACTIVITY_NEED_BLE_SCAN_POS) {
            Log.i(LOG_TAG, "scan ble allowed");
            // Location is asked for next even if Bluetooth was denied. If location is already
            // held, this goes straight to MainActivity.
            requestLocationPermission();
        }
    }

    private void startMainTrackRListActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
