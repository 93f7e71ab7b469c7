/*
 * Binds each SSID in wifilist to a row with its name and a checkbox, which is checked when the
 * ssidSelected set contains that SSID. The adapter itself listens to every checkbox. A user press
 * updates ssidSelected and writes the change through PrefsManager to the zone chosen by
 * mSafeZoneType. ssidSelected is the set the caller passed in, and it is changed in place.
 */
package com.mivevex.trackfast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.util.TrackLog;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists Wi-Fi SSIDs, each with a checkbox. Checking one saves it to the safe zone picked by
 * safeZoneType: 1 home, 2 office, 3 other.
 */
public class SafeZoneWifiListViewAdapter extends BaseAdapter implements
        CompoundButton.OnCheckedChangeListener {

    private static String LOG_TAG = "SafeZoneWifiListViewAdapter";
    private Context context = null;
    private ArrayList<String> wifilist = null;

    /**
     * Same set object the caller passed to the constructor, so the add and remove calls in
     * onCheckedChanged are visible to the caller.
     */
    private Set<String> ssidSelected;
    private PrefsManager mPrefMgr;

    private int mSafeZoneType;

    public SafeZoneWifiListViewAdapter(Context context, int safeZoneType,
            ArrayList<String> wifilist, Set<String> ssidSelected) {
        this.context = context;
        this.wifilist = wifilist;
        this.ssidSelected = ssidSelected;
        mSafeZoneType = safeZoneType;
        mPrefMgr = PrefsManager.singleInstance(context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        if (wifilist == null)
            return 0;
        return wifilist.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the SSID at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.safezonewifilistview, null);
        }
        String ssid = wifilist.get(position);
        TextView wifiname = (TextView) convertView.findViewById(R.id.tvwifiname);
        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkBoxWifiSelect);
        // The listener is attached before setChecked, so setChecked on a recycled row fires
        // onCheckedChanged. The isPressed test there makes those calls return early.
        checkbox.setOnCheckedChangeListener(this);

        if (ssidSelected.contains(ssid)) {
            checkbox.setChecked(true);
        } else {
            checkbox.setChecked(false);
        }
        // The tag is how onCheckedChanged learns which SSID was toggled.
        checkbox.setTag(ssid);
        wifiname.setText(ssid);
        convertView.setTag(ssid);

        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only changes made by a user press go on; the setChecked calls in getView stop here.
        if (!buttonView.isPressed()) {
            return;
        }
        String ssid = (String) buttonView.getTag();
        if ((ssid == null) || ssid.equals("")) {
            return;
        }
        // The row shows this choice when it is bound again.
        if (isChecked) {
            ssidSelected.add(ssid);
        } else {
            ssidSelected.remove(ssid);
        }
        // A type other than 1, 2 or 3 updates only ssidSelected and saves nothing.
        switch (mSafeZoneType) {
            case 1:
                mPrefMgr.saveHomeWifiSsid(ssid, isChecked);
                TrackLog.v(LOG_TAG, "Save home wifi safearea:" + ssid + "," + isChecked);
                break;
            case 2:
                mPrefMgr.saveOfficeSsid(ssid, isChecked);
                TrackLog.v(LOG_TAG, "Save office wifi safearea:" + ssid + "," + isChecked);
                break;
            case 3:
                mPrefMgr.saveOtherSsid(ssid, isChecked);
                TrackLog.v(LOG_TAG, "Save other wifi safearea:" + ssid + "," + isChecked);
                break;
        }
    }
}
