/*
 * Runs a camera preview on the screen's SurfaceView and saves a JPEG whenever the button is tapped
 * or the service broadcasts a click for this screen's tracker address. The camera, the click
 * receiver and the mode broadcast exist only between onResume and onPause. onResume opens the
 * camera, starts the preview, registers for clicks and announces the mode as on, and onPause
 * undoes these steps in reverse order. startPreview is called from both onResume and
 * surfaceCreated, and each finished shot restarts it.
 */
package com.mivevex.cameralib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.activity.AppBaseActivity;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Remote snapshot: a camera preview whose picture the tracker's click takes (or the button). While
 * open it tells BluetoothLeService that the tracker is in take-picture mode, so that a double
 * press does not ring the phone.
 */
@SuppressWarnings("deprecation")
public class Camera extends AppBaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private static final String LOG_TAG = "Camera";
    public static final String EXTRA_KEY_BLUETOOTH_ADDRESS = "EXTRA_KEY_BLUETOOTH_ADDRESS";

    protected String mAddress;
    private android.hardware.Camera mCamera;
    private SurfaceHolder mHolder;

    /**
     * Reacts only to clicks whose address extra equals this screen's address, so another tracker's
     * click is ignored. While mAddress is null, no click takes a picture.
     */
    private final BroadcastReceiver mClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAddress != null && mAddress.equals(intent.getStringExtra(EXTRA_KEY_BLUETOOTH_ADDRESS))) {
                takePicture();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // The tracker address sent by the opener. It filters incoming clicks and is sent along
        // with every camera mode broadcast.
        mAddress = getIntent().getStringExtra(EXTRA_KEY_BLUETOOTH_ADDRESS);
        mHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        mHolder.addCallback(this);
        findViewById(R.id.camera_take_picture).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the first back-facing camera. The camera is held only until onPause releases it.
        mCamera = android.hardware.Camera.open();
        // The surface may or may not exist yet at this point. Calling startPreview here and again
        // in surfaceCreated lets the preview start in either order.
        startPreview();
        // the click comes from the app's service; other apps' broadcasts are shut out
        IntentFilter clicks = new IntentFilter(BluetoothLeService.ACTION_DEVICE_CLICKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mClickReceiver, clicks, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mClickReceiver, clicks, BluetoothLeService.PERMISSION_PRIVATE_BROADCAST, null);
        }
        // Announced only after the receiver is registered, so a click the service sends in camera
        // mode has a listener.
        sendCameraEvent(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service is told the mode is off before the receiver goes away. Nulling mCamera below
        // makes any later startPreview or takePicture return without doing anything.
        sendCameraEvent(false);
        unregisterReceiver(mClickReceiver);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Broadcasts the camera mode as true or false together with the tracker address, so the
     * service can tell which tracker has entered or left take-picture mode.
     */
    private void sendCameraEvent(boolean open) {
        Intent intent = new Intent("com.mivevex.bluetooth.le.START_CAMERA_EVT");
        intent.putExtra("com.mivevex.bluetooth.le.CAMERA_PARA_1", open);
        intent.putExtra("com.mivevex.bluetooth.le.CAMERA_PARA_2", mAddress);
        sendBroadcast(intent);
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, "start preview failed: " + e.getMessage());
        }
    }

    protected void takePicture() {
        if (mCamera == null) {
            return;
        }
        // No shutter or raw callbacks are passed; only the JPEG callback is used.
        mCamera.takePicture(null, null, new android.hardware.Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
                // The camera stops its preview after a picture, so the preview is restarted once
                // the JPEG has been written.
                savePicture(data);
                startPreview();
            }
        });
    }

    private void savePicture(byte[] jpeg) {
        // The name is "IMG_" followed by the current epoch milliseconds. The folder comes from
        // Util, which needs Util.initialize to have run first.
        File file = new File(Util.getPictureDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
            // The toast appears only when the write finishes without an IOException.
            Utils.toastShow(this, R.string.picture_saved);
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, "save picture failed: " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        takePicture();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the surface is created before onResume has opened the camera, this call returns
        // early, and onResume starts the preview instead.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
