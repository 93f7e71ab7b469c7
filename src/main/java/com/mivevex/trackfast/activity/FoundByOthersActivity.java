/*
 * Alert screen for a track that someone else found. It first cancels the matching notification. It
 * closes at once without a valid user log or without a track address extra. Otherwise it builds an
 * AlertDialog that names the track and the found time from the intent. The dialog is built once,
 * shown on each onResume and rebuilt when a new intent arrives. The positive button opens the
 * track's location through LocUtils, and both buttons close the screen.
 */
package com.mivevex.trackfast.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.util.LocUtils;
import com.mivevex.trackfast.util.TrackLog;

public class FoundByOthersActivity extends AppBaseActivity implements DialogInterface.OnClickListener {

    public static final String EXTRA_TRACK_ADDRESS = "track_address";
    public static final String EXTRA_TRACK_TIME = "track_time";

    private static final String LOG_TAG = "FoundByOthersActivity";

    private TrackR mTrackR;

    private NotificationManager mNotificationManager;
    private String mFindTrackAddress;
    private PrefsManager mPrefsManager;
    private AlertDialog mAlertDialog;
    private String mFindTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancelled before the checks below, so the notification goes away even when the screen
        // closes at once.
        mNotificationManager.cancel(BluetoothLeService.NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS);
        mPrefsManager = PrefsManager.singleInstance(this);
        if(!mPrefsManager.validUserLog()) {
            // Finishing inside onCreate makes Android skip onStart and onResume, so onResume never
            // meets a null dialog after these early exits.
            finish();
            return;
        }
        Intent intent = getIntent();
        mFindTrackAddress = intent.getStringExtra(EXTRA_TRACK_ADDRESS);
        if(mFindTrackAddress == null) {
            finish();
            return;
        }
        mFindTime = intent.getStringExtra(EXTRA_TRACK_TIME);
        setContentView(R.layout.activity_disconnect_alert);
        // Null when PrefsManager holds no track for the address. The dialog then gets an empty
        // name.
        mTrackR = mPrefsManager.getTrack(mFindTrackAddress);

        ensureDialog();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        // A push for another track replaces the address, the time and the dialog built for the
        // last one.
        mFindTrackAddress = intent.getStringExtra(EXTRA_TRACK_ADDRESS);
        mFindTime = intent.getStringExtra(EXTRA_TRACK_TIME);
        mTrackR = mPrefsManager.getTrack(mFindTrackAddress);
        // ensureDialog builds only when the field is null, so the old dialog is dismissed and
        // cleared first. The onResume that follows onNewIntent then shows the new one.
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        ensureDialog();
    }

    private void ensureDialog()
    {
        // Built once and reused, so repeated onResume calls show the same dialog.
        if(mAlertDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AppDialogStyle);
            String msg = "";
            if(mTrackR != null)
            {
                String name = mTrackR.getTrackName();
                // An unnamed track falls back to default_type_names indexed by its type. For
                // example, type 1 with three names gives names[1]. A type at or past the array
                // length keeps the empty name.
                if(TextUtils.isEmpty(name)) {
                    String[] names = getResources().getStringArray(R.array.default_type_names);
                    if (mTrackR.getTrackType() < names.length)
                        name = names[mTrackR.getTrackType()];
                }
                msg = name;
            }
            alertDialog.setTitle(R.string.track_hint_app);
            // The name and the time string from the intent are filled into found_by_other_desc.
            msg = getString(R.string.found_by_other_desc,msg,mFindTime);
            alertDialog.setMessage(msg);
            alertDialog.setNegativeButton(getString(R.string.cancel),this);
            alertDialog.setPositiveButton(getString(R.string.details_ok),this);
            mAlertDialog = alertDialog.create();
        }
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_NEGATIVE:
                finish();
                break;
            case AlertDialog.BUTTON_POSITIVE:
                // Opens the location view for this track's address, then closes the alert.
                LocUtils.viewLocation(this,mFindTrackAddress);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAlertDialog.show();
        TrackLog.v(LOG_TAG,"onResume called.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackLog.v(LOG_TAG,"onPause called.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive its activity.
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        TrackLog.i(LOG_TAG,mFindTrackAddress+":"+"onDestroy complete");
    }
}
