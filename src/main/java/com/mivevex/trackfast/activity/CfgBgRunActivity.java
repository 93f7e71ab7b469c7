/*
 * Settings screen with one checkbox for the PrefsManager background-running flag. It loads the
 * current value in onCreate and writes a new value only when the user presses the box, showing a
 * toast each time. TrackRApplication caches its service type after the first decision, so a change
 * here does not alter a type already decided in the running process.
 */
package com.mivevex.trackfast.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.util.Utils;

public class CfgBgRunActivity extends AppBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private PrefsManager mPrefMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkg_running);

        mPrefMgr = PrefsManager.singleInstance(CfgBgRunActivity.this);
        CheckBox mEnableBkgRunCk = (CheckBox) findViewById(R.id.enable_bkg_run_checkbox);
        // The listener is attached before setChecked, so loading the stored value also calls
        // onCheckedChanged. The isPressed guard drops that call.
        mEnableBkgRunCk.setOnCheckedChangeListener(this);
        mEnableBkgRunCk.setChecked(mPrefMgr.isAllowedBkgRunning());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
           finish();
           return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes that come from code, not a touch, are ignored. This keeps the initial load from
        // toasting or writing the preference back.
        if (!buttonView.isPressed()) {
            return;
        }

        if (buttonView.getId() == R.id.enable_bkg_run_checkbox) {
            Utils.toastShow(CfgBgRunActivity.this, R.string.enable_background_notification);
            mPrefMgr.setAllowedBkgRunning(isChecked);
        }
    }
}
