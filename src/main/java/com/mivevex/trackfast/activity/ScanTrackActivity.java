/*
 * Binds BluetoothLeService and, once it is bound, asks it to scan for a new tracker with this
 * screen as the listener. The service then reports connecting, failure or success back through the
 * listener methods. On success, the tracker is saved under a default name, the service is told,
 * and the tracker's main screen opens. onDestroy cancels the pairing unless it succeeded, and then
 * unbinds.
 */
package com.mivevex.trackfast.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;

/**
 * Pairs a new tracker through BluetoothLeService: scanning, connecting, then saving it and showing
 * it, or the failure. Leaving the screen cancels the pairing.
 */
public class ScanTrackActivity extends AppBaseActivity implements BluetoothLeService.ScanResultListener {

    private BluetoothLeService mBluetoothLeService;
    private TextView mStatusView;
    /**
     * Set only by onSuccess. It stops onDestroy from cancelling a pairing that has already been
     * saved.
     */
    private boolean mPaired = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A scan that cannot start is shown the same way as a failed pairing.
            if (!mBluetoothLeService.startBleScanForAdd(ScanTrackActivity.this)) {
                onFailed(DEVICE_SCAN_ERROR);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_track);
        mStatusView = (TextView) findViewById(R.id.scan_status);
        // The scan begins only after the connection callback delivers the service, not here.
        TrackRApplication.startBindBleServices(this, mServiceConnection);
    }

    @Override
    public void onConnectionStart() {
        mStatusView.setText(R.string.scan_connecting);
    }

    @Override
    public void onFailed(int errorType) {
        findViewById(R.id.scan_progress).setVisibility(View.GONE);
        mStatusView.setText(R.string.scan_failed);
    }

    @Override
    public void onSuccess() {
        String mac = mBluetoothLeService.getAddingDeviceAddress();
        TrackR track = new TrackR();
        track.setMacAddress(mac);
        // A new TrackR still has its default type, and that type indexes the list of default type
        // names.
        track.setTrackName(getResources().getStringArray(R.array.default_type_names)[track.getTrackType()]);
        PrefsManager.singleInstance(this).saveTrack(track);
        mBluetoothLeService.addPairTrackSuccess();
        // Set before finish(), so the onDestroy that follows sees the pairing as done.
        mPaired = true;
        mStatusView.setText(R.string.scan_success);
        Intent intent = new Intent(this, TrackRMainActivity.class);
        intent.putExtra(TrackRMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, mac);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBluetoothLeService is non-null only once the service has connected, so an unbound
        // screen skips both the cancel and the unbind.
        if (mBluetoothLeService != null) {
            if (!mPaired) {
                mBluetoothLeService.cancelPairingAction();
            }
            unbindService(mServiceConnection);
        }
    }
}
