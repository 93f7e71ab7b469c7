/*
 * Wraps the system Wi-Fi service in one shared instance; each startScan call replaces the list
 * with the SSID of the currently connected network, which getWifiList returns, so the list never
 * holds more than one entry.
 */
package com.mivevex.trackfast.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WiFiManager {
	
	private WifiManager mSysWifiMgr = null;
	private WifiInfo mWifiInfo;
	private static WiFiManager mWifiManager;
	private List<String> mWifiList;
	
	private WiFiManager(Context context) {
		this.mSysWifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mWifiList = new ArrayList<String>(2);
		
	}
	
	/**
	 * Only the first caller's context is used; contexts passed later are ignored.
	 */
	public static synchronized WiFiManager shareWifiMgr(Context context) {
		if (mWifiManager == null) {
			mWifiManager = new WiFiManager(context);
		}
		return mWifiManager;
	}
	
	public void startScan() {
		
		if (mSysWifiMgr == null) {
		
            return;
		}
		mWifiList.clear();
		
		mWifiInfo = mSysWifiMgr.getConnectionInfo();
		
		String ssid = mWifiInfo.getSSID();
		if (ssid != null) {
			mWifiList.add(ssid);
		}
		
		
	}
	
	public List<String> getWifiList() {
		// Returns the live list, so later startScan calls change what callers already hold.
		return mWifiList;
	}
	
}
