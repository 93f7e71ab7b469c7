/*
 * Runs Bluetooth LE scans through one start/stop interface for two API generations: the adapter's
 * LeScanCallback on older phones, and BluetoothLeScanner with service-UUID filters when
 * Utils.isLPhone() holds. Repeat reports from the same address are throttled, and the rest go to
 * the subclass's onScanCallback. Every scan is bounded by a delayed handler message. Background
 * scans that are not pairing scans also arm an RTC_WAKEUP alarm, whose broadcast mReceiver turns
 * into a handler message. Both timeouts lead to handleBleScanTimeout, which stops the scan and
 * calls bleScanTimeoutInd, while each stop counts background scans that ran far past their period.
 * init must run before scanning, and clear undoes it.
 */
package com.mivevex.trackfast.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;
import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class TrackBleScanCallback {
    /**
     * Slack allowed beyond the last scan period before a background scan counts as an overrun. For
     * example, a 15000 ms period counts as overrun only past 25000 ms.
     */
    public static final int MAX_TIME_CORRECT = 10000; // 允许的后台扫描超时误差(毫秒)
    public static final int MAX_BACKGROUND_SCAN_TIMEOUT_MS = 15000; // 最大15s扫描
    /**
     * Amount by which mAjustBackgroundScanTime shrinks after each detected overrun.
     */
    public static final int MIN_BACKGROUND_SCAN_DEC_STEP = 2000; // 扫描时间调整步长，最低2s
    /**
     * Overrun count at which backgroundScanNotAllowed turns true, but only when Utils.isLPhone()
     * is false.
     */
    public static final int MAX_SCAN_DEAD_NUMBER = 3; //扫描时间超过3次，设备不允许后台扫描
    /**
     * Per-address throttle for reports: 300000 ms.
     */
    private static final int MIN_SCAN_RPT_INTERVAL = 1000 * 60 * 5; // 5 minutes
    /**
     * MSG_SCAN_TIMEOUT is the in-process delay. MSG_SCAN_TIMEOUT_ALARM is posted by mReceiver when
     * the alarm broadcast arrives.
     */
    public static final int MSG_SCAN_TIMEOUT = 700; //start ble scan timeout
    public static final int MSG_SCAN_TIMEOUT_ALARM = 701; //alarm broadcast scan timeout
    //margin by which the handler timeout precedes the alarm in background scans
    public static final int TIMER_SCAN_PRIORITY_TICK = 1000;
    /**
     * Start time of the current scan; getCurrScaningTime and checkScanTimeout measure from here.
     */
    private long mLastStartScanTick = 0;
    /**
     * Period granted to the current scan, which the stop methods compare against the measured scan
     * time.
     */
    private int mLastScanPeriod;
    private Context mParentContext;
    private AlarmManager mAlarmManager;
    private IntentFilter mIntentFilter;
    private boolean mPairingScan = false;
    private boolean mInScanStatus = false;
    private long mLastEndScanTick = 0;
    private BluetoothAdapter mBleAdapter;
    /**
     * True when the current scan is timed by both the alarm and the handler. It tells the stop and
     * timeout paths whether there is an alarm to cancel.
     */
    private boolean mIsAlarmTimerBackground;
    private String LOG_TAG = "Srv.ScanCallback.";
    /**
     * Not final, because the constructor appends the tag so that each instance arms and listens
     * for its own action.
     */
    public String ACTION_BACK_SCAN_TRACK_TIMEROUT = "com.mivevex.app.ACTION_BACK_SCAN_TRACK_TIMEROUT";
    private BluetoothLeService.EUserScanMode mScanMode = BluetoothLeService.EUserScanMode.EScanBalanceMode;
    /**
     * Number of background scans that overran; any foreground or pairing start resets it to 0.
     */
    private int mBackroundScanDeadNum = 0;
    private int mAjustBackgroundScanTime = MAX_BACKGROUND_SCAN_TIMEOUT_MS;
    /**
     * Always false when Utils.isLPhone() is true. Otherwise it turns true from the third overrun
     * onward.
     */
    public boolean backgroundScanNotAllowed()
    {
        if (Utils.isLPhone()) return false;

        return mBackroundScanDeadNum >= MAX_SCAN_DEAD_NUMBER;
    }

    public boolean isScanning()
    {
        return mInScanStatus;
    }

    /**
     * Converts the alarm broadcast into a handler message, so timeout handling runs on the
     * handler's thread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BACK_SCAN_TRACK_TIMEROUT.equals(intent.getAction())) {
                mCallbackHandler.sendEmptyMessage(MSG_SCAN_TIMEOUT_ALARM);
            }
        }
    };

    /**
     * Whichever timeout is handled first cancels the other source before stopping the scan. In
     * foreground or pairing scans, only MSG_SCAN_TIMEOUT is ever armed.
     */
    private Handler mCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_TIMEOUT:
                    if (mIsAlarmTimerBackground) {
                        cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
                    }
                    handleBleScanTimeout();
                    break;
                case MSG_SCAN_TIMEOUT_ALARM:
                    if (mIsAlarmTimerBackground) {
                        mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    }
                    handleBleScanTimeout();
                    break;
                default:
                    TrackLog.e(LOG_TAG, "Unknown message received");
                    break;
            }
        }
    };

    /**
     * The constructor sets exactly one of these two, depending on Utils.isLPhone().
     */
    private ScanCallback mNPhoneCallback = null;
    private BluetoothAdapter.LeScanCallback mOldPhoneCallback = null;

    //每隔多长时间上报一次
    private class OldPhoneScancallback implements BluetoothAdapter.LeScanCallback {

        /**
         * Drops repeats from the same address within MIN_SCAN_RPT_INTERVAL. For example, an
         * address seen at 0 ms is reported, at 120000 ms it is dropped, and at 300000 ms it is
         * reported again with its stamp moved forward. The old API gives no parsed record, so
         * scanRecord is passed as null.
         */
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Long ntick = System.currentTimeMillis();

            Long mapTick = mScanedMacAddressMaps.get(device.getAddress());
            if (mapTick != null) {
                long dt = (ntick - mapTick);
                if (dt < MIN_SCAN_RPT_INTERVAL) {
                    return;
                }
            }

            mScanedMacAddressMaps.put(device.getAddress(), ntick);

            onScanCallback(device, device.getName(), rssi, null);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private class NPhoneScancallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // ignore lost-match reports
            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                return;
            }

            ScanRecord record = result.getScanRecord();
            BluetoothDevice device = result.getDevice();
            byte[] rawData = null;
            // Manufacturer data for the fixed id is handed on raw, and it is null when the record
            // carries none.
            if (device != null && record != null) {
                rawData = record.getManufacturerSpecificData(0xFFFF);
            }

            // Results missing a device or a scan record are dropped without any report.
            if (device != null && record != null) {
                Long ntick = System.currentTimeMillis();

                // Same per-address throttle as the old callback, using the shared
                // mScanedMacAddressMaps.
                Long mapTick = mScanedMacAddressMaps.get(device.getAddress());
                if (mapTick != null) {
                    long dt = (ntick - mapTick);
                    if (dt < MIN_SCAN_RPT_INTERVAL) {
                        return;
                    }
                }

                mScanedMacAddressMaps.put(device.getAddress(), ntick);

                onScanCallback(device, record.getDeviceName(), result.getRssi(), rawData);

            }
        }

        /**
         * Batched results pass through onScanResult one at a time, so they get the same filtering
         * and throttling. The type argument matters only for the lost-match check.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (results.size() > 0) {
                for (ScanResult one : results) {
                    onScanResult(10, one);
                }
            } else {
                TrackLog.v(LOG_TAG, "Start N scan found 0 result");
            }
        }

        /**
         * Scan state and pending timers are cleared before the subclass is told, so a start issued
         * from onScanFailedCallback is not rejected as already scanning.
         */
        @Override
        public void onScanFailed(int errorCode) {
            TrackLog.e(LOG_TAG, "Start N scan failed:" + errorCode);
            stopNPhoneBleScan(true, true);
            onScanFailedCallback(errorCode);
        }

    }

    /**
     * Called for each report that passes the throttle. The name comes from the device on old
     * phones and from the advertised record on L phones.
     */
    public abstract void onScanCallback(BluetoothDevice device, String name, int rssi, byte[] scanRecord);
    public abstract void onScanFailedCallback(int errorCode);

    /**
     * The tag is appended to both the log tag and the alarm action, which keeps the broadcasts of
     * separate instances apart.
     */
    public TrackBleScanCallback(String tag, Context context)
    {
        this.LOG_TAG = this.LOG_TAG + tag;
        this.mParentContext = context;
        ACTION_BACK_SCAN_TRACK_TIMEROUT += tag;

        if (Utils.isLPhone()) {
            this.mNPhoneCallback = new NPhoneScancallback();
        } else {
            this.mOldPhoneCallback = new OldPhoneScancallback();
        }
    }

    /**
     * Must run before any background scan, because startBackgroundTimer and cancelBackgroundTimer
     * use mAlarmManager.
     */
    public void init()
    {
        mAlarmManager = (AlarmManager) mParentContext.getSystemService(Context.ALARM_SERVICE);
        mIntentFilter = new IntentFilter(ACTION_BACK_SCAN_TRACK_TIMEROUT);
        // The timeout comes from the app's own alarm; other apps' broadcasts are shut out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mParentContext.registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mParentContext.registerReceiver(mReceiver, mIntentFilter, BluetoothLeService.PERMISSION_PRIVATE_BROADCAST, null);
        }

    }

    /**
     * Stops any running scan, then unregisters only if init ran. Setting mIntentFilter to null
     * prevents a second clear from unregistering twice.
     */
    public void clear()
    {
        if (isScanning())
            stopBleScan();

        if (mIntentFilter != null) {
            mParentContext.unregisterReceiver(mReceiver);
            mIntentFilter = null;
        }
    }

    /**
     * Pairing scans never arm the alarm, even in background, and they reset the overrun count.
     */
    public boolean startPairingScan(BluetoothAdapter adapter, int backgroundScanTime, BluetoothLeService.EUserScanMode scanMode)
    {
        if (Utils.isLPhone()) {
            return startNPhoneBleScan(adapter, backgroundScanTime, true, scanMode);
        } else {
            return startOldBleScan(adapter, backgroundScanTime, true);
        }
    }

    public boolean startUserScan(BluetoothAdapter adapter, int backgroundScanTime, BluetoothLeService.EUserScanMode scanMode) {
        if (Utils.isLPhone()) {
            return startNPhoneBleScan(adapter, backgroundScanTime, false, scanMode);
        } else {
            return startOldBleScan(adapter, backgroundScanTime, false);
        }
    }

    /**
     * Passes false for removePendingMsg because the handler case has already cancelled the other
     * timeout. Subclasses learn of the end through bleScanTimeoutInd.
     */
    private void handleBleScanTimeout()
    {
        if (Utils.isLPhone()) {
            stopNPhoneBleScan(false, true);
        } else {
            stopBleScan(false);
        }

        bleScanTimeoutInd();
    }

    /**
     * Caller-driven stop, which also removes any pending timeout message and alarm.
     */
    public void stopBleScan()
    {
        if (Utils.isLPhone()) {
            stopNPhoneBleScan(true, true);
        } else {
            stopBleScan(true);
        }
    }

    /**
     * When a scan is already running, this returns true without touching that scan or its timeout.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean startOldBleScan(BluetoothAdapter adapter, int backgroundScanTime, boolean isPairingScan)
    {
        mBleAdapter = adapter;
        if (mBleAdapter.isEnabled() == false) {
            TrackLog.e(LOG_TAG, "Ble is not enable, start scan failed");
            return false;
        } else if (mInScanStatus) {
            long dt = getCurrScaningTime();
            TrackLog.e(LOG_TAG, String.format("last ble scan is not stoped, used time:%d", dt));
            return true;
        }

        Boolean isAppInBackgrond = AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround();
        boolean isStartOk;
        // On JELLY_BEAN_MR2 the scan is unfiltered. Later versions restrict it to the two service
        // UUIDs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isStartOk = mBleAdapter.startLeScan(mOldPhoneCallback);
        } else {
            java.util.UUID[] uuids = {UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID,
                    UUID.FINDER2_SRV_UUID};
            isStartOk = mBleAdapter.startLeScan(uuids, mOldPhoneCallback);
        }
        if (isStartOk) {
            mScanMode = BluetoothLeService.EUserScanMode.EScanOldMode;
            mInScanStatus = true;
            mScanedMacAddressMaps.clear();
            long curr = System.currentTimeMillis();
            TrackLog.v(LOG_TAG,
                    String.format("startBleScan success, scan interval:%d, timeout:%d:, background:%s",
                            (curr - mLastEndScanTick), backgroundScanTime, isAppInBackgrond.toString()));
            mLastStartScanTick = curr;

            // Background scans that are not pairing scans get an alarm at backgroundScanTime and a
            // handler message 1000 ms earlier. For example, 15000 gives the handler 14000 ms and
            // the alarm 15000 ms. Otherwise only the handler is armed, and the overrun count
            // resets.
            if (isAppInBackgrond && !isPairingScan) {
                mIsAlarmTimerBackground = true;
                startBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT, backgroundScanTime);
                mAjustBackgroundScanTime = backgroundScanTime;
                //handler fallback fires slightly before the alarm
                mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mAjustBackgroundScanTime - TIMER_SCAN_PRIORITY_TICK);
                mLastScanPeriod = mAjustBackgroundScanTime;
            } else {
                mIsAlarmTimerBackground = false;
                mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, backgroundScanTime);
                mBackroundScanDeadNum = 0;
                mLastScanPeriod = backgroundScanTime;
            }

            return true;
        }

        TrackLog.e(LOG_TAG, "startBleScan failed");
        // Stop is issued even after a refused start.
        mBleAdapter.stopLeScan(mOldPhoneCallback);
        return false;
    }

    /**
     * Maps each address to the time of its last report. It is cleared at every start and stop, so
     * the throttle begins again with each scan.
     */
    private HashMap<String, Long> mScanedMacAddressMaps = new HashMap<String, Long>(10);

    public BluetoothLeService.EUserScanMode getmScanMode() {
        return mScanMode;
    }

    /**
     * startScan returns nothing, so failures arrive later through onScanFailed. This method
     * returns true whenever the adapter is enabled, including when a scan is already running.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startNPhoneBleScan(BluetoothAdapter adapter, int backgroundScanTime,
                                      boolean isPairingScan,
                                      BluetoothLeService.EUserScanMode scanMode)
    {
        mBleAdapter = adapter;
        if (mBleAdapter.isEnabled() == false) {
            TrackLog.e(LOG_TAG, "N Ble is not enable, start scan failed");
            return false;
        } else if (mInScanStatus) {
            long dt = getCurrScaningTime();
            TrackLog.e(LOG_TAG, String.format("N last ble scan is not stoped, used time:%d", dt));

            return true;
        }

        Boolean isAppInBackgrond = AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround();
        // Two service-UUID filters; a result matching either one is delivered.
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>(2);
        ScanFilter.Builder sfBuilder1 = new ScanFilter.Builder();
        sfBuilder1.setServiceUuid(UUID.CHARACTERISTIC_KEY_PRESS_SERVICE);

        scanFilters.add(sfBuilder1.build());

        ScanFilter.Builder sfBuilder2 = new ScanFilter.Builder();
        sfBuilder2.setServiceUuid(UUID.CHARACTERISTIC_FINDER2_SERVICE);
        scanFilters.add(sfBuilder2.build());

        // Any mode other than low latency or low power falls back to balanced.
        mScanMode = scanMode;
        ScanSettings.Builder builder;
        if (mScanMode == BluetoothLeService.EUserScanMode.EScanLowLatencyMode) {
            builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        } else if (mScanMode == BluetoothLeService.EUserScanMode.EScanLowPowerMode) {
            builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        } else {
            builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        }

        Utils.isSamsungPhone();

        mBleAdapter.getBluetoothLeScanner().startScan(scanFilters, builder.build(), mNPhoneCallback);
        mScanedMacAddressMaps.clear();
        mInScanStatus = true;
        long curr = System.currentTimeMillis();
        TrackLog.v(LOG_TAG, String.format("N startBleScan success, scan interval:%d, timeout:%d:, background:%s, mode:%s",
                (curr - mLastEndScanTick), backgroundScanTime, isAppInBackgrond.toString(), mScanMode.toString()));
        mLastStartScanTick = curr;

        mPairingScan = isPairingScan;
        // Same timer split as startOldBleScan, with mPairingScan recording which kind of scan this
        // is.
        if (isAppInBackgrond && !isPairingScan) {
            mIsAlarmTimerBackground = true;
            startBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT, backgroundScanTime);
            mAjustBackgroundScanTime = backgroundScanTime;
            //handler fallback fires slightly before the alarm
            mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, mAjustBackgroundScanTime - TIMER_SCAN_PRIORITY_TICK);
            mLastScanPeriod = mAjustBackgroundScanTime;
        } else {
            mIsAlarmTimerBackground = false;
            mCallbackHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, backgroundScanTime);
            mBackroundScanDeadNum = 0;
            mLastScanPeriod = backgroundScanTime;
        }

        return true;
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm at now + duration that broadcasts alarmType.
     * cancelBackgroundTimer matches it by rebuilding an equal PendingIntent.
     */
    public void startBackgroundTimer(String alarmType, int duration)
    {
        Intent trackIntent = new Intent(alarmType);
        PendingIntent operation = PendingIntent.getBroadcast(mParentContext, 0, trackIntent, 0);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration, operation);
    }

    /**
     * Stop for the old API. When no scan is running, it only logs and returns.
     */
    private void stopBleScan(boolean removePendingMsg)
    {
        if (mInScanStatus == false) {
            TrackLog.e(LOG_TAG, "L stopBleScan failed, ble scan is not start.");
            return;
        }

        long scanTime = getCurrScaningTime();
        TrackLog.v(LOG_TAG, String.format("stopBleScan, scan use (%d) tick(background:%b)", scanTime, mIsAlarmTimerBackground));

        //background scan ran far past its period: count it and shorten the next one
        if (mIsAlarmTimerBackground &&
                 (scanTime > (mLastScanPeriod + MAX_TIME_CORRECT)) ) {
            // Example: with a period of 15000 and a measured 26000, which exceeds 25000, the count
            // rises by one and mAjustBackgroundScanTime drops by 2000.
            mBackroundScanDeadNum++;
            mAjustBackgroundScanTime -= MIN_BACKGROUND_SCAN_DEC_STEP;
            TrackLog.e(LOG_TAG, "L stopBleScan in background detected scan too long:" + scanTime);
        }

        //if remove the pending , remove timer too
        if (removePendingMsg) {
            if (mIsAlarmTimerBackground) {
                cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
            }

            mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }

        // The end time feeds the scan-interval log on the next start.
        mLastEndScanTick = System.currentTimeMillis();
        // On JELLY_BEAN_MR2, stopLeScan is called only while the adapter is enabled.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBleAdapter.isEnabled()) {
                mBleAdapter.stopLeScan(mOldPhoneCallback);
            }
        } else {
            mBleAdapter.stopLeScan(mOldPhoneCallback);
        }
        mScanedMacAddressMaps.clear();
        mInScanStatus = false;

    }

    /**
     * With forStop false, state and timers are cleared but the platform scan is left running.
     * Every call shown passes true.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopNPhoneBleScan(boolean removePendingMsg, boolean forStop)
    {
        if (mInScanStatus == false) {
            TrackLog.e(LOG_TAG, "N stopBleScan failed, ble scan is not start.");
            return;
        }

        long scanTime = getCurrScaningTime();
        TrackLog.v(LOG_TAG, String.format("N stopBleScan, scan use (%d) tick(background:%b)", scanTime, mIsAlarmTimerBackground));

        //background scan ran far past its period: count it and shorten the next one
        if (mIsAlarmTimerBackground &&
                (scanTime > (mLastScanPeriod + MAX_TIME_CORRECT)) ) {
            mBackroundScanDeadNum++;
            mAjustBackgroundScanTime -= MIN_BACKGROUND_SCAN_DEC_STEP;
            TrackLog.e(LOG_TAG, "N stopBleScan in background detected scan too long:" + scanTime);
        }

        //if remove the pending , remove timer too
        if (removePendingMsg) {
            if (mIsAlarmTimerBackground) {
                cancelBackgroundTimer(ACTION_BACK_SCAN_TRACK_TIMEROUT);
            }

            mCallbackHandler.removeMessages(MSG_SCAN_TIMEOUT);
        }

        mLastEndScanTick = System.currentTimeMillis();
        if (forStop) {
            BluetoothLeScanner scanner = mBleAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner can return null while Bluetooth is off, so the stop is skipped
            // in that case.
            if (scanner != null)
                scanner.stopScan(mNPhoneCallback);
        }

        mScanedMacAddressMaps.clear();
        mInScanStatus = false;
    }

    /**
     * Rebuilds an Intent with the same action, so it cancels only this instance's alarm.
     */
    private void cancelBackgroundTimer(String alarmType)
    {
        Intent trackIntent = new Intent(alarmType);
        PendingIntent operation = PendingIntent.getBroadcast(mParentContext, 0, trackIntent, 0);
        mAlarmManager.cancel(operation);
    }

    /**
     * Milliseconds since the current scan started, or 0 when no scan is running.
     */
    public long getCurrScaningTime()
    {
        if (mInScanStatus == false) {
            return 0;
        }

        return System.currentTimeMillis() - mLastStartScanTick;
    }

    public long getLastScaningEndTime() {
        return mLastEndScanTick;
    }

    public long getLastScanStartTime()
    {
        return mLastStartScanTick;
    }

    /**
     * False when no scan is running; otherwise true only once the elapsed time strictly exceeds
     * maxTimeoutMs.
     */
    public boolean checkScanTimeout(int maxTimeoutMs)
    {
        if (mInScanStatus == false)
        {
            return false;
        }

        long dt = System.currentTimeMillis() - mLastStartScanTick;

        return dt > maxTimeoutMs;
    }

    /**
     * Empty hook called after each timeout-driven stop, for subclasses to override.
     */
    protected void bleScanTimeoutInd() {
    }

    public enum PairingTag {
        NO_PAIRING_TAG,
        PAIRING_TAG_TRUE,
        PAIRING_TAG_FALSE
    }

}
