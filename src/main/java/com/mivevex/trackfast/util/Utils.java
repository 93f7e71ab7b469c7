/*
 * Stateless static helpers: SDK-level and manufacturer checks, runtime permission checks that
 * treat permissions absent on older releases as granted, toast shortcuts, the app's version name,
 * conversion between epoch milliseconds and a second-precision local time string, and checks on
 * tracker names, MAC lists and map positions.
 */
package com.mivevex.trackfast.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLngBounds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Phone version, permission, toast, time and position helpers.
 */
public class Utils {

    private static final String LOG_TAG = "Utils";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Android 12 is API level 31 (S); the other checks compare the same way, with 21 for L, 26 for
     * O and 29 for Q.
     */
    public static boolean isLPhone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isOPhone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isQPhone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid12Phone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isXiaomiPhone() {
        // Build.MANUFACTURER is compared ignoring case, so "Xiaomi" and "XIAOMI" both match.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungPhone() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isZh(Context context) {
        // Matches any Chinese region, since only the language part of the locale is compared.
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationPermission(Context context) {
        // Requires both fine and coarse location; either one alone gives false.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Bluetooth scan and connect need a runtime grant from Android 12 on. */
    public static boolean isBlueScanPermission(Context context) {
        // Below Android 12 this is true without checking, as those releases have no such runtime
        // permission.
        return !isAndroid12Phone() || (isGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                && isGranted(context, Manifest.permission.BLUETOOTH_CONNECT));
    }

    /** Background location needs its own grant from Android Q on. */
    public static boolean isBackgroundLocationPermission(Context context) {
        return !isQPhone() || isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean isGrantTakePhoto2Wr(Context context) {
        return isGranted(context, Manifest.permission.CAMERA)
                && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void toastShow(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void toastShow(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, String msg) {
        toastShow(context, msg);
    }

    public static void toastShowLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void toastShowLong(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static String getPacketVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TrackLog.e(LOG_TAG, "Version is not found for this app" + e.getMessage());
            // Null is returned, not thrown, when the package manager cannot find this app.
            return null;
        }
    }

    public static String convertTimeStampToLiteral(long time) {
        // Formats in the phone's default time zone with ASCII digits from Locale.US; in a UTC
        // zone, 0 gives "1970-01-01 00:00:00".
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(time);
    }

    /** @return the time of a convertTimeStampToLiteral string, or -1 when it does not parse */
    public static long convertTimeStrToLongTime(String time) {
        try {
            // Milliseconds do not survive a round trip: in a UTC zone, 1500 formats to "1970-01-01
            // 00:00:01" and parses back to 1000.
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // mutate gives the wrapper its own state, so the tint does not reach other drawables built
        // from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    public static boolean isTrackNameValid(String name) {
        // Whitespace-only names fail: "  " trims to length 0.
        return !TextUtils.isEmpty(name) && name.trim().length() > 0;
    }

    public static boolean isMacExistInList(List<String> list, String mac) {
        // A null list or a null MAC gives false rather than throwing; the match is exact and
        // case-sensitive.
        return list != null && mac != null && list.contains(mac);
    }

    public static boolean isLocationValid(double longitude, double latitude) {
        // Exactly (0, 0) counts as no position, as do values beyond ±180 longitude or ±90
        // latitude; (0, 51.5) passes.
        return !(longitude == 0 && latitude == 0) && Math.abs(longitude) <= 180 && Math.abs(latitude) <= 90;
    }

    public static boolean isLocationValid(Location location) {
        return location != null && isLocationValid(location.getLongitude(), location.getLatitude());
    }

    /** Both positions exist and differ by at most delta degrees in latitude and longitude. */
    public static boolean isPositionSimlar(Location first, Location second, double delta) {
        // Delta is in degrees and inclusive: latitudes 10.0 and 10.5 with delta 0.5 are similar.
        return first != null && second != null
                && Math.abs(first.getLatitude() - second.getLatitude()) <= delta
                && Math.abs(first.getLongitude() - second.getLongitude()) <= delta;
    }

    public static boolean isBoundLargeThan(LatLngBounds bounds, double delta) {
        // True when either the latitude span or the longitude span exceeds delta; a span equal to
        // delta is not larger.
        return Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) > delta
                || Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) > delta;
    }
}
