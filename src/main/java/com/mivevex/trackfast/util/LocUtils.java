/*
 * Starts GoogleMapActivity for one tracker, passing its MAC address under the "device_address"
 * extra, which that screen must read by the same key.
 */
package com.mivevex.trackfast.util;

import android.app.Activity;
import android.content.Intent;

import com.mivevex.trackfast.activity.GoogleMapActivity;

/**
 * Opens the map of a tracker's place.
 */
public class LocUtils {

    public static void viewLocation(Activity activity, String macAddress) {
        Intent intent = new Intent(activity, GoogleMapActivity.class);
        intent.putExtra("device_address", macAddress);
        activity.startActivity(intent);
    }
}
