/*
 * Lets the user switch the Wi-Fi safe zone on or off and pick a zone type. For the chosen type,
 * the list shows the scanned networks together with the SSIDs already saved for it. The switch
 * state is written straight to PrefsManager, and each type change rebuilds the list.
 */
package com.mivevex.trackfast.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.adapter.SafeZoneWifiListViewAdapter;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.util.WiFiManager;

import java.util.ArrayList;

/**
 * Switches the safe zone on or off and saves the current Wi-Fi for zone type 1 home, 2 office or
 * 3 other.
 */
public class SafeZonewifiActivity extends AppBaseActivity implements
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private PrefsManager mPrefs;
    private ListView mWifiList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_zone_wifi);
        setTitle(R.string.safe_zone);
        mPrefs = PrefsManager.singleInstance(this);
        CheckBox enable = (CheckBox) findViewById(R.id.safe_zone_switch);
        // The saved state is set before the listener is attached, so showing it does not write it
        // back.
        enable.setChecked(mPrefs.getSafeZoneEnable());
        enable.setOnCheckedChangeListener(this);
        mWifiList = (ListView) findViewById(R.id.safe_zone_wifi_list);
        RadioGroup zoneType = (RadioGroup) findViewById(R.id.safe_zone_type);
        zoneType.setOnCheckedChangeListener(this);
        // Fills the list once for whichever radio button starts checked.
        onCheckedChanged(zoneType, zoneType.getCheckedRadioButtonId());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mPrefs.saveSafeZoneEnable(isChecked);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Office maps to 2 and other to 3. Home, or no selection (-1), falls back to 1.
        int type = checkedId == R.id.safe_zone_office ? 2 : checkedId == R.id.safe_zone_other ? 3 : 1;
        WiFiManager wifi = WiFiManager.shareWifiMgr(this);
        wifi.startScan();
        // The adapter receives a fresh copy of the current scan list and a copy of this type's
        // saved SSIDs.
        mWifiList.setAdapter(new SafeZoneWifiListViewAdapter(this, type,
                new ArrayList<String>(wifi.getWifiList()), mPrefs.getSafeZoneSsids(type)));
    }
}
