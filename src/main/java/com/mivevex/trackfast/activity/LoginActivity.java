/*
 * Acts as a routing gate: onCreate sets no layout and finishes the activity on every path. It
 * quits with a message when the device lacks Bluetooth LE or a default adapter. Otherwise it logs
 * in the direct user through PrefsManager and broadcasts ACTION_USER_LOG_DIRECT_DONE. When
 * location and Bluetooth scan permissions are both held, it then starts the BLE service and opens
 * MainActivity; when either is missing, it sends the user to LocationPermissionActivity.
 */
package com.mivevex.trackfast.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.service.TrackLocationMgr;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;

/**
 * 登录页面
 */
public class LoginActivity extends AppBaseActivity implements View.OnClickListener,DialogInterface.OnClickListener {
    public static final String LOG_TAG = "LoginActivity";
    //前往打开网络activity所对应的id
    public static final int PROMPT_OPEN_NETWORK_ID = 1;
    public static final int ACTIVE_EMAIL_DIALOG_ID = 3;
    public static final int PROMPT_WRONG_PWD_ID = 4;
    public static final int PROMPT_VER_LOW_ID = 5;

    private EditText mEmailInput;
    private EditText mPasswordInput;
    private Button mForgetPassword;
    private Button mSignInBtn;
    private Button mUserRegistration;
    private View mRememberPasswordTextView;
    private ConnectivityManager mConnectivityManager;
    private ProgressDialog mProgressDialog;
    private PrefsManager mPrefsManager;
    private TrackLocationMgr mLocationMgr;
    /**
     * Time of the last Back press in milliseconds. Starting at 0 makes the gap exceed 2000 on the
     * first press, so that press always shows the prompt.
     */
    private long exitTime = 0;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // 判断设备是否支持BLUETOOTH LE
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            Toast.makeText(this, R.string.ble_not_support, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());
        // The direct login is recorded and broadcast before the adapter check below, so it happens
        // even when the app then quits for lack of an adapter.
        mPrefsManager.loginDirectUser();
        sendBroadcast(new Intent (BluetoothLeService.ACTION_USER_LOG_DIRECT_DONE));

        // getDefaultAdapter returns null on devices without Bluetooth support.
        if(BluetoothAdapter.getDefaultAdapter() == null) {
            Utils.toastShowLong(LoginActivity.this, "You phone does not support bluetooth4.0, now quit.");
            finish();
            return;
        }

        // The BLE service is started only on this path. The permission screen later opens
        // MainActivity directly.
        if (Utils.isLocationPermission(this) && Utils.isBlueScanPermission(this)) {
            ((TrackRApplication)getApplicationContext()).startBleService();
            TrackLog.v(LOG_TAG, "login start complete");

            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, LocationPermissionActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TrackLog.i(LOG_TAG, "on Destroy complete");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // android.R.id.content is the root content view, so a tap there hides the soft keyboard.
        if(id == android.R.id.content) {
            hideKeyBoard();
        } else if (id == R.id.rememberPassword) {
            onUserClickRememberMe();
        }
    }

    private void hideKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mEmailInput.getWindowToken(), 0);
    }

    private void onUserClickRememberMe() {
        // Flips the selected state, which serves as the remember-me value.
        mRememberPasswordTextView.setSelected(! mRememberPasswordTextView.isSelected());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is handled, and it opens the system wireless settings. Any
        // other button just dismisses the dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Two Back presses within 2000 ms quit. For example, a press at 10000 ms stores that
            // time, and a second press at 11500 ms has a gap of 1500, so the app finishes and
            // exits.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "Double click to quit app", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                this.finish();
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
            }
            // Returning true consumes the Back key, so the default finish does not run on the
            // first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The same hand-off as the permitted path in onCreate, but without starting the BLE service.
     */
    private void startMainTrackRListActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
