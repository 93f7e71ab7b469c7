/*
 * Gates the start of a device scan. The next button asks in turn for location permission and,
 * where Utils.isAndroid12Phone holds, Bluetooth scan and connect permissions, and only then checks
 * that the adapter is on. With all of these in place it opens ScanTrackActivity and finishes
 * itself. An adapter that is off gets a dialog offering to turn it on, and a denied permission
 * gets a dialog leading to this app's settings page. Permission results re-enter the same chain,
 * so a single tap can walk through both requests and reach the scan.
 */
package com.mivevex.trackfast.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;

public class PrepareScanActivity extends AppBaseActivity  implements View.OnClickListener {
    /**
     * Request codes for the two permission prompts; onRequestPermissionsResult tells them apart to
     * pick the dialog text.
     */
    private static final int APP_NEED_LOCATION_POS = 18;
    private static final int APP_NEED_BLE_SCANNING = 19;

    /**
     * Selectors for the dialog built by showPromptDialog.
     */
    private static final int MAKE_SURE_BLUETOOTH_ENABLE = 2;
    private static final int MAKE_SURE_LOCATION_ENABLE = 3;
    private static final String LOG_TAG = PrepareScanActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_bind);
        findViewById(R.id.next).setOnClickListener(this);

        TrackLog.i(LOG_TAG, "PrepareScanActivity oncreate complete");
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.next) {
            // Location is asked first; the scan permission prompt comes only on a later pass, from
            // the result handler or the next tap, once location is granted.
            if(!Utils.isLocationPermission(this)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        APP_NEED_LOCATION_POS);
            } else if(Utils.isAndroid12Phone() && !Utils.isBlueScanPermission(this)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT
                        },
                        APP_NEED_BLE_SCANNING);
            } else {
                startTrackScan();
            }
        }
    }

    // 显示权限设置提示
    private void showPromptOpenAppLocationPermissionDialog(int strResId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogStyle);
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(strResId);
        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showApplicationPermission();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    // 启动应用的设置
    private void showApplicationPermission() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI built from this app's name selects its own details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        localIntent.setData(uri);
        startActivity(localIntent);
    }

    void startTrackScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // -1 stands for no adapter, so a device without Bluetooth gets the same prompt as one with
        // Bluetooth off; STATE_TURNING_ON also counts as off.
        int blueState = -1;
        if (bluetoothAdapter != null) {
            //check bluetooth is on
            blueState = bluetoothAdapter.getState();
        }

        if (blueState != BluetoothAdapter.STATE_ON){
            showPromptDialog(MAKE_SURE_BLUETOOTH_ENABLE);
        }else{
            Intent intent = new Intent(this, ScanTrackActivity.class);
            startActivity(intent);
            // Finishing takes this step off the back stack, so leaving the scan screen does not
            // return here.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if(grantResults.length < 2) {
            return;
        }

        boolean start_scan = false;
        if(requestCode == APP_NEED_LOCATION_POS) {
            // Only grantResults[1] is tested, which is fine location for this pair and
            // BLUETOOTH_CONNECT for the scan pair.
            if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                showPromptOpenAppLocationPermissionDialog(R.string.android_6_location_ble_scanning);
            }
            // Below Android 12 no Bluetooth scan permission is asked, so the scan starts too.
            else if(!Utils.isAndroid12Phone() || Utils.isBlueScanPermission(this)) {
                start_scan = true;
            }
        }
        else if(requestCode == APP_NEED_BLE_SCANNING) {
            if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                showPromptOpenAppLocationPermissionDialog(R.string.android_12_ble_scanning);
            }
            else {
                start_scan = true;
            }
        }

        if(start_scan) {
            startTrackScan();
        }
    }

    /**
     * Builds and shows a dialog for the given type; any other value shows nothing.
     */
    private void showPromptDialog(int type) {
        if (type == MAKE_SURE_BLUETOOTH_ENABLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogStyle);
            builder.setTitle(R.string.scan_bluetooth_off_hint_title);
            builder.setMessage(getString(R.string.scan_bluetooth_off_hint_desc));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        // enable() returns at once while the adapter turns on in the background,
                        // so the user taps next again to reach the scan.
                        bluetoothAdapter.enable();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else if(type == MAKE_SURE_LOCATION_ENABLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogStyle);
            builder.setTitle(R.string.CONFIRM_DLG_TITLE);
            builder.setMessage(getString(R.string.location_permit_needed_for_ble));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system location settings screen, not this app's page.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }

    }
}
