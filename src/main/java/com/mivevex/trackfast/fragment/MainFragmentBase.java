package com.mivevex.trackfast.fragment;

import android.support.v4.app.Fragment;

import com.mivevex.trackfast.service.BluetoothLeService;

/**
 * A page of MainActivity: it is handed the bound service and told when its tab is selected;
 * a page that needs neither keeps these empty.
 */
public abstract class MainFragmentBase extends Fragment {

    public void OnBleSrvConnected(BluetoothLeService service) {
    }

    public void OnPageTabSelected(boolean is_selected) {
    }
}
