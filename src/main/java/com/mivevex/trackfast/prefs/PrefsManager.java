/*
 * Wraps one private SharedPreferences file in typed getters and setters for login state, settings,
 * the alert tone, sleep time, safe-zone SSID lists and per-tracker values. The set under
 * "track_ids" holds the known tracker addresses. getTrack builds a TrackR only for an address in
 * that set, and removeTrackImageAndInfo drops the address together with every key under its
 * prefix. The single shared instance is created lazily from the application context. Tracker and
 * login writes use commit, which finishes before returning, while most settings use apply, which
 * writes in the background.
 */
package com.mivevex.trackfast.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.util.CsstSHImageData;
import com.mivevex.trackfast.util.Utils;
import com.mivevex.trackfast.util.WiFiManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's settings, login and trackers, kept in one SharedPreferences file. A tracker's values
 * are stored under keys that start with "track_" and its address.
 */
public class PrefsManager {

    private static final String PREFS_NAME = "trackfast_prefs";
    /** The one local user that the direct login signs in. */
    private static final int DIRECT_USER_ID = 1;
    private static final int DEF_ALERT_TIME_S = 30;
    private static final long HOUR_MS = 60 * 60 * 1000L;
    /**
     * When nothing is saved, sleep time runs from 22:00, which is 79,200,000 ms after midnight, to
     * 07:00, which is 25,200,000 ms.
     */
    private static final long DEF_SLEEP_START = 22 * HOUR_MS;
    private static final long DEF_SLEEP_END = 7 * HOUR_MS;

    private static final String KEY_UID = "uid";
    /** Written on logout; BluetoothLeService listens for it. */
    private static final String KEY_OLD_UID = "old_uid";
    private static final String KEY_TRACK_INFO_INITED = "track_info_inited";
    private static final String KEY_CUSTOMER_ID = "customer_id";
    private static final String KEY_SAVE_PASSWORD = "save_password";
    private static final String KEY_BKG_RUNNING = "allowed_bkg_running";
    private static final String KEY_TRACK_IDS = "track_ids";
    private static final String KEY_ALERT_TONE = "alert_tone_index";
    private static final String KEY_ALERT_TIME = "AlartTime";
    private static final String KEY_VIBRATION = "vibration_ntf";
    private static final String KEY_SLEEP_MODE = "sleep_mode";
    private static final String KEY_SLEEP_START = "sleep_start";
    private static final String KEY_SLEEP_END = "sleep_end";
    private static final String KEY_SAFE_ZONE = "safe_zone_enable";
    private static final String KEY_HOME_SSID = "safe_home_ssid";
    private static final String KEY_OFFICE_SSID = "safe_office_ssid";
    private static final String KEY_OTHER_SSID = "safe_other_ssid";

    /**
     * Created by the first singleInstance call and reused for every later call.
     */
    private static PrefsManager mInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private PrefsManager(Context context) {
        // Keeping only the application context means an Activity passed in is not held by this
        // shared object.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized, so two threads calling at the same time cannot create two instances.
     */
    public static synchronized PrefsManager singleInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PrefsManager(context);
        }
        return mInstance;
    }

    /**
     * SharedPreferences keeps only a weak reference to its listeners, so callers must hold their
     * own reference for callbacks to keep arriving.
     */
    public void addPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removePrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // ---------------------------------------------------------------- login

    public void loginDirectUser() {
        // Signs in user 1, clears the old uid left by a logout, and marks the tracker info as set
        // up, all in one synchronous write.
        mPrefs.edit().putInt(KEY_UID, DIRECT_USER_ID).remove(KEY_OLD_UID)
                .putBoolean(KEY_TRACK_INFO_INITED, true).commit();
    }

    public void logoutUser() {
        // getUid() runs before the edit is committed, so old_uid receives the uid that was signed
        // in. uid becomes -1, which validUserLog reads as signed out.
        mPrefs.edit().putInt(KEY_UID, -1).putInt(KEY_OLD_UID, getUid())
                .putBoolean(KEY_TRACK_INFO_INITED, false).commit();
    }

    public int getUid() {
        return mPrefs.getInt(KEY_UID, -1);
    }

    public boolean validUserLog() {
        return getUid() != -1;
    }

    public boolean isTrackInfoInited() {
        return mPrefs.getBoolean(KEY_TRACK_INFO_INITED, false);
    }

    public void saveCustomerID(int id) {
        mPrefs.edit().putInt(KEY_CUSTOMER_ID, id).apply();
    }

    public void setSavePasswordChecked(boolean checked) {
        mPrefs.edit().putBoolean(KEY_SAVE_PASSWORD, checked).apply();
    }

    public boolean isAllowedBkgRunning() {
        return mPrefs.getBoolean(KEY_BKG_RUNNING, false);
    }

    public void setAllowedBkgRunning(boolean allowed) {
        mPrefs.edit().putBoolean(KEY_BKG_RUNNING, allowed).apply();
    }

    // ---------------------------------------------------------------- trackers

    private static String key(String mac, String field) {
        // Mac "11:22:33:44:55:66" with field "name" gives "track_11:22:33:44:55:66_name". An empty
        // field gives the prefix that all of that tracker's keys share.
        return "track_" + mac + "_" + field;
    }

    public Set<String> getTrackIds() {
        // A set returned by getStringSet must not be modified, so callers get a copy they can
        // change and write back with putStringSet. When nothing is saved, the result is an empty
        // set.
        return new HashSet<String>(mPrefs.getStringSet(KEY_TRACK_IDS, new HashSet<String>()));
    }

    public boolean isTrackExist(String mac) {
        // A null address always counts as absent.
        return mac != null && getTrackIds().contains(mac);
    }

    /** @return the saved tracker, or null when no tracker has this address */
    public TrackR getTrack(String mac) {
        if (!isTrackExist(mac)) {
            return null;
        }
        TrackR track = new TrackR();
        track.setMacAddress(mac);
        track.setUserID(getUid());
        // Values that were never saved fall back to these defaults: empty name, type 0, not
        // declared lost, not closed, phone alert on, device alert off.
        track.setTrackName(mPrefs.getString(key(mac, "name"), ""));
        track.setTrackType(mPrefs.getInt(key(mac, "type"), 0));
        track.setDeclareStatus(isDeclaredLost(mac));
        track.setManualClose(isClosedTrack(mac));
        track.setLostTime(getLastLostTime(mac));
        Location lost = getLastLostLocation(mac);
        // The lost place is passed as longitude first, then latitude. With no valid place, TrackR
        // keeps its own default.
        if (lost != null) {
            track.setLostLocation(lost.getLongitude(), lost.getLatitude(), mPrefs.getString(key(mac, "lost_addr"), null));
        }
        track.setOtherFoundTime(getLastTimeFoundByOthers(mac));
        // Missing found-location keys decode to 0.0.
        track.setOtherFoundLocation(Double.longBitsToDouble(mPrefs.getLong(key(mac, "found_lng"), 0)),
                Double.longBitsToDouble(mPrefs.getLong(key(mac, "found_lat"), 0)));
        track.setDisConnAlmSW(isPhoneAlert(mac));
        track.setDevDisconnAlertCfgSW(getDeviceDisconnAlertCfg(mac));
        return track;
    }

    /** Adds the tracker, or updates its name and type. */
    public void saveTrack(TrackR track) {
        // Only the name and type are written here; other values go through their own setters.
        // Saving an address that is already known leaves the id set unchanged.
        String mac = track.getMacAddress();
        Set<String> ids = getTrackIds();
        ids.add(mac);
        mPrefs.edit().putStringSet(KEY_TRACK_IDS, ids)
                .putString(key(mac, "name"), track.getTrackName())
                .putInt(key(mac, "type"), track.getTrackType()).commit();
    }

    public String getTrackName(String mac) {
        return mPrefs.getString(key(mac, "name"), "");
    }

    public String getPicFileName(String mac) {
        TrackR track = getTrack(mac);
        return track == null ? null : track.getPicFileName();
    }

    /** Forgets the tracker: its address, every value saved for it and its picture. */
    public void removeTrackImageAndInfo(String mac) {
        // The picture name must be read first, because getPicFileName goes through getTrack, which
        // returns null once the address has left the id set.
        String picture = getPicFileName(mac);
        if (picture != null) {
            CsstSHImageData.shareInstance().removeIcon(picture);
        }
        Set<String> ids = getTrackIds();
        ids.remove(mac);
        SharedPreferences.Editor editor = mPrefs.edit().putStringSet(KEY_TRACK_IDS, ids);
        // The new id set and all key removals go into the same editor, so a single commit applies
        // them together.
        for (String k : mPrefs.getAll().keySet()) {
            if (k.startsWith(key(mac, ""))) {
                editor.remove(k);
            }
        }
        editor.commit();
    }

    public boolean isDeclaredLost(String mac) {
        return mPrefs.getBoolean(key(mac, "declared"), false);
    }

    public void saveDeclareLost(String mac, boolean declared) {
        mPrefs.edit().putBoolean(key(mac, "declared"), declared).commit();
    }

    public boolean isClosedTrack(String mac) {
        return mPrefs.getBoolean(key(mac, "closed"), false);
    }

    public void saveClosedTrack(String mac, boolean closed) {
        mPrefs.edit().putBoolean(key(mac, "closed"), closed).commit();
    }

    public boolean isPhoneAlert(String mac) {
        return mPrefs.getBoolean(key(mac, "phone_alert"), true);
    }

    public void savePhoneAlert(String mac, boolean on) {
        mPrefs.edit().putBoolean(key(mac, "phone_alert"), on).commit();
    }

    public boolean getDeviceDisconnAlertCfg(String mac) {
        return mPrefs.getBoolean(key(mac, "device_alert"), false);
    }

    public void saveDeviceDisconnAlertCfg(String mac, boolean on) {
        mPrefs.edit().putBoolean(key(mac, "device_alert"), on).commit();
    }

    // ---------------------------------------------------------------- places and times

    /** @return the time the tracker was lost, or -1 */
    public long getLastLostTime(String mac) {
        return mPrefs.getLong(key(mac, "lost_time"), -1);
    }

    public void saveLastLostTime(String mac, long time) {
        mPrefs.edit().putLong(key(mac, "lost_time"), time).commit();
    }

    /** @return the place the tracker was lost, or null when none is saved (0, 0 clears it) */
    public Location getLastLostLocation(String mac) {
        // SharedPreferences has no double type, so coordinates are stored as the raw bits of the
        // double. A missing key gives bits 0, which decode to 0.0.
        double lng = Double.longBitsToDouble(mPrefs.getLong(key(mac, "lost_lng"), 0));
        double lat = Double.longBitsToDouble(mPrefs.getLong(key(mac, "lost_lat"), 0));
        if (!Utils.isLocationValid(lng, lat)) {
            return null;
        }
        // The provider name only labels the Location object. It does not mean the fix came from
        // GPS.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        return location;
    }

    public void saveLastLostLocation(String mac, double lng, double lat, String address) {
        // doubleToLongBits and longBitsToDouble round-trip the value exactly. The address may be
        // null.
        mPrefs.edit().putLong(key(mac, "lost_lng"), Double.doubleToLongBits(lng))
                .putLong(key(mac, "lost_lat"), Double.doubleToLongBits(lat))
                .putString(key(mac, "lost_addr"), address).commit();
    }

    public void saveLastLostInfo(String mac, long time, double lng, double lat, String address) {
        // The place and the time are written in two separate commits, the place first.
        saveLastLostLocation(mac, lng, lat, address);
        saveLastLostTime(mac, time);
    }

    /** @return when others last found the tracker, or -1 */
    public long getLastTimeFoundByOthers(String mac) {
        return mPrefs.getLong(key(mac, "found_time"), -1);
    }

    public void saveLastLocFoundByOthers(String mac, long time, double lng, double lat) {
        mPrefs.edit().putLong(key(mac, "found_time"), time)
                .putLong(key(mac, "found_lng"), Double.doubleToLongBits(lng))
                .putLong(key(mac, "found_lat"), Double.doubleToLongBits(lat)).commit();
    }

    // ---------------------------------------------------------------- alert tone

    public int getAlertToneIndex() {
        return mPrefs.getInt(KEY_ALERT_TONE, 0);
    }

    public void saveAlertToneIndex(int index) {
        mPrefs.edit().putInt(KEY_ALERT_TONE, index).apply();
    }

    /** The asset file of tone index 0 to 9. */
    public String getAlertToneFileName(int index) {
        // No range check is done here; index 3 gives "alert_tone_3.wav".
        return "alert_tone_" + index + ".wav";
    }

    public String getAlertToneFileName() {
        return getAlertToneFileName(getAlertToneIndex());
    }

    /** @return how many seconds an alert sounds */
    public int getAlertTime() {
        return mPrefs.getInt(KEY_ALERT_TIME, DEF_ALERT_TIME_S);
    }

    public boolean getVibrationNtf() {
        return mPrefs.getBoolean(KEY_VIBRATION, false);
    }

    // ---------------------------------------------------------------- sleep time

    public boolean getSleepMode() {
        return mPrefs.getBoolean(KEY_SLEEP_MODE, false);
    }

    public void saveSleepMode(boolean on) {
        mPrefs.edit().putBoolean(KEY_SLEEP_MODE, on).apply();
    }

    /** @return the start (or end) of sleep time in milliseconds after midnight */
    public long getSleepTime(boolean start) {
        return start ? mPrefs.getLong(KEY_SLEEP_START, DEF_SLEEP_START) : mPrefs.getLong(KEY_SLEEP_END, DEF_SLEEP_END);
    }

    public void saveSleepTime(boolean start, long time) {
        mPrefs.edit().putLong(start ? KEY_SLEEP_START : KEY_SLEEP_END, time).apply();
    }

    /** Sleep mode is on and now lies from start up to end, which may pass midnight. */
    public boolean isCurrentInSleepTime() {
        if (!getSleepMode()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        // The time of day in milliseconds, to the second. For example, 23:30:00 gives 84,600,000.
        long time = now.get(Calendar.HOUR_OF_DAY) * HOUR_MS + now.get(Calendar.MINUTE) * 60 * 1000L
                + now.get(Calendar.SECOND) * 1000L;
        long start = getSleepTime(true);
        long end = getSleepTime(false);
        // With the defaults, start (79,200,000) is greater than end (25,200,000), so the window
        // wraps past midnight. At 23:30 the time is at or after start, so the result is true. At
        // 12:00 (43,200,000) neither test holds, so the result is false. When start equals end, no
        // time matches.
        if (start <= end) {
            return time >= start && time < end;
        }
        return time >= start || time < end;
    }

    // ---------------------------------------------------------------- safe zone

    public boolean getSafeZoneEnable() {
        return mPrefs.getBoolean(KEY_SAFE_ZONE, false);
    }

    public void saveSafeZoneEnable(boolean on) {
        mPrefs.edit().putBoolean(KEY_SAFE_ZONE, on).apply();
    }

    /** @return the SSIDs saved for zone type 1 home, 2 office or 3 other */
    public Set<String> getSafeZoneSsids(int zoneType) {
        return new HashSet<String>(mPrefs.getStringSet(zoneKey(zoneType), new HashSet<String>()));
    }

    private static String zoneKey(int zoneType) {
        // Any type other than 1 or 2, such as 0 or 4, reads and writes the "other" list.
        return zoneType == 1 ? KEY_HOME_SSID : zoneType == 2 ? KEY_OFFICE_SSID : KEY_OTHER_SSID;
    }

    private void saveSsid(int zoneType, String ssid, boolean add) {
        // Reads a copy, changes it and writes it back. Adding an SSID that is already present, or
        // removing one that is absent, leaves the stored set as it was.
        Set<String> ssids = getSafeZoneSsids(zoneType);
        if (add) {
            ssids.add(ssid);
        } else {
            ssids.remove(ssid);
        }
        mPrefs.edit().putStringSet(zoneKey(zoneType), ssids).apply();
    }

    public void saveHomeWifiSsid(String ssid, boolean add) {
        saveSsid(1, ssid, add);
    }

    public void saveOfficeSsid(String ssid, boolean add) {
        saveSsid(2, ssid, add);
    }

    public void saveOtherSsid(String ssid, boolean add) {
        saveSsid(3, ssid, add);
    }

    public boolean isCurrentInSafeArea() {
        return isCurrentInSafeArea(WiFiManager.shareWifiMgr(mContext));
    }

    /** The safe zone is on and the phone's current Wi-Fi is saved for one of the zone types. */
    public boolean isCurrentInSafeArea(WiFiManager wifiManager) {
        if (!getSafeZoneEnable()) {
            return false;
        }
        // Scans before reading the list. The method returns true at the first saved SSID of any
        // type found in the current list, and false when all three lists are empty or none match.
        wifiManager.startScan();
        List<String> current = wifiManager.getWifiList();
        for (int zoneType = 1; zoneType <= 3; zoneType++) {
            for (String ssid : getSafeZoneSsids(zoneType)) {
                if (current.contains(ssid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
