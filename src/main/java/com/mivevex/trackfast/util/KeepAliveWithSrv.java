package com.mivevex.trackfast.util;

import android.content.Context;
import android.content.Intent;

import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;

/**
 * Makes sure BluetoothLeService runs while a user is logged in: a start command reaches a running
 * service as a keep-alive tick and brings a stopped one back.
 */
public class KeepAliveWithSrv {

    private final Context mContext;

    public KeepAliveWithSrv(Context context) {
        mContext = context;
    }

    public void checkKeepAliveWithSrv() {
        if (!PrefsManager.singleInstance(mContext).validUserLog()) {
            return;
        }
        Intent intent = new Intent(mContext, BluetoothLeService.class);
        TrackRApplication app = (TrackRApplication) mContext.getApplicationContext();
        if (app.getBleServiceType() == TrackRApplication.SRV_TYPE_FORGROUND && Utils.isOPhone()) {
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }
    }
}
