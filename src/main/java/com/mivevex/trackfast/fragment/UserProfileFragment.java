/*
 * Builds the user settings screen, where each row either opens another activity or changes a
 * setting kept in the shared PrefsManager instance. onCreateView looks up the views, loads the
 * saved sleep-mode state and time window, then wires the listeners, in that order, because each
 * step uses fields the one before it set. onResume refreshes the alert tone and Wi-Fi safe-zone
 * labels, so changes made in the activities those rows open show up on return. The sleep window is
 * edited in a separate picker started for a result, and onActivityResult redraws the times only
 * when that picker returns OK. Logout and update-failure prompts are built on demand by
 * showPromptDialog.
 */
package com.mivevex.trackfast.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.activity.CfgBgRunActivity;
import com.mivevex.trackfast.activity.HelpActivity;
import com.mivevex.trackfast.activity.LoginActivity;
import com.mivevex.trackfast.activity.SafeZonewifiActivity;
import com.mivevex.trackfast.activity.SoundSelActivity;
import com.mivevex.trackfast.activity.StartAndEndTimerPickerActivity;
import com.mivevex.trackfast.common.TrackRInitialize;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;
import com.google.android.gms.common.api.GoogleApiClient;

public class UserProfileFragment  extends MainFragmentBase implements TrackRInitialize, CompoundButton.OnCheckedChangeListener, View.OnClickListener, DialogInterface.OnClickListener{

    private String TAG = LOG_TAG;
    private RelativeLayout rAlert_tone;
    private TextView tvAlertToneName;
    private PrefsManager mPrefsManager;
    private RelativeLayout rluser_safezone;
    private RelativeLayout rlybackground_run;

    private RelativeLayout rluser_help;
    private static final String LOG_TAG = "UserProfileActivity";

    /**
     * Dialog ids understood by showPromptDialog; any other id shows nothing.
     */
    private static final int PROMPT_NOT_INSTALL_PLAY_ID = 3;
    private static final int MAKE_SURE_LOGOUT       = 4;
    private RelativeLayout mSleepModeSetting;
    private CheckBox       mSleepModeSwitch;
    private TextView       mSleepStartTime;
    private TextView       mSleepEndTime;



    /**
     * Request code for the sleep-time picker, checked again in onActivityResult to tell its result
     * apart.
     */
    public static final int REQUEST_CODE_FOR_TIME = 1;

    public final String AlartTime;

    private TextView wifiSafeZoneSW;

    private GoogleApiClient client;

    public UserProfileFragment() {
        AlartTime = "AlartTime";
    }

    public static UserProfileFragment newInstance() {
        UserProfileFragment fragment = new UserProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userdata, container, false);
        // Must be set before initWidget, which reads the saved sleep mode to show or hide the time
        // row.
        mPrefsManager = PrefsManager.singleInstance(getContext());
        initWidget(view);
        initWidgetState();
        initWidgetListener();
        initDataSource();
        TrackLog.i(LOG_TAG, "onCreate complete");
        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the labels pick up a tone or safe-zone
        // change made in SoundSelActivity or SafeZonewifiActivity.
        String sound = localSoundNameFromPosition(mPrefsManager.getAlertToneIndex());
        // Vibration-only replaces the tone name, even though a tone index is still stored.
        if(mPrefsManager.getVibrationNtf()){
            tvAlertToneName.setText(R.string.vibration_only_title);
        }else {
            tvAlertToneName.setText(sound);
        }

        if(mPrefsManager.getSafeZoneEnable()){
            wifiSafeZoneSW.setText(getString(R.string.on));
        }else{
            wifiSafeZoneSW.setText(getString(R.string.off));
        }

    }

    /**
     * Maps a stored tone index to its display name; indexes 0 to 9 each have their own string, and
     * anything else, such as -1 or 10, falls back to the index 0 name.
     */
    public String localSoundNameFromPosition(int position) {
        String sound;
        switch (position) {

            case 0:
                sound = getString(R.string.app_sound_name0);
                break;
            case 1:
                sound = getString(R.string.app_sound_name1);
                break;
            case 2:
                sound = getString(R.string.app_sound_name2);
                break;
            case 3:
                sound = getString(R.string.app_sound_name3);
                break;
            case 4:
                sound = getString(R.string.app_sound_name4);
                break;
            case 5:
                sound = getString(R.string.app_sound_name5);
                break;
            case 6:
                sound = getString(R.string.app_sound_name6);
                break;
            case 7:
                sound = getString(R.string.app_sound_name7);
                break;
            case 8:
                sound = getString(R.string.app_sound_name8);
                break;
            case 9:
                sound = getString(R.string.app_sound_name9);
                break;

            default:
                sound = getString(R.string.app_sound_name0);
                break;
        }
        return sound;
    }

    /**
     * Interface version with no view argument does nothing; the overload below, which takes the
     * inflated view, does the lookups.
     */
    @Override
    public void initWidget() throws PackageManager.NameNotFoundException {

    }

    public void initWidget(View v) {
        rAlert_tone             = (RelativeLayout) v.findViewById(R.id.rluser_alert_tone);
        tvAlertToneName         = (TextView) v.findViewById(R.id.textview_alert_tone_name);

        wifiSafeZoneSW           = (TextView) v.findViewById(R.id.wifiSafeSW);
        rluser_safezone         = (RelativeLayout) v.findViewById(R.id.rluser_safezone);

        rluser_help             = (RelativeLayout) v.findViewById(R.id.rluser_helep);

        mSleepModeSwitch        = (CheckBox)v.findViewById(R.id.sleepModeSwitch);
        mSleepStartTime         = (TextView)v.findViewById(R.id.startTimeText);
        mSleepEndTime           = (TextView)v.findViewById(R.id.endTimeText);
        mSleepModeSetting       = (RelativeLayout) v.findViewById(R.id.sleepModeLayout);



        rlybackground_run       = (RelativeLayout) v.findViewById(R.id.rlvEnableBackgroundRun);

        // The time row is visible only while sleep mode is on, matching what onCheckedChanged does
        // when the switch is toggled.
        if(mPrefsManager.getSleepMode()){
            mSleepModeSetting.setVisibility(View.VISIBLE);
        }else{
            mSleepModeSetting.setVisibility(View.GONE);
        }

    }

    @Override
    public void initWidgetState() {
        // Set here, before initWidgetListener attaches this fragment as the listener, so restoring
        // the saved state does not call saveSleepMode or show the hint toast.
        mSleepModeSwitch.setChecked(mPrefsManager.getSleepMode());
        updateSleepModeTime();
    }

    /**
     * Turns the stored start and end times, in milliseconds, into HH:mm text; for example
     * 27,000,000 ms gives 7 hours (27,000,000 / 3,600,000, truncated) and 450 minutes, which
     * modulo 60 is 30, so "07:30".
     */
    @SuppressLint("DefaultLocale")
    private void updateSleepModeTime(){
        // The boolean chooses the bound: true reads the start time, false the end time.
        long sleepStartTime =  mPrefsManager.getSleepTime(true);
        long sleepEndTime =  mPrefsManager.getSleepTime(false);

        int startHour   = (int) sleepStartTime / (60 * 60 * 1000);
        int startMinute = (int) (sleepStartTime / (60 * 1000)) % 60;

        int endHour   = (int) sleepEndTime / (60 * 60 * 1000);
        int endMinute = (int) (sleepEndTime / (60 * 1000)) % 60;

        mSleepStartTime.setText(String.format("%02d:%02d", startHour, startMinute));
        mSleepEndTime.setText(String.format("%02d:%02d", endHour, endMinute));
    }

    @Override
    public void initDataSource() {

    }

    @Override
    public void initWidgetListener() {

        // The tone, help, background-run and safe-zone rows each just open their activity; any
        // results come back through onResume.
        rAlert_tone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SoundSelActivity.class);
                startActivity(intent);

            }
        });

        rluser_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HelpActivity.class);
                startActivity(intent);
            }
        });

        rlybackground_run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CfgBgRunActivity.class);
                startActivity(intent);
            }
        });

        rluser_safezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SafeZonewifiActivity.class);
                startActivity(intent);
            }
        });

        // Both the switch and the time row are handled by this fragment's own onCheckedChanged and
        // onClick.
        mSleepModeSwitch.setOnCheckedChangeListener(this);
        mSleepModeSetting.setOnClickListener(this);
    }

    /**
     * Asks for confirmation before logging out; the logout itself happens only from the dialog's
     * OK button.
     */
    private void confireNotice(){
          showPromptDialog(MAKE_SURE_LOGOUT);
    }

    @Override
    public void addWidgetListener() {

    }

    /**
     * Saves the switch state at once, with no confirmation; turning it on also shows a long hint
     * toast and reveals the time row.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.sleepModeSwitch) {

            mPrefsManager.saveSleepMode(isChecked);
            if (isChecked) {
                Utils.toastShowLong(getContext(), getString(R.string.sleep_time_hint));
                mSleepModeSetting.setVisibility(View.VISIBLE);
            } else {
                mSleepModeSetting.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Returns true for every key code, so each key counts as handled; only back also finishes the
     * host activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            TrackLog.i(LOG_TAG, "UserProfile Activity receive Phone back key, now quit to main list");
            getActivity().finish();
            return true;
        }

        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){

            // Starting for a result lets onActivityResult redraw the saved times once the picker
            // closes.
            case R.id.sleepModeLayout:
                Intent intent = new Intent(getContext(), StartAndEndTimerPickerActivity.class);
                startActivityForResult(intent, REQUEST_CODE_FOR_TIME);
                break;
            default:
                break;
        }
    }

    /**
     * Set as the OK button of the update-failure dialog, so pressing it only closes that dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrackLog.i(LOG_TAG, "onDestroy complete");
    }

    protected void showPromptDialog(int id) {
        if(id == PROMPT_NOT_INSTALL_PLAY_ID) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AppDialogStyle);
            dialog.setTitle(R.string.check_update_fail);
            dialog.setMessage(getString(R.string.check_update_fail_desc));
            dialog.setNegativeButton(R.string.ok, this);
            dialog.show();
        }else if (id == MAKE_SURE_LOGOUT){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AppDialogStyle);
            dialog.setTitle(getResources().getString(R.string.sihnout_tip_title));
            dialog.setMessage(getResources().getString(R.string.sihnout_tip));

            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int whichButton) {
                    mPrefsManager.logoutUser();
                    getContext().sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOGOUT));
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                    TrackLog.v(TAG, "User click logout command, now stop services and login again");
                }
            });

            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than OK, such as the picker being backed out of, leaves the shown times
        // as they were.
        if(requestCode == REQUEST_CODE_FOR_TIME && resultCode == Activity.RESULT_OK){
            updateSleepModeTime();
        }
    }

}
