/*
 * Broadcast receiver that starts the Bluetooth LE monitoring service. The repeat-alarm action
 * starts the service at once without further checks. For any other action it goes on only when the
 * user log is valid, the device has Bluetooth LE, and the version saved under "lastVersion"
 * matches the installed version name. If track info has not been set up it logs the user in
 * directly, and then it starts the service.
 */
package com.mivevex.trackfast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;

/**
 * 监听广播，启动app
 */

public class Receiver extends BroadcastReceiver {

    private static final String LOG_TAG = "AppReceiver";

    public static final String REPEAT_BROADCAST_RECEIVER_ACTION =
            "com.trackfast.app.ACTION_REPEAT_ALARM_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PrefsManager prefs = PrefsManager.singleInstance(context);
        // The repeating alarm skips the login, feature and version checks.
        if(REPEAT_BROADCAST_RECEIVER_ACTION.equals(action)) {
            startBluetoothMonitor(context, prefs.isAllowedBkgRunning());
            return;
        }

        if(!prefs.validUserLog()) {
            return;
        }

        String trackfastVer = Utils.getPacketVersion(context);
        TrackLog.e(LOG_TAG, String.format("Application is start Launched by AppReceive(version:%s, action:%s)" ,
                trackfastVer == null ? "VersionFailed" : trackfastVer, action));

        final String PREFS_NAME = "count";
        SharedPreferences prefsReceive = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The empty default cannot equal a non-empty version name, so while no version is saved
        // the receiver stops at the version check below.
        String lastVer = prefsReceive.getString("lastVersion", "");

        // Kept only when the package lookup throws, in which case the Bluetooth LE check is
        // skipped too.
        String curVer = "1.0";
        PackageManager pm;
        PackageInfo packageInfo = null;
        try {
            pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);
            if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return;
            }

            curVer = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            TrackLog.e(LOG_TAG, "Version is not found for this app" + e.getMessage());
        }

        if(!lastVer.equals(curVer)) {
            return;
        }

        // If track info is not yet set up, it is initialised by logging in directly before the
        // service starts.
        if(!prefs.isTrackInfoInited()) {
            prefs.loginDirectUser();
            TrackLog.v(LOG_TAG, "Init track info success, and login directly");
        }
        else {
            TrackLog.v(LOG_TAG, "app is already started, now send timer callback");
        }

        startBluetoothMonitor(context, prefs.isAllowedBkgRunning());
    }

    private void startBluetoothMonitor(Context context, boolean allowBkgRun) {

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // Every start through this receiver carries the extra set to true.
        gattServiceIntent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, true);

        TrackRApplication app = (TrackRApplication)context.getApplicationContext();

        // The foreground start is used only when the application asks for a foreground service and
        // Utils.isOPhone holds; otherwise a plain startService is used.
        if (app.getBleServiceType() == TrackRApplication.SRV_TYPE_FORGROUND && Utils.isOPhone()) {
            context.startForegroundService(gattServiceIntent);
        }
        else {
            context.startService(gattServiceIntent);
        }
    }
}
