/*
 * Runs one-shot location sessions and reverse geocoding for the app through one shared manager.
 * That manager uses either Google fused location or the AMap client, chosen once at construction
 * by whether Google Play services is available. A caller registers a subscriber with
 * startLocation, and the request is posted to mHandler. The handler starts provider updates and
 * arms a timeout, and the provider listener posts a completion once its fixes settle. Whichever of
 * completion, timeout or start failure is handled first stops updates and hands one
 * LocatioinResult to every subscriber waiting at that moment. Reverse geocoding is keyed by a
 * caller string, runs on a worker thread or through AMap's async search, and returns through the
 * same handler, so geocoding subscribers are called on its thread.
 */
package com.mivevex.trackfast.service;

import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;
import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TrackLocationMgr {

    private static final String TAG = "Srv.LocMgr";

    /**
     * Request code passed to startResolutionForResult when location settings need user action; the
     * top activity receives the answer under this code.
     */
    public static final int REQUEST_CHECK_SETTINGS = 21;
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    /**
     * Subscribers waiting for the current session; startLocation refuses duplicates, and the list
     * is emptied each time a result is delivered.
     */
    private ArrayList<TrackLocationSubscriber> mLocationSubscribers =
            new ArrayList<TrackLocationSubscriber>(3);
    /**
     * Pending reverse-geocoding requests keyed by the macAdress string; an entry is removed only
     * when its result is delivered in handleGeocoderCmp.
     */
    private HashMap<String, GeogerLstWrap>
            mGeocoderListenerMap = new HashMap<String, GeogerLstWrap>(3);

    private FusedLocationProviderClient mFusedLocationClient;
    private AMapLocationClient mAmapLocationClient;

    /**
     * 记录定位服务是否开始
     */
    private boolean mStartAMapLocation = false;
    /**
     * Set from a successful provider start until stopReceivingLocationUpdates; at most one of the
     * two start flags is set, matching the provider chosen in initLocationSrv.
     */
    private boolean mStartFusedLocation = false;

    /**
     * 是否启动高德location服务
     */
    private static boolean mEnableAMAPLocation = false;

    /**
     * Handler消息
     */
    private static final int MSG_LOCATION_TIMEOUT = 201;
    private static final int MSG_LOCATION_CMP = 202;
    private static final int MSG_START_LOCATION = 203;
    private static final int MSG_LOCATION_ERROR = 204;
    private static final int MSG_GEOCODER_LOCATION_SUCCESS = 205;
    /**
     * Minimum gap before the same key may be geocoded again while its earlier request is still in
     * the map.
     */
    private static final int MIN_GEOPER_TIME_MS = 40000;

    /**
     * 定位方式，GPS的Auto，和网络定位.
     */
    public static final int DEF_LOCATION_TYPE = 1;
    /**
     * The type travels in msg.arg2 to startReceivingLocationUpdates.
     */
    public static final int NETWORK_LOCATION_TYPE = DEF_LOCATION_TYPE + 1;

    /**
     * Outcome of a session: the success value depends on the provider, not on whether the fix is
     * fresh or taken from the last known location.
     */
    public enum ELocationError {
        ELocationGPSSuccess,
        ELocationNetworkSuccess,
        ELocatioinAmapSuccess,
        ELocationStartFail,
        ELocationOtherError,
        ELocationTimeout
    }

    /**
     * Inner, non-static class, so it is created through a manager instance; mLocation is null only
     * in the timeout and error fallbacks of the handler.
     */
    public class LocatioinResult {

        /**
         * 是否是高德定位，如果是高德定位，就必须使用高德地理位置反解析。
         */
        public boolean mIsAMAPLocation = false;
        public Location mLocation;
        public ELocationError mError;
        public LocatioinResult(ELocationError error, Location location) {
            mError = error;
            mLocation = location;
            mIsAMAPLocation = false;
        }
        public LocatioinResult(ELocationError error, Location location, boolean isAMAP) {
            mError = error;
            mLocation = location;
            mIsAMAPLocation = isAMAP;
        }
    }

    public interface TrackLocationSubscriber {
        void updateLocation(LocatioinResult result);
    }

    /**
     * mGeocoderAddress is filled only by the Google path, while the AMap path gives just the
     * formatted string; mLocation is replaced with the requested location before delivery.
     */
    public class GeocoderResult {
        public Address mGeocoderAddress;
        public Location mLocation;
        public String mAddressString;
        public String mStrMacID;
        public int mGeoType;
    }

    public interface TrackGeocoderSubscriber {
        void geocoderLocation(GeocoderResult result);
    }

    private static final int GEOCODER_GOOGLE_TYPE = 1;
    private static final int GEOCODER_AMP_TYPE = 2;
    /**
     * One pending geocode: the subscriber to call, the location that was asked for, and the start
     * time used for the 40-second repeat check.
     */
    private class GeogerLstWrap {

        long mStartGeogTime;
        TrackGeocoderSubscriber mGeogSubscriber;
        Location mLocation;
    }

    /**
     * Stability rule shared by both listeners: accept a fix after MIN_LOCATION_SIMARY_NUM
     * consecutive fixes similar to the previous one, or unconditionally on the
     * MAX_GET_LOCATION_NUM-th fix.
     */
    public static final int MAX_GET_LOCATION_NUM = 4;
    public static final int MIN_LOCATION_SIMARY_NUM = 2;
    /**
     * 收到定位后的超时时间，超过该时间则结束定位
     */
    public static final int MAX_TIMEMS_AFTER_FIRST_LOCATION = 6000;

    /**
     * Upper bound for the session timeout; larger caller values are clamped when
     * MSG_START_LOCATION is handled.
     */
    private static final int MAX_DEF_LOCATION_MS = 45000;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the manager, which is the first shareMgr call; every result below is
     * dispatched on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOCATION_TIMEOUT:
                    handleLocationTimeout();
                    break;
                case MSG_LOCATION_CMP:
                    handleLocationCmp((LocatioinResult)msg.obj);
                    break;
                // Clamp example: a timeOut of 60000 starts with 45000, while a timeOut of 10000 is
                // used as is.
                case MSG_START_LOCATION: {
                    int timeout = msg.arg1;
                    int type = msg.arg2;
                    if (timeout < MAX_DEF_LOCATION_MS) {
                        startReceivingLocationUpdates(timeout, type);
                    } else {
                        startReceivingLocationUpdates(MAX_DEF_LOCATION_MS, type);
                    }
                    break;
                }
                case MSG_LOCATION_ERROR:
                    handleLocationError();
                    break;
                case MSG_GEOCODER_LOCATION_SUCCESS:
                    handleGeocoderCmp((GeocoderResult)msg.obj);
                    break;
                default:
                    break;
            }
        }

        // Success path; it cancels the armed timeout so that timeout cannot also report for this
        // session.
        private void handleLocationCmp(LocatioinResult result) {
            TrackLog.i(TAG, "handleLocationCmp finished with success");
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            notificatioinResult(result);
        }

        // Reached when neither provider could be started; falls back to the last known fix, else
        // reports ELocationOtherError with a null location.
        private void handleLocationError() {
            LocatioinResult result = getLastLocationResult();
            if (result != null) {
                notificatioinResult(result);
            } else {
                TrackLog.e(TAG, "TRack Locatioin Mgr get last location failed");
                LocatioinResult nulResult
                        = new LocatioinResult(ELocationError.ELocationOtherError, null);
                notificatioinResult(nulResult);
            }
        }

        // Ends a session with no accepted fix, either at the initial timeout or 6000 ms after the
        // latest valid fix. The listener's stored fix (fused) or the client's last known one
        // (AMap) is reported if valid, otherwise ELocationTimeout with null.
        private void handleLocationTimeout() {
            TrackLog.e(TAG, "Location finish with handleLocationTimeout");
            LocatioinResult result = getLastLocationResult();
            if (result != null) {
                notificatioinResult(result);
            } else {
                TrackLog.e(TAG, "TRack Locatioin Mgr get last location failed");
                LocatioinResult nulResult = new LocatioinResult(ELocationError.ELocationTimeout, null);
                notificatioinResult(nulResult);
            }
        }

        // The list is emptied and updates stop, then every waiting subscriber gets the same result
        // exactly once. A startLocation, from a subscriber's callback too, begins a new session.
        private void notificatioinResult(LocatioinResult result) {
            List<TrackLocationSubscriber> subscribers = new ArrayList<TrackLocationSubscriber>(mLocationSubscribers);
            mLocationSubscribers.clear();
            stopReceivingLocationUpdates();
            for (TrackLocationSubscriber subscriber : subscribers) {
                subscriber.updateLocation(result);
            }
        }

        private void handleGeocoderCmp(GeocoderResult result) {

            // Results are posted here from a worker thread or the AMap callback, so subscriber
            // calls run on the handler thread. Only copies of this result are dropped; results
            // for other keys stay queued.
            mHandler.removeMessages(MSG_GEOCODER_LOCATION_SUCCESS, result);
            // A missing entry means nothing is pending under this key, for example because it was
            // already delivered, and the result is dropped.
            GeogerLstWrap geoWrap = mGeocoderListenerMap.get(result.mStrMacID);
            if (geoWrap != null) {
                TrackLog.i(TAG, "handleGeocoderCmp finished with success");
                // AMap results carry no location, so the location stored at request time is
                // attached here for both paths.
                result.mLocation = geoWrap.mLocation;
                geoWrap.mGeogSubscriber.geocoderLocation(result);
                // Removing the entry lets the next request for this key geocode at once instead of
                // waiting out MIN_GEOPER_TIME_MS.
                mGeocoderListenerMap.remove(result.mStrMacID);
            } else {
                TrackLog.e(TAG, "handleGeocoderCmp get listener failed");
            }
        }
    };

    private GoogleLocationListen mGoogleLocationListener = new GoogleLocationListen();
    private AMapListener mAmapListener = new AMapListener();
    /**
     * Fused-location callback that filters fixes for the current session. initLocation resets the
     * counters at each start, and mLocationComplete blocks fixes after acceptance or stop.
     */
    private class GoogleLocationListen extends LocationCallback {

        /**
         * Starts as a fresh Location and keeps the latest valid fix across sessions; it is both
         * the comparison base and the fallback for getLastLocationResult.
         */
        Location mLastLocation = new Location(LocationManager.NETWORK_PROVIDER);
        boolean mLocationComplete;
        int mCorrectLocationNumber;
        int mRcvTotalLocationNumber;

        private void initLocation() {
            mRcvTotalLocationNumber = 0;
            mCorrectLocationNumber = 0;
            mLocationComplete = false;
        }

        /**
         * Provides cached info on the availability of location data. This can be used to
         * give a visual indication in a GUI that the system is currently getting the user's
         * location. The availability status doesn't guarantee the success of any particular
         * location request -- the GPS system can always fail for a number of reasons.
         *
         * @param locationAvailability current availability of location data
         */
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            if (!locationAvailability.isLocationAvailable()) {
                TrackLog.e(TAG, "location availability failed");
            } else {
                TrackLog.e(TAG, "location availability success");
            }
        }

        /**
         * Called when one or more locations are available.
         * <p>The {@link LocationResult#getLastLocation()} method returns the most
         * accurate and up to date location available.</p>
         *
         * <p>This method is called after
         * {@link FusedLocationProviderClient#requestLocationUpdates(LocationRequest, LocationCallback, Looper)}
         * has been called. The locations are delivered via this method until
         * {@link FusedLocationProviderClient#removeLocationUpdates(LocationCallback)} is called.</p>
         *
         * <p class="note">Note: It can still happen that the location in the {@link LocationResult}
         * is null. This can happen in rare circumstances when the system knows its location,
         * but can't yet resolve it into latitude/longitude coordinates.</p>
         *
         * @param locationResult the result containing the locations computed by the location
         *                       provider.
         */
        @Override
        public void onLocationResult(LocationResult locationResult) {

            // Only the first location of the batch is examined.
            Location location = locationResult.getLocations().get(0);
            if (!Utils.isLocationValid(location)) {
                return;
            }

            // Fixes that arrive after acceptance or stop, before updates are removed, are ignored.
            if (mLocationComplete) {
                return;
            }
            mRcvTotalLocationNumber++;
            String provider = location.getProvider();
            if (provider == null) {
                provider = "";
            }
            TrackLog.i(TAG, String.format("GoogleMap onLocationChanged get the location: log:%f, lat:%f. num:%d, provi:%s",
                    location.getLongitude(), location.getLatitude(), mRcvTotalLocationNumber, provider));

            // Each valid fix re-arms the timeout to MAX_TIMEMS_AFTER_FIRST_LOCATION and replaces
            // the session timeout, so once fixes flow the session ends at most 6 s after the
            // latest one.
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, MAX_TIMEMS_AFTER_FIRST_LOCATION);
            // Trace: fix 1 is not similar to the stored one, so the counter goes to 0 and the
            // method returns; a similar fix 2 gives 1, still below 2; a similar fix 3 gives 2 and
            // falls through to acceptance. If fixes keep moving, fix 4 fails the total < 4 test
            // and is accepted without comparison.
            if (mRcvTotalLocationNumber < MAX_GET_LOCATION_NUM) {
                if (!Utils.isPositionSimlar(mLastLocation, location, 0.000001)) {
                    mLastLocation.set(location);
                    mCorrectLocationNumber = 0;
                    return;
                } else {
                    mCorrectLocationNumber++;
                    mLastLocation.set(location);
                    if (mCorrectLocationNumber < MIN_LOCATION_SIMARY_NUM) {
                        return;
                    }
                }
            }
            TrackLog.i(TAG, String.format("GoogleMap get location success: log:%f, lat:%f. num:%d",
                    location.getLongitude(), location.getLatitude(), mRcvTotalLocationNumber));

            // The completion is posted rather than handled inline, so subscribers are called from
            // the handler.
            Message msg = mHandler.obtainMessage(MSG_LOCATION_CMP);
            msg.obj = new LocatioinResult(ELocationError.ELocationGPSSuccess, location);
            mHandler.sendMessage(msg);

            // Set after posting so that further fixes in this session are ignored.
            mLocationComplete = true;
        }

        public void stopLocation() {
            mLocationComplete = true;
        }

        /**
         * Returns the listener's own stored object, which a later fix overwrites through set.
         */
        public Location getLastLocation() {
            if (Utils.isLocationValid(mLastLocation)) {
                return mLastLocation;
            } else {
                return null;
            }
        }
    }

    /**
     * AMap counterpart of GoogleLocationListen with the same stability rule; it posts its
     * completion only while mStartAMapLocation is set.
     */
    private class AMapListener implements AMapLocationListener {
        /**
         * Used only for the similarity checks; the fallback comes from the client's last known
         * location instead.
         */
        AMapLocation mLastLocation = new AMapLocation("NETWORK");
        boolean mLocationComplete;
        int mCorrectLocationNumber;
        int mRcvTotalLocationNumber;
        String mProvider;

        private void initLocation() {
            mRcvTotalLocationNumber = 0;
            mCorrectLocationNumber = 0;
            mLocationComplete = false;
        }

        /**
         *
         * 1.首先，加了handler来进行定位超时的管理
         * 2.其次，我们认为连续MIN_LOCATION_SIMARY_NUM次定位相差0.000001的认为定位成功
         * 3.如果MAX_GET_LOCATION_NUM次数内还未找到满足条件的位置，则认为大部分的定位是满足条件的。认为定位成功
         * @param aMapLocation
         */
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {

            if (!Utils.isLocationValid(aMapLocation)) {
                return;
            }
            if (mLocationComplete) {
                return;
            }
            TrackLog.i(TAG, String.format("Awps get the location: log:%f, lat:%f, %d",
                    aMapLocation.getLongitude(), aMapLocation.getLatitude(), mRcvTotalLocationNumber));
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, MAX_TIMEMS_AFTER_FIRST_LOCATION);
            mRcvTotalLocationNumber++;
            if (mRcvTotalLocationNumber < MAX_GET_LOCATION_NUM) {
                if (!Utils.isPositionSimlar(mLastLocation, aMapLocation, 0.000001)) {
                    mLastLocation.set(aMapLocation);
                    mCorrectLocationNumber = 0;
                    return;
                } else {
                    mCorrectLocationNumber++;
                    mLastLocation.set(aMapLocation);
                    if (mCorrectLocationNumber < MIN_LOCATION_SIMARY_NUM) {
                        return;
                    }
                }
            }

            // The result is flagged as AMap so that callers use AMap geocoding for it.
            if (mStartAMapLocation) {
                Message msg = mHandler.obtainMessage(MSG_LOCATION_CMP);
                msg.obj = new LocatioinResult(ELocationError.ELocatioinAmapSuccess, aMapLocation, true);
                mHandler.sendMessage(msg);
            }

            mLocationComplete = true;
        }

        /**
         * Reads the AMap client's cached fix rather than this listener's stored one; returns null
         * when that fix fails Utils.isLocationValid.
         */
        private Location getLastknownLocation() {
            AMapLocation location = mAmapLocationClient.getLastKnownLocation();
            if (Utils.isLocationValid(location)) {
                return location;
            }
            return null;
        }

        private void stopLocation() {
            mLocationComplete = true;
        }
    }

    protected Context mContext;

    protected static TrackLocationMgr sharedLocatioinMgr;

    /**
     * Private, so instances come only from shareMgr.
     */
    private TrackLocationMgr(Context context) {
        mContext  = context;
        initLocationSrv();
    }

    /**
     * Lazily creates the singleton from the first non-null context; later calls return it whatever
     * context they pass, and null comes back only when no instance exists and the context is null.
     */
    public static TrackLocationMgr shareMgr(Context context) {
        if (sharedLocatioinMgr == null && context == null) {
            return null;
        }
        if (sharedLocatioinMgr == null) {
            sharedLocatioinMgr = new TrackLocationMgr(context);
        }
        return sharedLocatioinMgr;
    }

    /**
     * Google Play服务可用时使用融合定位，否则使用高德定位
     */
    private boolean initLocationSrv() {

        boolean googleSucc = false;
        GoogleApiAvailability localGoogle = GoogleApiAvailability.getInstance();
        if (localGoogle != null) {
            int resultCode = localGoogle.isGooglePlayServicesAvailable(mContext);
            if (resultCode == ConnectionResult.SUCCESS) {
                googleSucc = true;
            } else {
                TrackLog.e(TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable is failed:" + resultCode);
            }
        } else {
            TrackLog.e(TAG, "GoogleApiAvailability.getInstance is null");
        }

        // Uses the fused client when Play services report SUCCESS. Otherwise it uses the AMap
        // location client plus the AMap geocoder, whose listener receives reverse-geocode results.
        if (googleSucc) {
            mFusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(mContext);
            mEnableAMAPLocation = false;
            TrackLog.w(TAG, "google location services init complete for bluetooth services");
        } else {
            mAmapLocationClient = new AMapLocationClient(mContext);
            mEnableAMAPLocation = true;
            mAmapGeocoderSearch = new GeocodeSearch(mContext);
            mAmapGeocoderSearch.setOnGeocodeSearchListener(mSearchListiner);
            TrackLog.w(TAG, "Amap location services init complete for bluetooth services");
        }
        return true;
    }

    /**
     * Location part of getLastLocationResult, or null when no valid fix is available.
     */
    public synchronized Location getLastLocation() {
        LocatioinResult lastResult = getLastLocationResult();
        if (lastResult != null) {
            return lastResult.mLocation;
        }
        return null;
    }

    /**
     * 判断是否GOOGLE的API是有效的
     */
    public boolean isGoogleLocationAvaiable() {
        // Reflects the provider choice made in initLocationSrv.
        return !mEnableAMAPLocation;
    }

    /**
     * Starts nothing: fused mode returns the listener's stored valid fix and AMap mode the
     * client's last known one, each wrapped with its provider's success code.
     */
    public synchronized LocatioinResult getLastLocationResult() {

        if (!mEnableAMAPLocation) {
            Location lastGpsLocation = mGoogleLocationListener.getLastLocation();
            if (lastGpsLocation != null) {
                TrackLog.i(TAG, String.format("get lastGpsLocation success:log:%f, lat:%f",
                        lastGpsLocation.getLongitude(), lastGpsLocation.getLatitude()));
                return new LocatioinResult(ELocationError.ELocationGPSSuccess, lastGpsLocation);
            }
        } else {
            Location ampNetworkLocation = mAmapListener.getLastknownLocation();
            if (ampNetworkLocation != null) {
                TrackLog.i(TAG, String.format(" get ampNetworkLocation success:log:%f, lat:%f",
                        ampNetworkLocation.getLongitude(), ampNetworkLocation.getLatitude()));
                return new LocatioinResult(ELocationError.ELocatioinAmapSuccess, ampNetworkLocation, true);
            }
        }
        TrackLog.d(TAG, "No location received yet.");
        return null;
    }

    /**
     * 对location地址进行反解析。
     * @param macAdress
     * @param location
     * @param subscriber
     */
    public synchronized void startGeocoderLocation(String macAdress, Location location,
                                     TrackGeocoderSubscriber subscriber) {
        // Null or invalid input is ignored without calling the subscriber.
        if (subscriber == null || location == null || !Utils.isLocationValid(location)) {
            return;
        }
        // Dedupe example: a request at 0 s stores an entry, and another for the same key at 10 s
        // is dropped. At 45 s, if the first never completed, the entry is reused with the new
        // subscriber and location. A different subscriber only adds a log and is handled the same
        // way.
        GeogerLstWrap geoLsWrap = mGeocoderListenerMap.get(macAdress);
        if (geoLsWrap != null) {
            if (geoLsWrap.mGeogSubscriber != subscriber) {
                TrackLog.e(TAG, "startGeocoderLocation failed during geocoder lister difference");
            }
            long timeDiff = System.currentTimeMillis() - geoLsWrap.mStartGeogTime;
            if (timeDiff < MIN_GEOPER_TIME_MS) {
                TrackLog.e(TAG, "startGeocoderLocation failed during geocoder lister reduncant");
                return;
            }
        } else {
            geoLsWrap = new GeogerLstWrap();
        }
        geoLsWrap.mGeogSubscriber = subscriber;
        geoLsWrap.mLocation = location;
        geoLsWrap.mStartGeogTime = System.currentTimeMillis();
        // The entry must be in the map before the lookup starts, since handleGeocoderCmp finds the
        // subscriber through it.
        mGeocoderListenerMap.put(macAdress, geoLsWrap);

        //进行AMP或GOOGLE的地址反解析
        if (!mEnableAMAPLocation) {
            gecoderGoogleLocation(geoLsWrap, macAdress);
        } else {
            geocoderAMPLocation(geoLsWrap, macAdress);
        }

        return;
    }

    /**
     * The blocking platform Geocoder call runs on a new thread and returns through mHandler. An
     * IOException, no address, or an empty first address line produce no callback and leave the
     * entry in the map until MIN_GEOPER_TIME_MS passes.
     */
    private synchronized void gecoderGoogleLocation(final GeogerLstWrap geoWrap, final String macAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                    // Asks for at most one address, and only its first address line is used.
                    List<Address> addresses = geocoder.getFromLocation(geoWrap.mLocation.getLatitude(),
                            geoWrap.mLocation.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        if (address != null) {
                            String addressLine = address.getAddressLine(0);
                            if (addressLine == null || addressLine.equals("")) {
                                return;
                            }
                            Message msg = mHandler.obtainMessage(MSG_GEOCODER_LOCATION_SUCCESS);
                            GeocoderResult result = new GeocoderResult();
                            result.mGeocoderAddress = address;
                            result.mAddressString = addressLine;
                            result.mGeoType = GEOCODER_GOOGLE_TYPE;
                            result.mLocation = geoWrap.mLocation;
                            result.mStrMacID = macAddress;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    }
                } catch (IOException ex) {
                    TrackLog.e(TAG, "eocoder location failed");
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private AMapSearchListener mSearchListiner = new AMapSearchListener();
    /**
     * Receives AMap reverse-geocode callbacks; mSearchMap maps each query back to the key it was
     * started for.
     */
    protected class AMapSearchListener implements GeocodeSearch.OnGeocodeSearchListener {

        public HashMap<RegeocodeQuery, String> mSearchMap =
                new HashMap<RegeocodeQuery, String>();

        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

            // Any code other than success drops the result without a callback.
            if (rCode != AMapException.CODE_AMAP_SUCCESS) {
                return;
            }
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressLine = result.getRegeocodeAddress().getFormatAddress();

                // A query not found in the map yields null, and the result is then dropped.
                String macAddress = mSearchMap.get(result.getRegeocodeQuery());

                if (addressLine != null && macAddress != null && !addressLine.equals("")) {
                    Message msg = mHandler.obtainMessage(MSG_GEOCODER_LOCATION_SUCCESS);

                    GeocoderResult geocoder = new GeocoderResult();
                    geocoder.mAddressString = addressLine;
                    geocoder.mGeoType = GEOCODER_AMP_TYPE;
                    geocoder.mStrMacID = macAddress;

                    msg.obj = geocoder;
                    mHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {

        }
    }

    private GeocodeSearch mAmapGeocoderSearch;
    /**
     * 进行地址反解析。注意高德的地址解析是异步的，所以需要监听函数。
     */
    private synchronized void geocoderAMPLocation(GeogerLstWrap wrap, String macAddress) {

        LatLonPoint latLonPoint = new LatLonPoint(wrap.mLocation.getLatitude(), wrap.mLocation.getLongitude());
        // The point is passed unchanged with a 200 radius and the AMap coordinate type.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                GeocodeSearch.AMAP);
        // Mapped before the async search starts so that the callback can find the key.
        mSearchListiner.mSearchMap.put(query, macAddress);
        mAmapGeocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * 检查网络或GPS定位开关是否打开
     */
    public boolean getLocationAvailable() {
        // True when either the network or the GPS provider is enabled; it checks only those
        // switches, not permission.
        LocationManager locationManager =
                (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            TrackLog.e(TAG, "Location switch is not enable, startLocation failed");
            return false;
        }
        return true;
    }

    /**
     * 异步启动定位，结果通过subscriber回调
     */
    public synchronized boolean startLocation(TrackLocationSubscriber subscriber, int timeOut) {

        // Uses DEF_LOCATION_TYPE.
        return startLocation(subscriber, timeOut, DEF_LOCATION_TYPE);
    }

    /**
     * Checks the client for the chosen provider, registers the subscriber, and posts a start only
     * when no session is running. It returns true in both cases, and the result comes later
     * through the subscriber; a null subscriber still starts a session.
     */
    public synchronized boolean startLocation(TrackLocationSubscriber subscriber, int timeOut, int type) {

        if (!mEnableAMAPLocation) {
            if (mFusedLocationClient == null) {
                TrackLog.e(TAG, "Location is not init, startLocation failed");
                return false;
            }
        } else {
            if (mAmapLocationClient == null) {
                TrackLog.e(TAG, "Amap Location is not init, startLocation failed");
                return false;
            }
        }

        // The same subscriber added twice is notified only once.
        if (subscriber != null && !mLocationSubscribers.contains(subscriber)){
            mLocationSubscribers.add(subscriber);
        }

        //已经注册过了，但是还没获取到位置
        if (mStartAMapLocation || mStartFusedLocation) {
            TrackLog.i(TAG, "Location is already start, now quit startLocation");
            return true;
        } else {
            // Two calls made before the handler runs post two starts. The first to run removes the
            // other from the queue, and the guard in startReceivingLocationUpdates covers any
            // start that still runs.
            Message msg = mHandler.obtainMessage(MSG_START_LOCATION);
            msg.arg1 = timeOut;
            msg.arg2 = type;
            mHandler.sendMessage(msg);
            return true;
        }
    }

    /**
     * 开启定位
     * @param timeOut
     * @param type
     * @return
     */
    private boolean startReceivingLocationUpdates(int timeOut, int type) {

        // Runs on the handler thread and returns early when a session is already running.
        if (mStartFusedLocation || mStartAMapLocation) {
            TrackLog.e(TAG, "Location is already start, now quit");
            return true;
        }
        // Clears queued duplicate starts and a stale timeout left from an earlier session.
        mHandler.removeMessages(MSG_START_LOCATION);
        mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
        mStartFusedLocation = false;
        mStartAMapLocation = false;
        if (!mEnableAMAPLocation) {
            if (startGoogleLocationUpdate()) {
                mGoogleLocationListener.initLocation();
                mStartFusedLocation = true;
            }
        } else {
            if (startAmapLocationUpdate()) {
                mAmapListener.initLocation();
                mStartAMapLocation = true;
            } else {
                TrackLog.e(TAG, "start ReceivingLocationUpdates awps failed");
            }
        }

        // Neither provider started (no client, or for AMap no permission), so MSG_LOCATION_ERROR
        // delivers the fallback result.
        if (!mStartAMapLocation && !mStartFusedLocation) {
            mHandler.sendEmptyMessage(MSG_LOCATION_ERROR);
            return false;
        }

        // Session timeout of at most 45000 ms; the listeners replace it with 6000 ms once a valid
        // fix arrives.
        mHandler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, timeOut);
        TrackLog.i(TAG, "start location success, timeout:" + timeOut);
        return true;
    }

    /**
     * Marks the listener complete before removing updates so that deliveries already queued are
     * ignored; clearing the flag lets the next startLocation begin a new session.
     */
    private void stopReceivingLocationUpdates() {

        if (!mEnableAMAPLocation) {
            if (mStartFusedLocation) {
                mGoogleLocationListener.stopLocation();
                mFusedLocationClient.removeLocationUpdates(mGoogleLocationListener);
                mStartFusedLocation = false;
                TrackLog.i(TAG, "stop googlemap ReceivingLocationUpdates");
            }
        } else {
            if (mStartAMapLocation) {
                mAmapListener.stopLocation();
                mAmapLocationClient.stopLocation();
                mStartAMapLocation = false;
                TrackLog.i(TAG, "stop amap ReceivingLocationUpdates");
            }
        }
    }

    /**
     * Returns true as soon as the settings check is submitted. Updates are requested later, and
     * only if the check passes and permission is held; otherwise no fix arrives and the session
     * ends by its timeout.
     */
    private boolean startGoogleLocationUpdate() {

        if (mFusedLocationClient == null) {
            return false;
        }

        LocationRequest locationRequest = new LocationRequest();
        // Balanced power accuracy, with fixes every 5 s and at most every 2 s.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().
                addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(mContext);
        Task<LocationSettingsResponse> task =
                client.checkLocationSettings(builder.build());

        //check location settings
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // Throws ApiException when the device settings do not satisfy the request.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    if (Utils.isLocationPermission(mContext)) {
                        // Looper.myLooper() is the looper of the thread running this completion
                        // callback, and fixes are delivered there.
                        mFusedLocationClient.requestLocationUpdates(locationRequest,
                                mGoogleLocationListener, Looper.myLooper());
                    } else {
                        TrackLog.e(TAG, "Location no permission");
                    }
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // The settings dialog is shown from the current top context only
                                // when the app is in the foreground. The answer returns with
                                // REQUEST_CHECK_SETTINGS, and other status codes are ignored.
                                if (!AppBackgroundRecord.shareInstance(mContext).isAppInBackGround()) {
                                    resolvable.startResolutionForResult(
                                            AppBackgroundRecord.shareInstance(mContext).getTopContext(), REQUEST_CHECK_SETTINGS);
                                }
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                    }
                }
            }
        });

        return true;
    }

    //启动Awps定位
    private boolean startAmapLocationUpdate() {

        if (mAmapLocationClient == null) {
            return false;
        }

        // Without permission the start fails, which leads to MSG_LOCATION_ERROR.
        if (!Utils.isLocationPermission(mContext)) {
            return false;
        }
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // High accuracy with a fix every 2000 ms, an address requested, and mock locations
        // allowed.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setInterval(2000);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setMockEnable(true);
        mAmapLocationClient.setLocationOption(mLocationOption);
        mAmapLocationClient.setLocationListener(mAmapListener);
        // Stopping first turns the call into a restart with the new options if the client was
        // still running.
        mAmapLocationClient.stopLocation();
        mAmapLocationClient.startLocation();
        return true;
    }
}
