/*
 * Manages one Bluetooth LE tag for the parent BluetoothLeService: connecting and reconnecting over
 * GATT, discovering services, configuring the tag, and handling reads, writes, notifications and
 * RSSI samples. GATT callbacks mostly post messages to the private PerperalMsgHandler, so most
 * state changes run on the thread that built this object. A connection runs startConnect, then
 * onConnectionStateChange, then MSG_TRACK_CONN_INIT (service discovery), onServicesDiscovered,
 * MSG_TRACK_CONN_SRV_DISCOVERED (characteristic setup), and finally MSG_TRACK_CONN_SUCCESS. Most
 * failures go through sendDisconnMsg2Handler into handleTrackDisconnectedInd, which closes the
 * GATT and reports the new state both as a broadcast intent and as a ConnectStatusChg message to
 * the service handler. Per-track flags such as closed and declared-lost live in PrefsManager, and
 * error counters build up per statistic period until they mark the track as blocked.
 */
package com.mivevex.trackfast.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;
import com.mivevex.trackfast.util.WiFiManager;
import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;

import java.util.Timer;
import java.util.TimerTask;

public class TIBLEPerperal {
	public String mMacAddress;
	public String mTrackName;
	
	/**
	 * Not final: setTrackName appends each non-null name to it, so later log lines carry the track
	 * name.
	 */
	private String LOG_TAG = "Srv.Perperal.";
	private BluetoothLeService mParentContext;
	private ETrackType mUserTrackType;
	private PrefsManager mPrefsManager;
	private WiFiManager mWifiManager;

	// bluetooth gatt conn related variables
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The live GATT client. Null means no connection object exists, and every callback returns
	 * early while it is null, so events that arrive after closeConnection are dropped. When a
	 * callback receives a different gatt object, the callback adopts that object.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothConnGattCallback mBluetoothConnCallback;
	/** current track know hardware version, read from the saved track info */
	private int mHardVersion;
	/**
	 * Holds one of the EUser_Track_* codes. It is written only through changeState2Notify and the
	 * constructor; closeConnection and disconnForReconnect return a state but do not store it.
	 */
	private int mConnectionState;
	/** current track know rssi level after connected*/
	private int mGattsRssi;
	/** current track know battery level after connected */
	private int mGattsBatteryLevel;
	/** current track enable state of disconnect alert */
	private boolean mCurrentFamDisconnAlert;
	/**
	 * Non-null only while periodic RSSI polling runs; startPeriodReadRSSI creates it and
	 * stopPeriodReportRSSI cancels it and sets it back to null.
	 */
	private Timer mPeriodReadRSSITimer;
	/** trace time we last start connected operation */
	private long mLastStartConnTime;
    /**
     * Time of the previous readRemoteRssi request, compared in startReadRssi with mLastRcvRSSITick
     * to detect a dead link.
     */
    private long mLastStartReadRSSI;
	/**
	 * Set when a battery read completes; reset to 0 on each connect so the first readBattery call
	 * after connecting passes the two-hour throttle.
	 */
	private long mLastReadBatteryTick;
	/**
	 * 0 whenever no connection is established; getConnectedTime and checkNeedClearFetalErr measure
	 * how long the current connection has lasted from this value.
	 */
	private long mLastConnSuccTime;
	
	// for read hardware errorcode statistic
	public long mLastErrCheckStatTime;
	/**
	 * These five counters form the group that periodCheckTrackFetalError sums against
	 * MAX_TRACK_FETAL_ERR_NUM; initForNextStat zeroes them.
	 */
	public int mReadCharaIDError;
	public int mSrvCharNotExistError;
	public int mWriteCharaIDError;
	public int mConnReadWriteGattErr;
	public int mReadRssiTimeoutErr;

	// connection error statistic
	public int mConntimeoutErr133;
	public int mConn2DisconnErr;
	public int mReconnTimeoutErr;
	public int mConntionTimeoutErr;
	
	/**
	 * 7200000 ms is two hours, the minimum gap readBattery keeps between battery reads.
	 */
	public static final int MIN_READ_BATTERY_INTERVAL = 7200000;
	/** length of one error statistic period */
	public static final int BLUE_ERR_STAT_PERIOD_MS = 1200000;
	/**
	 * RSSI watchdog bounds in ms used by startReadRssi: a gap between two requests must fall
	 * strictly between 3000 and 7000 for the 12000 ms silence test to run.
	 */
	private static final int ERR_READ_RSSI_TIMEOUT = 12000;
	private static final int ERR_MIN_READ_RSSI_INTERVAL = 3000;
    private static final int ERR_MAX_READ_RSSI_INTERVAL = 7000;
	
	// track status
	public static final int  EUser_Track_Init = 0x00;
	/**
	 * Connection state codes stored in mConnectionState and broadcast with
	 * ACTION_TRACK_CONN_STATUS_CHG; Closed and DeclareLost can also be derived from preferences
	 * when a Disconnected state is reported.
	 */
	public static final int  EUser_Track_Closed = 0x01;
	public static final int  EUser_Track_DeclareLost = 0x02;
	public static final int  EUser_Track_Disconnected = 0x03;
	public static final int  EUser_Track_Connecting = 0x04;
	public static final int  EUser_Track_ReConnecting = 0x05;
	public static final int  EUser_Track_Connected = 0x06;
	public static final int  EUser_Track_Removed = 0x08;
	
	/** connection must last this long before a fatal error is cleared */
	public final static int MIN_CONN_NORMAL_TIME_MS = 10000;
	// delay before alerting a disconnect while the app is in foreground
	public final static int DISCONN_DELAY_TIME_MS = 4000;
	/**
	 * 90000 ms, the time isTrackCanConnect refuses connection after a fatal error was raised.
	 */
	public final static int DEF_TRACK_BLOCK_TIME_MS = 90000;
	/** max retry connect to device times*/
	public final static int MAX_QUICK_RECONNECT_NUM = 1;
	public final static int MAX_PAIRING_QUICK_RECONNECT_NUM = 1;
	/**
	 * MAX_TRACK_ERR_NUM is reached with >= on connection timeouts, while MAX_TRACK_FETAL_ERR_NUM
	 * must be exceeded (>) by the read/write/RSSI error sum.
	 */
	public final static int MAX_TRACK_ERR_NUM = 5;
	public final static int MAX_TRACK_FETAL_ERR_NUM = 3;
	/**
	 * Marks "no RSSI sample yet": the first sample after this value replaces it directly instead
	 * of being smoothed.
	 */
	public final static int INVALID_RSSI_LEVEL = -130;
	/**
	 * A battery level of 0 means unknown; startSetAndroidModeInd reads the battery only while it
	 * holds this value.
	 */
	public final static int INVALID_BATTERY_LEVEL = 0;
	public final static int INVALID_VERSION = 0;
	
	// message related var
	private final static int MSG_TRACK_CONN_TIMEOUT = 440;
	/**
	 * The private message codes drive the connection flow inside PerperalMsgHandler; the public
	 * codes below are handled by the same handler.
	 */
	private final static int MSG_TRACK_CONN_INIT = 441;
	private final static int MSG_TRACK_CONN_SRV_DISCOVERED = 442;
	private final static int MSG_TRACK_DISCONNECTED = 443;
	private final static int MSG_TRACK_CONN_SUCCESS = 444;
	private final static int MSG_KEY_PRESSED = 445;
	private final static int MSG_TRACK_QUICK_CONN_TIMEOUT = 446;
	private final static int MSG_USER_CLOSE_TRACK_QUICKLY = 447;
	private final static int MSG_START_READ_BATTERY = 448;
	private final static int MSG_START_READ_VERSION = 449;
	private final static int MSG_START_SET_ANDROID_MODE = 450;
	private final static int MSG_START_QUICK_RECONN = 451;
	private final static int MSG_START_READ_RSSI = 452;
	private final static int MSG_CHECK_CLR_FETAL_ERROR = 453;
	private final static int MSG_START_QUICK_RECONN_EX = 454;

	/**
	 * MSG_BIND_TAG_READED carries a Boolean in msg.obj, and the declare-lost messages carry a
	 * Boolean result too.
	 */
	public final static int MSG_BIND_TAG_READED = 461;
	public final static int MSG_DECLARE_LOST_CMP = 463;
	public final static int MSG_DECLARE_REVOKE_LOST_CMP = 464;
	public final static int MSG_DISCONN_DELAY_ALERT_FORGROUND = 480;
	public final static int MSG_SHOW_ALERT_DLG = 481;
	
	/**
	 * Created in a field initializer with the no-argument Handler constructor, so it binds to the
	 * looper of the thread that constructs this object.
	 */
	private Handler mPerpHandler = new PerperalMsgHandler();
	
	// command for read/write/notify
	private FinderBase mDeviceFinder;
	/**
	 * 	true while the track is ringing
	 */
	private boolean mRingStart = false; 

	/**
	 * notification and command codes exchanged with the track
	 */
	public final static int NTF_DEV_APP_SINGLE_CLICK = 1;
	/**
	 * The NTF_* codes and CMD_PHONE_DEV_DIS_ALM_CFG_ACK are compared with byte 2 of a Finder2
	 * notification in handleFinder2Ntf.
	 */
	public final static int NTF_DEV_APP_DOUBLE_CLICK = 2;
	public final static int NTF_DEV_APP_RING_ACK = 4;
	public final static int NTF_DEV_APP_BATT_LVL = 5;
	public final static int NTF_DEV_APP_RURN_OFF_ACK = 10;
	public final static int CMD_APP_DEV_RING = 3;
	public final static int CMD_APP_DEV_DOUBLE_CLICK_ACK = 8;
	public final static int CMD_PHONE_DEV_DIS_ALM_CFG = 6;
	public final static int CMD_PHONE_DEV_DIS_ALM_CFG_ACK = 7;
	public final static int CMD_PHONE_DEV_TURN_OFF = 9;
	
    /**
     * EPairingTrack routes state changes to MSG_BIND_TRACK_CONN_CHG and skips lost-location and
     * alert handling on disconnect; startChgToUserTrack switches the type to EUserTrack.
     */
    public enum ETrackType	{
    	EPairingTrack, // track is start to pairing
    	EUserTrack, 	// track is user
    	EUnknownTrack
    }

    /**
     * Passed with every state change. ETrackUserManual stops changeState2Notify from rewriting a
     * Disconnected state into Closed or DeclareLost.
     */
    public enum EConnChgReason {
    	ETrackConnStart,
    	ETrackConnSuccess,
    	ETrackConnError,
    	ETrackConnTimeout,
    	ETrackQuickConnTimeout,
    	ETrackReconnecting,
    	ETrackDisconnected,
    	ETrackUserManual,
    	ETrackConnStoped,
    	ETrackPairFailWithTag0,
    	ETrackPairSuccWithTag1
    }
    
    /**
     * connection state change passed to the service handler
     */
	public class ConnectStatusChg {
		/**
		 * Built once per changeState2Notify call with the state before and after, and sent as
		 * msg.obj to the service handler.
		 */
		public ConnectStatusChg(String initAddr, EConnChgReason eConnChgType, int iOldStatus, int iNewStatus) {
			mDevMacAddress = initAddr;
			mConnChgType = eConnChgType;
			mOldStatus = iOldStatus;
			mNewStatus = iNewStatus;
		}

		public String mDevMacAddress;
		public EConnChgReason mConnChgType; // reason of the change
		public int mOldStatus;
		public int mNewStatus;
	}
    
	/**
	 * While disconnected or reconnecting, the stored state is overridden by the preference flags,
	 * with declared-lost checked last so it wins: a tag flagged both closed and lost reports
	 * EUser_Track_DeclareLost.
	 */
	public Integer getConnectionState() {
		int stat = mConnectionState;
		
		if ((EUser_Track_Disconnected == mConnectionState) || (EUser_Track_ReConnecting == mConnectionState)) {
			if (mPrefsManager.isClosedTrack(mMacAddress))
				stat = EUser_Track_Closed;
			
			if (mPrefsManager.isDeclaredLost(mMacAddress))
				stat = EUser_Track_DeclareLost;
		}
		return stat;
	}
	
	public boolean isGattAvaible() {
		if (mBluetoothGatt != null) {
			return true;
		}
		
		return false;
	}
	
	public boolean isConnected() {
		return mConnectionState == EUser_Track_Connected;
	}
	
	public long getLastStartConnTime() {
		return mLastStartConnTime;
	}
	
	/**
	 * Is connecting: device is in normal connecting
	 */
	public boolean isConnecting() {
		return mConnectionState == EUser_Track_Connecting;
	}
	
	/**
	 * Is lost connect: device is in reconnecting
	 */
	public boolean isReconnecting() {
		return mConnectionState == EUser_Track_ReConnecting;
	}
	
	/** 
	 * current device's reconnect time 
	 */
	private int mReconnectTime;
	/**
	 * Counts reconnect attempts since the last connect or successful connection;
	 * startReconnectGatt and startReconnectGattEx increment it.
	 */
	public int getReconnectTime() {
		return mReconnectTime;
	}
	
	/**
	 * mInSleepMode starts true and is set true again on every disconnect.
	 */
	private boolean mInSleepMode;
	/**
	 * While true, a double press is discarded instead of raising the alert; reset on each
	 * successful connection and by startChgToUserTrack.
	 */
	private boolean mInTakePictureMode;
	/**
	 * Set when a disconnect alert was suppressed because the phone was in a safe zone, so
	 * checkNeedLeaveSafeZoneDelayAlert can raise it once the phone leaves.
	 */
	private boolean mDelayAlertBySafeZone;
	private long mLastRcvRSSITick; // don't receive rssi during long time, maybe something error
	
	/**
	 * The initial state comes from the saved TrackR: declared lost beats manual close, otherwise
	 * Disconnected. With a null info the state stays EUser_Track_Init and the version stays 0, and
	 * no name is set.
	 */
	public TIBLEPerperal(BluetoothLeService service, ETrackType ttype, String initAddr, TrackR info) {
		mBluetoothConnCallback = new BluetoothConnGattCallback();
		mMacAddress = initAddr;
		mParentContext = service;
		mUserTrackType = ttype;
		mPrefsManager = PrefsManager.singleInstance(service);
		mWifiManager = WiFiManager.shareWifiMgr(service);
		mLastConnSuccTime = 0;
		
		// read from configure file 
		int nowStat, nowVersion;
		// 0 equals EUser_Track_Init and INVALID_VERSION, the values kept when no saved info is
		// given.
		nowStat = nowVersion = 0;
		
		if (info != null) {
			if (info.isTrackDeclare())
				nowStat = EUser_Track_DeclareLost;
			else if (info.isTrackManualClose())
				nowStat = EUser_Track_Closed;
			else
				nowStat = EUser_Track_Disconnected;
			
			nowVersion = info.getTrackVersionInt();
			setTrackName(info.getTrackName());
		}
		
		mConnectionState = nowStat;
		mHardVersion = nowVersion;
		
		// set default value
		mGattsRssi = INVALID_RSSI_LEVEL;
		mGattsBatteryLevel = INVALID_BATTERY_LEVEL;
		
		mInSleepMode = true;
		mReconnectTime = 0;
		mInTakePictureMode = false;
		mDelayAlertBySafeZone = false;
		mLastRcvRSSITick = 0;
	}
	
	/** 
	 * change conn state to notify reason.just for user gatt
	 * 
	 * @param newState
	 * @param change
	 */
	public void connectStateChanged(Integer newState, EConnChgReason change) {
		// notifyState is false, so repeating the current state sends no broadcast, although the
		// service handler still gets a ConnectStatusChg.
		changeState2Notify(newState, change, false);
	}
	
	/**
	 * Stores and broadcasts the new state, then always sends a ConnectStatusChg to the service
	 * handler, so every call reaches the service even when nothing is broadcast.
	 */
	private void changeState2Notify(Integer newState, EConnChgReason change, boolean notifyState) {
		Integer realState = newState;
		TrackLog.w(LOG_TAG, String.format("%s: From state:%s to %s, reason:%s",
				mMacAddress, mConnectionState, newState, change.toString()));

		int oldState = mConnectionState;
		// With the same state and no force flag, neither mConnectionState nor the broadcast
		// changes; notifyFoundByOther passes true to rebroadcast DeclareLost unchanged.
		if (mConnectionState == newState && (false == notifyState)) {
			// state unchanged, nothing to broadcast
		} else {
			// If track is closed, will disconn with app , don't set it to lost state
			if ((change != EConnChgReason.ETrackUserManual)
					&& (newState == EUser_Track_Disconnected)) {
				// Example: the link drops with ETrackDisconnected while preferences mark the tag
				// closed, so Closed is stored and broadcast instead of Disconnected; if it is also
				// declared lost, DeclareLost wins because it is checked second.
				if (mPrefsManager.isClosedTrack(mMacAddress)) {
					realState = EUser_Track_Closed;
				}
				
				if (mPrefsManager.isDeclaredLost(mMacAddress)) {
					realState = EUser_Track_DeclareLost;
				}
			}
			
			// oldState was captured before this write, so the ConnectStatusChg below reports the
			// real transition.
			mConnectionState = realState;
			final Intent intent = new Intent(
					BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
			intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS,
					mMacAddress);
			intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, realState);
			TrackLog.v(LOG_TAG, mMacAddress + " device state change:" +  realState);
			mParentContext.sendBroadcast(intent);
		}

		ConnectStatusChg statusChg = new ConnectStatusChg(mMacAddress, change,
				oldState, realState);
		// Pairing tracks report to MSG_BIND_TRACK_CONN_CHG and user tracks to
		// MSG_USER_TRACK_CONN_CHG; the payload is the same.
		if (ETrackType.EPairingTrack == mUserTrackType) {
			// bind done
			Message m = mParentContext.mHandler
					.obtainMessage(BluetoothLeService.MSG_BIND_TRACK_CONN_CHG);
			m.obj = statusChg;
			mParentContext.mHandler.sendMessage(m);
		} else {
			// track state changed
			Message m = mParentContext.mHandler
					.obtainMessage(BluetoothLeService.MSG_USER_TRACK_CONN_CHG);
			m.obj = statusChg;
			mParentContext.mHandler.sendMessage(m);
		}
	}
	
	public boolean isPairingTrak() {
		return ETrackType.EPairingTrack == mUserTrackType;
	}
	
	/**
	 * called after create
	 * 
	 * @param bt
	 */
	public boolean initBluetooth4Conn(BluetoothAdapter bt) {
		// If a GATT object already exists, it is closed and a stopped connection is reported, and
		// false is returned without storing the adapter. Only with no GATT is the adapter kept for
		// later connects.
		if (mBluetoothGatt != null) {
			TrackLog.i(LOG_TAG, mMacAddress + ":initBlueInfo detect old connection is exist, now close it.");
			connectStateChanged(closeConnection(), EConnChgReason.ETrackConnStoped);
			return false;
		}
		
		mBluetoothAdapter = bt;
		return true;
	}
	
	/**
	 * after executed this function, the user track's config will agian
	 */
	public void startChgToUserTrack() {
		// Resets the per-connection flags so a freshly paired tag is treated like a user track
		// from now on; the connection state itself is left as is.
		mUserTrackType = ETrackType.EUserTrack;
		mReconnectTime = 0;
		mInTakePictureMode = false;
		mDelayAlertBySafeZone = false;
		mLastRcvRSSITick = 0;
		TrackLog.i(LOG_TAG, mMacAddress + ":Pairing track change to normal, now start config iTrack parameters.");
	}
	
	/**
	 * Returns false with no adapter or address, with Bluetooth off, or when already connecting. A
	 * connected tag is torn down and reported with ETrackConnError instead of being reused.
	 * Otherwise it opens a direct GATT connection, reports Connecting and arms the timeout.
	 */
	public boolean startConnect(long timeoutDelay) {
		if (null == mBluetoothAdapter || null == mMacAddress) {
			TrackLog.e(LOG_TAG, mMacAddress + "startConnect detected "
							+ "mBluetoothAdapter == null || mMacAddress == null");
			return false;
		}

		if (mBluetoothAdapter.isEnabled() == false) {
			TrackLog.e(LOG_TAG, mMacAddress + "startConnect detected mBluetoothAdapter is disabled");
			connectStateChanged(closeConnection(), EConnChgReason.ETrackConnStoped);
			return false;
		}
		
		if (EUser_Track_Connected == mConnectionState) {
			TrackLog.e(LOG_TAG, mMacAddress + 
					"startConnect detected old connection is connected, now close it");
			connectStateChanged(closeConnection(), EConnChgReason.ETrackConnError);
			return false;
		}
		
		if (EUser_Track_Connecting == mConnectionState) {
			TrackLog.e(LOG_TAG, mMacAddress + 
					"startConnect detected old connection is connecting, now return");
			return false;
		}
		
		mReconnectTime = 0;
		// Drops a timeout left by an earlier attempt so only this attempt's timer can fire.
		mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(mMacAddress);
		TrackLog.i(LOG_TAG, mMacAddress + ":start connect to iTrack.");
		// autoConnect is false here: a direct attempt bounded by the MSG_TRACK_CONN_TIMEOUT posted
		// below. A GATT left open by a reconnect attempt is closed first, so its callbacks stop.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = device.connectGatt(mParentContext, false,
				mBluetoothConnCallback);
		mLastStartConnTime = System.currentTimeMillis();
		connectStateChanged(EUser_Track_Connecting, EConnChgReason.ETrackConnStart);
		
		// If this fires before MSG_TRACK_CONN_SUCCESS removes it, conn2DevTimeout counts
		// mConntionTimeoutErr and disconnects with ETrackConnTimeout, unless the state is already
		// Connected.
		mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_CONN_TIMEOUT, timeoutDelay);
		return true;
	}
	
	/**
	 * Fires only when startReconnectGatt armed MSG_TRACK_QUICK_CONN_TIMEOUT; when not connected it
	 * counts a reconnect timeout and disconnects with ETrackQuickConnTimeout.
	 */
	private void quickConnDevTimeout() {
		// maybe already lose connected, just ignore timeout
		if (EUser_Track_Connected == mConnectionState) {
			TrackLog.e(LOG_TAG, mMacAddress + ":conn2DevTimeout.");
		} else {
			TrackLog.e(LOG_TAG, String.format("%s: quickConnDevTimeout to iTrack timeout(currstate:%d).",
					mMacAddress, mConnectionState));
			mReconnTimeoutErr += 1;
			sendDisconnMsg2Handler(EConnChgReason.ETrackQuickConnTimeout, 0);
		}
	}
	
	/**
	 * on connection timeout
	 */
	private void conn2DevTimeout() {
		// maybe already lose connected, just ignore timeout
		if (EUser_Track_Connected == mConnectionState) {
			TrackLog.e(LOG_TAG, mMacAddress + ":conn2DevTimeout.");
		} else {
			TrackLog.e(LOG_TAG, String.format("%s: connect to iTrack timeout(currstate:%d).",
					mMacAddress, mConnectionState));
			mConntionTimeoutErr += 1;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout, 0);
		}
	}
	
	/** 
	 * clear data for reconnect, current no difference during [EUser_Track_Disconnected]
	 * 
	 * @return  current state
	 */
	public int clearForReconnect() {
		// Behaves like closeConnection plus a log line and returns its result.
		TrackLog.v(LOG_TAG, String.format("%s: start clearForReconnect (currstate:%d).", mMacAddress, mConnectionState));
		return closeConnection();
	}
	
	/** 
	 * for close peripheral
	 * 
	 * @return  current state
	 */
	public int closeConnection() {
		// With no adapter or address nothing is touched and the stored state is returned.
		// Otherwise the result is always EUser_Track_Disconnected, which callers pass to
		// connectStateChanged; this method does not store it.
		if ((null == mBluetoothAdapter) || (null == mMacAddress)) {
			return mConnectionState;
		}
		
		// Pending timeouts and connection-flow messages are removed first so a late one cannot
		// restart discovery or report success on a closed link.
		mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
		mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
		
		mPerpHandler.removeMessages(MSG_TRACK_CONN_INIT);
		mPerpHandler.removeMessages(MSG_TRACK_CONN_SRV_DISCOVERED);
		mPerpHandler.removeMessages(MSG_TRACK_CONN_SUCCESS);
		mPerpHandler.removeMessages(MSG_CHECK_CLR_FETAL_ERROR);
		mPerpHandler.removeMessages(MSG_START_READ_BATTERY);
		
		mGattsRssi = INVALID_RSSI_LEVEL;
		mLastConnSuccTime = 0;
		// Setting the field to null makes every callback ignore later events for the closed
		// connection.
		if (mBluetoothGatt != null) {
			TrackLog.w(LOG_TAG, String.format("%s:close gatt connetion about iTrack(currstate:%d).", mMacAddress, mConnectionState));
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}
		
		// RSSI polling stops with the connection, so a later connection has to call
		// startPeriodReadRSSI again.
		stopPeriodReportRSSI();
		
		TrackLog.w(LOG_TAG, String.format("%s:close connect to iTrack complete(currstate:%d).",
				mMacAddress, mConnectionState));
		return EUser_Track_Disconnected;
	}
	
	/** 
	 * for temp disconnect peripheral, gatt connetion is still exist, soft request disconn
	 * 
	 * @return  current state
	 */
	public int disconnForReconnect() {
		// Unlike closeConnection, the GATT object is kept and only disconnect is requested, and
		// neither the RSSI timer nor the battery and fatal-error checks are cancelled. The
		// returned state is not stored.
		int iRet = mConnectionState;
		if ((null == mBluetoothAdapter) || (null == mMacAddress)) {
			return iRet;
		}
		
		mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
		mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
		
		mPerpHandler.removeMessages(MSG_TRACK_CONN_INIT);
		mPerpHandler.removeMessages(MSG_TRACK_CONN_SRV_DISCOVERED);
		mPerpHandler.removeMessages(MSG_TRACK_CONN_SUCCESS);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
		
		mGattsRssi = INVALID_RSSI_LEVEL;
		mLastConnSuccTime = 0;
		// Closed and DeclareLost are user-visible states and are kept, so a soft disconnect does
		// not hide them.
		if ((EUser_Track_Closed == mConnectionState)
				|| (EUser_Track_DeclareLost == mConnectionState)) {
			// not change
			iRet = mConnectionState;
		} else {
			iRet = EUser_Track_Disconnected;
		}
		return iRet;
	}
	
	/**
	 * just sync send to handler
	 * @param change
	 * @param delay
	 */
	public void sendDisconnMsg2Handler(EConnChgReason change, int delay) {
		// Safe to call from callback or timer threads; the reason travels in msg.obj, and a delay
		// of 0 sends at once.
		Message msg = mPerpHandler.obtainMessage(MSG_TRACK_DISCONNECTED);
		msg.obj = change; 
		if (delay == 0) {
			mPerpHandler.sendMessage(msg);
		} else {
			mPerpHandler.sendMessageDelayed(msg, delay);
		}
	}
	
	/**
	 * handle discoed when connection is errored.
	 */
	private void handleTrackDisconnectedInd(EConnChgReason change) {
		// Runs on the handler for every queued disconnect. When two failures queue two messages
		// and the first leaves the state Disconnected, the second returns early at the check
		// below.
		int oldConnState = mConnectionState;
		mGattsRssi = INVALID_RSSI_LEVEL;
		mInSleepMode = true;
		TrackLog.i(LOG_TAG, String.format("%s:handleTrackDisconnectedInd.", mMacAddress));
		
		// RSSI and sleep mode were already reset above, so even an ignored duplicate leaves those
		// values cleared.
		if (mConnectionState == EUser_Track_Disconnected) {
			TrackLog.i(LOG_TAG, String.format("%s:handleTrackDisconnectedInd already cycle_disconnected.", mMacAddress));
			return;
		}
		
		// Pairing tracks are only closed and reported; no location, lost time or alert is recorded
		// for them.
		if (ETrackType.EPairingTrack == mUserTrackType) {
			// bind flow doesn't handle reconnect, close connection
			clearForReconnect();
			connectStateChanged(EUser_Track_Disconnected, change);
			return;
		}
		
		clearForReconnect();
		// Only a drop from Connected counts as a loss. A failed connect or reconnect attempt is
		// just closed and reported.
		if (oldConnState == EUser_Track_Connected) {
			long time = Utils.convertTimeStrToLongTime(Utils.convertTimeStampToLiteral(System.currentTimeMillis()));
			// Records the loss time, resets the lost location and asks the service to fetch a new
			// location for this address.
			mPrefsManager.saveLastLostLocation(mMacAddress, 0, 0, null);
			mPrefsManager.saveLastLostTime(mMacAddress, time);
			
			mParentContext.startDisconnLocation(mMacAddress);
			
			// if track disconnect alert, must disaply user
			checkNeedDisconnAlert();
		}

		connectStateChanged(EUser_Track_Disconnected, change);
	}
	
	/**
	 * alert user about a disconnect unless in sleep time, alert is off or in safe zone
	 */
	private void checkNeedDisconnAlert() {
		// Checks run in order: sleep time, the per-tag alert switch, then safe zone; only the
		// safe-zone case remembers the alert for later.
		if (false != mPrefsManager.isCurrentInSleepTime()) {
			TrackLog.i(LOG_TAG, mMacAddress + "In sleep duration, don't alert user.");
			return;
		}

		if (false == mPrefsManager.isPhoneAlert(mMacAddress)) {
			TrackLog.i(LOG_TAG, mMacAddress + "disconnect alert switch is off, not alert.");
			return;
		}

		if (mPrefsManager.isCurrentInSafeArea(mWifiManager)) {
			TrackLog.i(LOG_TAG, mMacAddress + "In safe zone, ignore alert.");
			mDelayAlertBySafeZone = true;
			return;
		}
		
		
		// In the background the service's alert timer raises the alert. In the foreground a local
		// message plays it after DISCONN_DELAY_TIME_MS (4000 ms) unless cancelDisconnDelayAlert
		// removes it first on reconnect.
		boolean isBackground = AppBackgroundRecord.shareInstance(this.mParentContext).isAppInBackGround();
		if (false != isBackground) {
			// in background the service's alert timer handles it
			sendDelayDisconnAlertMessage();
		} else {
			mPerpHandler.sendEmptyMessageDelayed(MSG_DISCONN_DELAY_ALERT_FORGROUND, DISCONN_DELAY_TIME_MS);
		}
	}
	
	/** 
	 * check if it is need to notify user about disconn alert 
	 */
	void checkNeedLeaveSafeZoneDelayAlert() {
		// Acts only while not connected, outside sleep time, with the alert switch on, outside the
		// safe zone, and after checkNeedDisconnAlert set the safe-zone flag.
		if (EUser_Track_Connected == mConnectionState) {
			return;
		}
		
		if (false != mPrefsManager.isCurrentInSleepTime()) {
			TrackLog.i(LOG_TAG, mMacAddress + "In sleep duration, don't alert user.");
			return;
		}

		if (false == mPrefsManager.isPhoneAlert(mMacAddress)) {
			return;
		}

		if (mPrefsManager.isCurrentInSafeArea(mWifiManager)) {
			return;
		}
		
		// The flag is cleared once the alert is raised, and on reconnect and by
		// cancelDisconnDelayAlert, so one disconnect alerts once.
		if (mDelayAlertBySafeZone) {
			// Clearing the flag before alerting keeps a second call from repeating the alert.
			mDelayAlertBySafeZone = false;
			TrackLog.i(LOG_TAG, mMacAddress + "detected iTrack had disconn in safe zone and now leave safezone, so start alert.");
			alertToUser(mPrefsManager.getAlertTime());
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED); 
		}
	}
	
	/**
	 * Drops queued duplicate dialog requests, starts the alert sound, then shows a dialog on the
	 * top context whose OK button stops the sound. With no top context only the sound plays.
	 */
	void showTrackCallingDlg() {
		mPerpHandler.removeMessages(MSG_SHOW_ALERT_DLG);

		alertToUser(12);
		Context context = AppBackgroundRecord.shareInstance(mParentContext).getTopContext();
		if (context == null) {
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AppDialogStyle); 
		alert.setTitle(mTrackName);
		alert.setMessage("'" + mTrackName + "' " + context.getString(R.string.TrackhasCalling));
		alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int whichButton) {  
            	stopAlertToUser();
            }  
		});
		
		alert.show();
	}
	
    /**
     * Two key notifications closer than this many ms count as one long press.
     */
    private static final int DOUBLE_PRESS_KEY_INTERVAL = 1000;
    private long mLastRcvPressTick = 0;
	/**
	 * The pressed value is not used; only the timing between calls decides. Example: a press at
	 * t=0 is a click and stops any playing alert; a press at t=600 is under 1000 ms and raises the
	 * alert (dialog in the foreground, sound plus push in the background). Because the timestamp
	 * updates on both paths, a press at t=1300 is again a long press.
	 */
	void handleUserKeyPress(Integer value) {
		long currTimeTick = System.currentTimeMillis();
		if (currTimeTick - mLastRcvPressTick < DOUBLE_PRESS_KEY_INTERVAL) {
			mLastRcvPressTick = currTimeTick;
			if (false != mInTakePictureMode) {
				TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press in take picture mode, now discard it...");
				return;
			}
			
			TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, now play alert to user");
			boolean isBackground = AppBackgroundRecord.shareInstance(this.mParentContext).isAppInBackGround();
			if (false == isBackground) {
				mPerpHandler.sendEmptyMessage(MSG_SHOW_ALERT_DLG);
			} else {
				alertToUser(12);
				mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS); 
			}
			return;
		}

		// A click stops any alert sound that is playing and broadcasts ACTION_DEVICE_CLICKED.
		mLastRcvPressTick = currTimeTick;
		if (null != mParentContext.mAssetManager) {
			// click is equal single press, so we need to stop alert
			AlertPlayer player = AlertPlayer.singleInstance(mParentContext);
			if (player.isPlaying()) {
				player.stopPlay();
			}
		}

        TrackLog.v(LOG_TAG, "onTrackKeyClick...");

        broadcastUpdate(
        		BluetoothLeService.ACTION_DEVICE_CLICKED);
	}
    
    /**
     * Sends the action with this tag's address as the only extra.
     */
    private void broadcastUpdate(String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mMacAddress);
        mParentContext.sendBroadcast(intent);
    }
    
	/**
	 * Sound plays only when the service holds an asset manager; the time argument is passed
	 * through to AlertPlayer.
	 */
	private void alertToUser(int time) {
		TrackLog.d(LOG_TAG, mMacAddress + ": start alert to user"); 
		if (null != mParentContext.mAssetManager) {
			AlertPlayer.singleInstance(mParentContext).playAlertSound(time, mPrefsManager.getAlertToneFileName());
		}
	}
	
	private void stopAlertToUser() {
		TrackLog.d(LOG_TAG, mMacAddress + ": start alert to user"); 
		if (null != mParentContext.mAssetManager) {
			AlertPlayer.singleInstance(mParentContext).stopPlay();
		}
	}
	
	/**
	 * Same as alertToUser but also pushes a key-press notification, and only inside the
	 * asset-manager check.
	 */
	private void alertKeyPress(int time) {
		TrackLog.d(LOG_TAG, mMacAddress + ": start alert to user"); 
		if (null != mParentContext.mAssetManager) {
			AlertPlayer.singleInstance(mParentContext).playAlertSound(time, mPrefsManager.getAlertToneFileName());
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS); 
		}
	}

	/**
	 * Hands the background alert to the service; cancelDisconnDelayAlert undoes it through
	 * removeBackgroundDisconnAlertTrack.
	 */
	private void sendDelayDisconnAlertMessage() {
		TrackLog.d(LOG_TAG, mMacAddress + ":detected disconnect, now send delay alert message");
		mParentContext.addBackgroundDisconnAlertTimer(mMacAddress);
	}
	
	/**
	 * start discover services after connect to phone sucess!!!
	 */
	private void startDiscoverSrv() {
		// Returns silently when the connection was closed between the connect callback and this
		// delayed message.
		if (null == mBluetoothGatt) {
			return;
		}
		
		// The finder implementation is chosen here by the advertised device name (Finder2,
		// case-insensitive, versus anything else), before onServicesDiscovered first uses
		// mDeviceFinder.
		String deviceName = mBluetoothGatt.getDevice().getName();
		if (deviceName != null && 0 == deviceName.compareToIgnoreCase("Finder2")) {
			mDeviceFinder = new Finder2Tracker();
		} else {
			mDeviceFinder = new FinderTracker();
		}
		
    	// If discovery cannot even start, the connect timeout is cancelled and the disconnect is
    	// reported at once with ETrackConnError.
    	if (mBluetoothGatt.discoverServices()) {
    		TrackLog.v(LOG_TAG, mMacAddress + ":request discover services ok");
    	} else {
    		TrackLog.e(LOG_TAG, mMacAddress + ":failed to discover services.");
    		// failed
    		mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
    		sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
    	}
	}
	
    /**
     * For tags with the disconnect-alert feature, a forced configuration write is sent and no
     * success message is posted here; onCharacteristicWrite posts it when a matching write
     * completes.
     */
    private void startDiscoverChara() {
    	mDeviceSupportDisconnAlert = mDeviceFinder.isSupportDisconnAlert(mBluetoothGatt);
		if (mDeviceSupportDisconnAlert ) {
			checkCfgDisconnAlert(true);
		} else {
			// Tags without the feature report a full battery and finish immediately: pairing
			// tracks through MSG_BIND_TAG_READED, user tracks through MSG_TRACK_CONN_SUCCESS.
			mGattsBatteryLevel = 100;
			if (ETrackType.EPairingTrack == mUserTrackType) {
				Message m = mPerpHandler.obtainMessage(MSG_BIND_TAG_READED);
				m.obj = true;
				mPerpHandler.sendMessage(m);
			} else {
				mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SUCCESS);
			}
		}
    }

    /**
     * Used only by pairing tracks. It cancels the connect timeout; success continues through
     * startWritePassword to MSG_TRACK_CONN_SUCCESS, and failure disconnects with
     * ETrackPairFailWithTag0.
     */
    private void handleBindTagReaded(final Boolean success) {
		if (ETrackType.EPairingTrack != mUserTrackType) {
			return;
		}
		
		mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
		if (success) {
			startWritePassword();
			return;
		} else {
			sendDisconnMsg2Handler(EConnChgReason.ETrackPairFailWithTag0, 0);
		}
    }
    
    /**
     * Clears all three pending disconnect-alert paths: the safe-zone flag, the foreground delayed
     * message, and the service's background timer.
     */
    public void cancelDisconnDelayAlert() {
		mDelayAlertBySafeZone = false;
		mPerpHandler.removeMessages(MSG_DISCONN_DELAY_ALERT_FORGROUND);
		boolean rst = mParentContext.removeBackgroundDisconnAlertTrack(mMacAddress);
		if (rst) {
			TrackLog.e(LOG_TAG, String.format("%s reconnect again, cancel disconn alert success", mMacAddress));
		}
    }
    
    /**
	 * get current connected time, 
	 * 
	 * @return the time that already connected or reconnected, if not connected return 0
	 */
	public long getConnectedTime() {
		// Example: connected at t=100000 and still connected at t=130000 gives 30000; any value is
		// 0 once closeConnection has reset the start time.
		if (0 == mLastConnSuccTime) {
			return 0;
		}
		
		if (!this.isConnected()) {
			return 0;
		}

		return System.currentTimeMillis() - mLastConnSuccTime;
	}

	/**
	 * Stamps the connection time first, because the fatal-error clearing check scheduled below
	 * measures from it.
	 */
	private void handleTrackConnectedInd() {
		mLastConnSuccTime = System.currentTimeMillis();
		
		// The check is scheduled 11000 ms out, just past MIN_CONN_NORMAL_TIME_MS, so a connection
		// that survives that long clears the block.
		if (isTrackFetalErr()) {
			mPerpHandler.sendEmptyMessageDelayed(MSG_CHECK_CLR_FETAL_ERROR, MIN_CONN_NORMAL_TIME_MS + 1000);
		}
		
		// Lets the first readBattery call after connecting pass the two-hour throttle.
		mLastReadBatteryTick = 0; //clear read battery interval
		// A pairing track reports success with ETrackPairSuccWithTag1; user tracks reset
		// per-connection flags, cancel pending disconnect alerts, and clear the closed and
		// found-by-others records first.
		if (ETrackType.EPairingTrack == mUserTrackType) {
			connectStateChanged(EUser_Track_Connected, EConnChgReason.ETrackPairSuccWithTag1);
		} else {
			mReconnectTime = 0;
			mInTakePictureMode = false;
			mDelayAlertBySafeZone = false;
			mLastRcvRSSITick = 0;
			cancelDisconnDelayAlert();
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_CONNECTED);
			if (mPrefsManager.isClosedTrack(mMacAddress)) {
				mPrefsManager.saveClosedTrack(mMacAddress, false);
			}

			if (mPrefsManager.getLastTimeFoundByOthers(mMacAddress) != -1) {
				// clear info
				mPrefsManager.saveLastLocFoundByOthers(mMacAddress, -1, 0.0f, 0.0f);
			}

			// The revoke runs later on the handler, after Connected has been stored below, so
			// handleRevokeDeclareLostCmp only clears the preference and broadcasts; it leaves the
			// state alone because it is no longer DeclareLost.
			if (mPrefsManager.isDeclaredLost(mMacAddress)) {
				// connect again, begin reclaim
				startRevokeDeclareLost();
			}

			connectStateChanged(EUser_Track_Connected,
					EConnChgReason.ETrackConnSuccess);
		}

		// Key-press notifications are set up after Connected has been reported; a missing
		// characteristic or failed write then disconnects again with ETrackConnError.
		TrackLog.i(LOG_TAG, mMacAddress + ":Track connection complete, now start config iTrack parameters.");
		
		// enable click event oncharacteristic changed
		int rst = mDeviceFinder.configKeyPressNotification(mBluetoothGatt);
		// A missing characteristic and a write failure both drop the connection.
		if (FinderBase.ERR_SRV_CHAR_NOT_EXIST == rst) {
			mSrvCharNotExistError += 1;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
		} else if (FinderBase.ERR_WRITE_CHAR == rst) {
			TrackLog.e(LOG_TAG, mMacAddress + ": write key notfication message to iTrack failed");
			mWriteCharaIDError += 1;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
		}
	}
	
	/**
	 * Posts the same success message that user tracks get, closing the pairing flow.
	 */
	private void startWritePassword() {			
		// track connection is complete
		mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SUCCESS);
	}

	/**
	 * Ticks every 5000 ms after a 500 ms first delay.
	 */
	public static final int REPEAT_READ_RSSI_INTERVAL = 5000;
	/**
	 * Does nothing when polling already runs. The TimerTask runs on the timer's own thread, so it
	 * only posts MSG_START_READ_RSSI and skips ticks while not connected.
	 */
	public void startPeriodReadRSSI() {
		if (null != mPeriodReadRSSITimer) {
			return;
		}
		
		mPeriodReadRSSITimer = new Timer();
		mPeriodReadRSSITimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isConnected())
					mPerpHandler.sendEmptyMessage(MSG_START_READ_RSSI);
			}
		}, 500, REPEAT_READ_RSSI_INTERVAL);
	}
	
	/**
	 * Returns true only when a running timer was actually stopped.
	 */
	public boolean stopPeriodReportRSSI() {
		if (null != mPeriodReadRSSITimer) {
			TrackLog.d(LOG_TAG, mMacAddress + ":stopPeriodReportRSSI stop read rssi repeated.");
			mPeriodReadRSSITimer.cancel();
			mPeriodReadRSSITimer = null;
			return true;
		}
		
		return false;
	}

	/**
	 * The report is stored both as found-by-others and as the lost location and time, and the
	 * service starts geocoding it. A declared-lost tag is rebroadcast with its unchanged state so
	 * listeners refresh.
	 */
	public void notifyFoundByOther(Location loc, long time) {
		mPrefsManager.saveLastLocFoundByOthers(mMacAddress, time,
				loc.getLongitude(), loc.getLatitude());
		mPrefsManager.saveLastLostLocation(mMacAddress, loc.getLongitude(),
				loc.getLatitude(), null);
		mPrefsManager.saveLastLostTime(mMacAddress, time);
		mParentContext.startGeocodeLocationAddress(mMacAddress);
		if (mConnectionState == EUser_Track_DeclareLost) {
			changeState2Notify(EUser_Track_DeclareLost,
					EConnChgReason.ETrackUserManual, true);
		}
	}
 	/**
 	 * Example with replies stopping at t=0 and requests at 5000, 10000, 15000 and 20000: at 15000
 	 * the previous request (10000) is only 10000 ms past the last reply, but at 20000 it is 15000
 	 * ms past, over 12000, so the link is dropped. Each request gap of about 5000 ms falls inside
 	 * the 3000 to 7000 window; a gap outside it skips the test.
 	 */
 	private void startReadRssi() {
		if (!this.isConnected()) {
			return;
		}
		
		mBluetoothGatt.readRemoteRssi();
		// no rssi answer for a long time means the connection is dead
		long currTime = System.currentTimeMillis();
		long deltaTime = currTime - mLastStartReadRSSI;
		if ((deltaTime > ERR_MIN_READ_RSSI_INTERVAL)
				&& (deltaTime < ERR_MAX_READ_RSSI_INTERVAL)) {
			if (mLastStartReadRSSI - mLastRcvRSSITick > ERR_READ_RSSI_TIMEOUT) {
				TrackLog.e(LOG_TAG, mMacAddress
						+ ":startReadRssiRepeat detected iTrack connection dead, now close it.");
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				// Adds 4, which alone exceeds MAX_TRACK_FETAL_ERR_NUM (3), so the next
				// periodCheckTrackFetalError call within the period marks the track fatal.
				mReadRssiTimeoutErr += 4;
			}
		}
		mLastStartReadRSSI = currTime;
	}
 	
 	/**
 	 * in connecting time: [EUser_Track_Connecting]->[EUser_Track_ReConnecting]
 	 * 
 	 * @return current connecting time, return -1: notify connecting
 	 */
 	public long getConnectingTime() {
 		// Returns -1 in every state other than Connecting or ReConnecting; otherwise it returns
 		// the ms since the last connect or reconnect start.
 		if (EUser_Track_Connecting != mConnectionState && EUser_Track_ReConnecting != mConnectionState) {
 			return -1;
 		}

 		return System.currentTimeMillis() - mLastStartConnTime;
 	}
 	

 	/**
 	 * Zeroes all nine error counters and starts a new statistic period at the given time.
 	 */
 	private void initForNextStat(long currstat) {
 		mReadCharaIDError = 0;
 		mSrvCharNotExistError = 0;
 		mWriteCharaIDError = 0;
 		mConnReadWriteGattErr = 0;
 		mReadRssiTimeoutErr = 0;
 		
 		mConntimeoutErr133 = 0;
 		mConn2DisconnErr = 0;
 		mReconnTimeoutErr = 0;
 		mConntionTimeoutErr = 0;
 		mLastErrCheckStatTime = currstat;
 	}

    private void printStatErrData() {
    	TrackLog.e(LOG_TAG, String.format(":%s fatel error: charidErr:%d readErr:%d writeErr:%d gattErr:%d, rssiFail:%d",
    			mMacAddress, mSrvCharNotExistError, mReadCharaIDError, mWriteCharaIDError, mConnReadWriteGattErr,
    			mReadRssiTimeoutErr));
    	TrackLog.e(LOG_TAG, String.format(":%s other error: timeout133:%d, conn2Dis:%d reconnTimeout:%d connTimeout:%d",
    			mMacAddress, mConntimeoutErr133, mConn2DisconnErr, mReconnTimeoutErr, mConntionTimeoutErr));
    }
 	
 	// for block mechanism
    private long mFetalErrStartTime = 0;
    /**
     * mFetalErrStartTime is 0 when no fatal error is active, otherwise the time it began.
     * mWriteRingErrNum counts consecutive failed ring or alert-config writes; a success resets it
     * and the third failure in a row disconnects.
     */
    private int mWriteRingErrNum = 0;
    
    /**
     * mark the track as having a fatal error and notify the service
     */
    public void setTrackFetalErr() {
    	// Only the first call records the start time and notifies the service; later calls keep
    	// the original start.
    	if (0 == mFetalErrStartTime) {
    		mFetalErrStartTime = System.currentTimeMillis();
    		mParentContext.notifyNewTrackFetalErr(mMacAddress);
    	}
    }

    /**
     * Clears the error record and counters; with bsync false the service is not told about the
     * clear.
     */
    public void clearTrackFetalError(boolean bsync) {
    	if (0 != mFetalErrStartTime) {
    		long now = System.currentTimeMillis();
    		
    		// clear error record data
    		initForNextStat(now);
    		TrackLog.e(LOG_TAG, mMacAddress + ": setTrackUnBlocked, blocked time:" + (now -mFetalErrStartTime));
    		mFetalErrStartTime = 0;
    		if (bsync) {
    			mParentContext.notifyNewTrackUnFetalErr(mMacAddress);
    		}
    	}
	}
    
    public boolean isTrackFetalErr() {
		return (0 != mFetalErrStartTime);
	}
    
    /**
     * Returns 0 when no fatal error is active.
     */
    public long getTrackErrLastTime() {
    	long ret = 0;
    	if (0 == mFetalErrStartTime) {
    		ret = 0;
    	} else {
    		ret = System.currentTimeMillis() - mFetalErrStartTime;
    	}
    	
    	return ret;
    }
    
    /**
     * The block is measured from mLastErrCheckStatTime, which periodCheckTrackFetalError sets to
     * now when it raises the error. Example: raised at t, a check at t+60000 returns false and one
     * at t+90000 returns true. A later period rollover also moves that time.
     */
    public boolean isTrackCanConnect() {
    	// if still in block time return false
    	boolean bconn = false;
    	if (0 == mFetalErrStartTime) {
    		bconn = true;
    	} else {
    		long now = System.currentTimeMillis();
    		if (now - mLastErrCheckStatTime >= DEF_TRACK_BLOCK_TIME_MS) {
    			bconn = true;
    		}
    	}
    	
    	return bconn;
    }
    
    /**
     * check if conn Succ with 10seconds, clear fatal error
     * @param now
     */
    public void checkNeedClearFetalErr(long now) {
    	// Requires an unbroken connection longer than 10000 ms. Example: connected at 100000 and
    	// checked at 111000, 11000 > 10000, so the error is cleared and the service is told.
    	if (isTrackFetalErr()) {
	    	if (0 ==  mLastConnSuccTime) {
	    		return;
	    	}
	    	
	    	if ((now - mLastConnSuccTime) > MIN_CONN_NORMAL_TIME_MS) {
	    		if (isConnected()) {
	    			clearTrackFetalError(true);
	    		}
	    	}
    	}
    }

    /**
     * check has error happend in current stat period
     * @param now
     * @param bFullClr
     * @return
     */
    public boolean periodCheckTrackFetalError(long now, boolean bFullClr) {
    	// Clearing is tried before counting, so a track that has recovered is unblocked before new
    	// errors are judged.
    	checkNeedClearFetalErr(now);
    	
    	// After more than 1200000 ms (20 minutes) the counters restart, so only errors within the
    	// current period count.
    	if (now - mLastErrCheckStatTime > BLUE_ERR_STAT_PERIOD_MS) {
    		// period is over, start a new one
    		initForNextStat(now);
    	}

    	boolean bTrackFetalErr = false;
    	// Example: two failed writes plus two GATT errors give 4 > 3, which is fatal; three
    	// status-133 failures plus two connect timeouts give 5 >= 5, which is fatal as well.
    	if (mSrvCharNotExistError +
    			mReadCharaIDError +
    			mWriteCharaIDError +
    			mConnReadWriteGattErr +
    			mReadRssiTimeoutErr > MAX_TRACK_FETAL_ERR_NUM) {
    		bTrackFetalErr = true;
    	}
    	
    	if (mConntimeoutErr133 +
    			mConntionTimeoutErr >= MAX_TRACK_ERR_NUM) {
    		bTrackFetalErr = true;
    	}
    	
    	// Counters are reset after raising, so the same errors do not raise the error again in the
    	// next check.
    	if (bTrackFetalErr) {
    		printStatErrData();
    		setTrackFetalErr();
    		initForNextStat(now);
    	}

    	// A full clear also stops RSSI polling, and the log notes when a timer was still running.
    	if (bFullClr) {
    		// as power save mode, don't need read rssi
    		if (stopPeriodReportRSSI()) {
    			TrackLog.e(LOG_TAG, mMacAddress + ": found rssi timer is not close in PowerSaveMode, now close it.");
    		}
    	}
    	
    	return bTrackFetalErr;
    }
    
    /**
     * Only the Connecting state counts; a tag that is ReConnecting always gives false here.
     */
    public boolean isConnectingTimeout(int nMaxConnDelayTime) {
    	if (EUser_Track_Connecting != mConnectionState) {
    		return false;
    	}
    	
    	if ((int) (System.currentTimeMillis() - mLastStartConnTime) >  nMaxConnDelayTime) {
    		return true;
    	}
    	
    	return false;
    }
    
 	/**
 	 * Re-evaluates the tag's disconnect-alert setting; bforce writes it even when it matches the
 	 * last known value.
 	 */
 	void startUpdateSleepModeInd(boolean bforce) {
		checkCfgDisconnAlert(bforce);
	}

	/**
	 * Reached after a successful descriptor write; the battery is read only when its level is
	 * still unknown.
	 */
	public void startSetAndroidModeInd() {
		// if no battery, try to read it
		if (INVALID_BATTERY_LEVEL == mGattsBatteryLevel) {
			mPerpHandler.sendEmptyMessage(MSG_START_READ_BATTERY);
		}
	}
    
    /**
     * Closes the GATT when the object is collected, without broadcasting a state change.
     */
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	
    	TrackLog.w(LOG_TAG, mMacAddress + ": track is finalized");
    	closeConnection();
    }

	/**
	 * Runs every case on the looper this object was built on, serialising connection flow, alerts
	 * and user commands.
	 */
	class PerperalMsgHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_TRACK_CONN_TIMEOUT:
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_TIMEOUT.");
				conn2DevTimeout();
				break;
			case MSG_TRACK_QUICK_CONN_TIMEOUT:
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_QUICK_CONN_TIMEOUT.");
				quickConnDevTimeout();
				break;
			case MSG_TRACK_CONN_INIT:
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_INIT.");
				startDiscoverSrv();
				break;
			case MSG_TRACK_CONN_SRV_DISCOVERED:
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_SRV_DISCOVERED.");
				startDiscoverChara();
				break;
			case MSG_TRACK_DISCONNECTED: {
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_DISCONNECTED.");
				EConnChgReason change = (EConnChgReason) msg.obj;
				// A message without a reason is ignored rather than reported.
				if (change == null) {
					return;
				}
				
				handleTrackDisconnectedInd(change);
				break;
			}
			case MSG_TRACK_CONN_SUCCESS:
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_SUCCESS.");
				// Both timeouts are cancelled before success is handled, so a late timeout cannot
				// tear down the new connection.
				mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
				mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
				handleTrackConnectedInd();
				break;
			case MSG_BIND_TAG_READED: {
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_BIND_TAG_READED.");
				Boolean success = (Boolean)msg.obj;
				handleBindTagReaded(success);
				break;
			}
			case MSG_KEY_PRESSED: {
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_KEY_PRESSED.");
				// Only user tracks react to key presses; pairing tracks ignore them.
				if (ETrackType.EUserTrack == mUserTrackType) {
					Integer value = (Integer) msg.obj;
					handleUserKeyPress(value);
				}
				break;
			}
			case MSG_DISCONN_DELAY_ALERT_FORGROUND: {
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_DISCONN_DELAY_ALERT_FORGROUND");
				final int alertTime = mPrefsManager.getAlertTime();
				alertToUser(alertTime);
				break;
			}
			case MSG_SHOW_ALERT_DLG: {
				showTrackCallingDlg();
				break;
			}

			case MSG_USER_CLOSE_TRACK_QUICKLY: {
				TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_USER_CLOSE_TRACK_TIMEOUT, now manual close the track.");
				// Posted 2000 ms after startTurnOffTrackR; the Closed state was already reported,
				// so this only closes the GATT.
				mPerpHandler.removeMessages(MSG_USER_CLOSE_TRACK_QUICKLY);
				closeConnection();
				break;
			}
			case MSG_START_READ_BATTERY: {
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_START_READ_BATTERY");
				// A battery read scheduled by readBattery is skipped when the link dropped in the
				// meantime.
				if (isConnected()) {
					mDeviceFinder.readBatteryLevel(mBluetoothGatt);
				}
				break;
			}
			case MSG_START_READ_VERSION: {
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_START_READ_VERSION");
				startReadHardwareVer();
				break;
			}
			case MSG_START_SET_ANDROID_MODE: {
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_START_SET_ANDROID_MODE");
				startSetAndroidModeInd();
				break;
			}
			case MSG_START_QUICK_RECONN: {
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_START_QUICK_RECONN");
				// The Integer is the quick-reconnect timeout set by startReconnectGattDelay; 0
				// arms no timeout.
				Integer connwait = (Integer) msg.obj;
				if (connwait != null) {
					startReconnectGatt(connwait);
				}
				break;
			}
			case MSG_START_QUICK_RECONN_EX: {
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_START_QUICK_RECONN_EX");
				startReconnectGattEx();
				break;
			}
			case MSG_START_READ_RSSI: {
				startReadRssi();
				break;
			}
			case MSG_CHECK_CLR_FETAL_ERROR:
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_CHECK_CLR_FETAL_ERROR");
				checkNeedClearFetalErr(System.currentTimeMillis());
				break;
			case MSG_DECLARE_LOST_CMP: {
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_DECLARE_LOST_CMP");
				Boolean b = (Boolean) msg.obj;
				if (b != null) {
					handleDeclareLostCmp(b);
				}
				break;
			}
			case MSG_DECLARE_REVOKE_LOST_CMP: {
				TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg MSG_DECLARE_REVOKE_LOST_CMP");
				Boolean b = (Boolean) msg.obj;
				if (b != null) {
					handleRevokeDeclareLostCmp(b);
				}
				break;
			}
			// Unknown codes are only logged along with the current state.
			default: {
				TrackLog.e(LOG_TAG, String.format(
						"%s:Handle for an unknown message(id:%d) in handle loop(state:%d).",
						mMacAddress, msg.what, mConnectionState));
				break;
			}
			}
		}
	}
	
	/**
	 * Runs on a thread other than mPerpHandler's; each callback drops events once mBluetoothGatt
	 * is null and otherwise mostly hands work to the handler.
	 */
	private class BluetoothConnGattCallback extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// A null mBluetoothGatt means the app has already closed the connection, so the event
			// is ignored.
			String address = gatt.getDevice().getAddress();
			
			// connection already closed by app, ignore further state changes
			if (mBluetoothGatt == null) {
				TrackLog.e(LOG_TAG,  mMacAddress + ":receive an message that connection is closed");
				return;
			}
			
			// A callback from a different gatt object replaces the stored one instead of being
			// rejected.
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, mMacAddress + ":onConnectionStateChange gatt is not equal");
			}

			TrackLog.v(LOG_TAG, String.format("%s:onConnectionStateChange status:%d, newstatus:%d", address, status, newState));
			// Any non-success status counts as a drop whatever newState says. Status 133 is
			// counted apart because it feeds the connection-timeout rule in
			// periodCheckTrackFetalError.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					TrackLog.e(LOG_TAG, "BluetoothConnGattCallback GATT_INSUFFICIENT_AUTHENTICATION " + mMacAddress);
				}
				
				if (status == 133) {
					// status 133: connection timeout
					TrackLog.e(LOG_TAG, "BluetoothConnGattCallback connection timeout "  + mMacAddress);
					mConntimeoutErr133 += 1;
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout, 0);
				} else {
					TrackLog.e(LOG_TAG, mMacAddress + "BluetoothConnGattCallback iTrack disconn for other error " + status);
					
					mConn2DisconnErr += 1;
					sendDisconnMsg2Handler(EConnChgReason.ETrackDisconnected, 0);
				}
				
				return;
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Discovery is posted with a 100 ms delay so it runs on the handler rather than
				// inside this callback.
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, String.format(
						"%s:onConnectionStateChange connect success, now read for discover services", mMacAddress));
 				
				// short delay before discovering services
				mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_CONN_INIT, 100);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				TrackLog.e(LOG_TAG, String.format("%s:onConnectionStateChange disconnect to phone", mMacAddress));
				
				// A clean disconnect is counted with the other connect-then-disconnect errors
				// before it is reported.
				mConn2DisconnErr += 1;
				sendDisconnMsg2Handler(EConnChgReason.ETrackDisconnected, 0);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
			// A failed read counts as a GATT error and drops the connection.
			if (mBluetoothGatt == null) {
				return;
			}
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicRead gatt is not equal");
			}
			if (status != BluetoothGatt.GATT_SUCCESS) {
				TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicRead status failed");
				
				mConnReadWriteGattErr += 1;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			}

			java.util.UUID charUuid = characteristic.getUuid();
			java.util.UUID serUuid = characteristic.getService().getUuid();
			if (serUuid == null || charUuid == null) {
				TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicRead get charUuid null");
				
				mSrvCharNotExistError += 1;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			}
			// Only the standard battery level is used; other characteristics are logged. Example:
			// a raw value of 50 gives 80, and a raw 75 gives 105, which is capped to 100.
			if (serUuid.equals(UUID.BATTERY_SERVICE_UUID)
					&& charUuid
							.equals(UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID)) {
				int batteryValue = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				TrackLog.v(LOG_TAG, mMacAddress + "onCharacteristicRead callback battery is " + batteryValue);

				// reported level is raised by 30 and capped at 100
				mGattsBatteryLevel = batteryValue;
				mGattsBatteryLevel += 30;
				if (mGattsBatteryLevel > 100) {
					mGattsBatteryLevel = 100;
				}
				
				final Intent intent = new Intent(
						BluetoothLeService.ACTION_BATTERY_LEVEL_READ);
				intent.putExtra(
						BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS,
						mMacAddress);
				intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA,
						mGattsBatteryLevel);
				mParentContext.sendBroadcast(intent);
				mLastReadBatteryTick = System.currentTimeMillis();
				
				// A known hardware version of 0 triggers a version read after the first battery
				// read.
				if (0 == mHardVersion) {
					mPerpHandler.sendEmptyMessage(MSG_START_READ_VERSION);
				}
			} else {
				TrackLog.e(LOG_TAG, String.format(
						"%s onCharacteristicRead read an unknown srv(%s) and chara(%s)",
						mMacAddress, serUuid.toString(), charUuid.toString()));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			
			if (mBluetoothGatt == null) {
				//  close connection by app(user press a button to stop conn or service)
				return;
			}
			
			// Write results confirm the commands sent through mDeviceFinder; a failed write counts
			// as a GATT error and drops the connection.
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicWrite gatt is not equal");
			}
			if (status != BluetoothGatt.GATT_SUCCESS) {
				TrackLog.e(LOG_TAG, mMacAddress + ": onCharacteristicWrite failed, status is " + status);
				
				mConnReadWriteGattErr += 1;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			}

			java.util.UUID serUuid = characteristic.getService().getUuid();
			java.util.UUID charUuid = characteristic.getUuid();
			if (serUuid == null || charUuid == null) {
				mSrvCharNotExistError += 1;
				TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicWrite get charUuid null");
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			}

			if (UUID.IMMEDIATE_ALERT_SERVICE_UUID.equals(serUuid)
					&& UUID.CHARACTERISTIC_ALERT_LEVEL_UUID.equals(charUuid)) {
				int value = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				TrackLog.d(LOG_TAG, String.format("%s set alert mode to (%d) success", mMacAddress, value));
				// For the alert level, values 3 or 4 complete the connection flow, 2 marks ringing
				// as started and 0 marks it as stopped, each broadcast to the UI.
				if ((value == 3)
						|| (value == 4)) {
					if (ETrackType.EPairingTrack == mUserTrackType) {
						Message m = mPerpHandler.obtainMessage(MSG_BIND_TAG_READED);
						m.obj = true;
						mPerpHandler.sendMessage(m);
					} else {
						// Success is posted only while not yet connected, so the same write during
						// a live connection does not rerun the connected handling.
						if (mConnectionState != EUser_Track_Connected) {
							mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SUCCESS);
						}
					}
				} else if (value == 2) {
					broadcastUpdate(BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE);
					mRingStart = true;
				} else if (value == 0) {
					broadcastUpdate(BluetoothLeService.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE);
					mRingStart = false;
				}
			} else {
				// For any other characteristic, a value longer than 3 bytes whose byte 2 is 0x06
				// completes the connection flow the same way; values of 3 bytes or fewer are
				// logged.
				byte[] veriB = characteristic.getValue();
				if (veriB.length > 3) {
					if (0x06 == veriB[2]) {
						if (ETrackType.EPairingTrack == mUserTrackType) {
							Message m = mPerpHandler.obtainMessage(MSG_BIND_TAG_READED);
							m.obj = true;
							mPerpHandler.sendMessage(m);
						} else {
							if (mConnectionState != EUser_Track_Connected) {
								mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SUCCESS);
							}
						}
					}
				} else {
					TrackLog.e(LOG_TAG, String.format(
							"%s onCharacteristicWrite write an unknown srv(%s) and chara(%s)",
							mMacAddress, serUuid.toString(), charUuid.toString()));
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Any successful descriptor write leads to MSG_START_SET_ANDROID_MODE; a failed one
			// counts as a GATT error and disconnects.
			if (mBluetoothGatt == null) {
				//  close connection by app(user press a button to stop conn or service)
				return;
			}
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, mMacAddress + ":onDescriptorWrite gatt is not equal");
			}
			if (status != BluetoothGatt.GATT_SUCCESS) {
				TrackLog.e(LOG_TAG, mMacAddress + ": onDescriptorWrite failed, status is " + status);
				
				mConnReadWriteGattErr += 1;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			}
			
	        mPerpHandler.sendEmptyMessage(MSG_START_SET_ANDROID_MODE);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			
			// Notifications carry key presses for one tag type and framed commands for Finder2
			// tags.
			if (mBluetoothGatt == null) {
				//  close connection by app(user press a button to stop conn or service)
				return;
			}
			
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicChanged gatt is not equal");
			}

			java.util.UUID charUuid = characteristic.getUuid();
			// Key presses are handled directly on this callback thread, not through
			// MSG_KEY_PRESSED.
			if (charUuid.equals(UUID.CHARACTERISTIC_KEY_PRESS_UUID)) {
				Integer keyPressed = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				TrackLog.i(LOG_TAG, String.format(
						"%s onCharacteristicChanged receive key pressed value:%d",
						mMacAddress, keyPressed));
				if (ETrackType.EUserTrack == mUserTrackType) {
					handleUserKeyPress(keyPressed);
				}
			} else if (charUuid.equals(UUID.NTF_FINDER2_CHAR_SRV_UUID)) {
				// Finder2 frames need at least two bytes and the fixed header before parsing.
				byte[] veriB = characteristic.getValue();
				if (veriB.length < 2) {
					TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicChanged value size error");
					return;
				}
				
				// notification must start with 'Zk'
				if ((veriB[0] != 0x5a) || (veriB[1] != 0x6b)) {
					TrackLog.e(LOG_TAG, mMacAddress + ":onCharacteristicChanged command and failed");
					return;
				}
				
				 handleFinder2Ntf(veriB);
			}
		}
		
		public void handleFinder2Ntf(byte[] value) {
			// Six bytes are required because byte 5 carries the argument; byte 2 selects the
			// notification type.
			if (value.length < 6) {
				TrackLog.e(LOG_TAG, "error find notification...");
				return;
			}
			
        	// A single click stops the alert sound and broadcasts a click, like a short key press
        	// in handleUserKeyPress.
        	if (value[2] == NTF_DEV_APP_SINGLE_CLICK) {
        		 if (null != mParentContext.mAssetManager) {
 					// click is equal single press, so we need to stop alert
 					AlertPlayer player = AlertPlayer.singleInstance(mParentContext);
 					if (player.isPlaying()) {
 						player.stopPlay();
 					}
 				}

 	            TrackLog.v(LOG_TAG, "onTrackKeyClick...");

 	            broadcastUpdate(BluetoothLeService.ACTION_DEVICE_CLICKED);
        	} else if (value[2] == NTF_DEV_APP_DOUBLE_CLICK) {
        		// A double click follows the long-press branch of handleUserKeyPress: ignored in
        		// take-picture mode, otherwise a dialog in the foreground or sound plus push in
        		// the background.
        		if (false != mInTakePictureMode) {
            		TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press in take picture mode, now discard it...");
            		return;
            	}
        		
        		TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, now play alert to user");
    			boolean bBackground = AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround();
    			if (false == bBackground) {
    				mPerpHandler.sendEmptyMessage(MSG_SHOW_ALERT_DLG);
    			} else {
    				alertToUser(12);
    				mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS); 
    			}
        	} else if (value[2] == NTF_DEV_APP_RING_ACK) {
        		// The ring acknowledgement sets mRingStart, which startRing reads to skip needless
        		// stop commands.
        		if (value[5] == 1) {
        			TrackLog.v(LOG_TAG, mMacAddress + ":receive ring ack.");
        			broadcastUpdate(BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE);
        			mRingStart = true;
        		} else if (value[5] == 0) {
        			TrackLog.v(LOG_TAG, mMacAddress + ":receive stop ring ack.");
        			mRingStart = false;
        			broadcastUpdate(BluetoothLeService.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE);
        		}
        	} else if (value[2] == NTF_DEV_APP_BATT_LVL) {
        		// Stored as the raw byte, without the +30 adjustment used for the standard battery
        		// characteristic.
        		mGattsBatteryLevel = value[5];
        		TrackLog.v(LOG_TAG, mMacAddress + ":get battery level." + mGattsBatteryLevel);
        	} else if (value[2] == CMD_PHONE_DEV_DIS_ALM_CFG_ACK) {
        		// disconnect alert cfg ack
        		mCurrentFamDisconnAlert = value[5] != 0;
        		// Records the alert setting the tag acknowledged; checkCfgDisconnAlert writes only
        		// when its wanted value differs from this one.
        		TrackLog.v(LOG_TAG, mMacAddress + ":disconnect status." + mCurrentFamDisconnAlert);
        	}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			
			if (mBluetoothGatt == null) {
				//  close connection by app(user press a button to stop conn or service)
				return;
			}
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, mMacAddress + ":onServicesDiscovered gatt is not equal");
			}
			
			if (status != BluetoothGatt.GATT_SUCCESS) {
				TrackLog.e(LOG_TAG, mMacAddress + ":onServicesDiscovered called  with error status " + status);
				mConnReadWriteGattErr += 1;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			}
			
			// The finder chosen in startDiscoverSrv decides whether the services fit; an unfit
			// device is disconnected so the user sees the failure.
			if (mDeviceFinder.isDeviceValid(gatt)) {
				TrackLog.i(LOG_TAG, mMacAddress +
						": gatt's service is discovered successfully");
				mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SRV_DISCOVERED);
			} else {
				TrackLog.e(LOG_TAG, mMacAddress + ":device services failed");
				// must trigger disconn to notify user
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// The status argument is not checked; any callback counts as a reply for the RSSI
			// watchdog.
			if (mBluetoothGatt == null) {
				//  close connection by app(user press a button to stop conn or service)
				return;
			}

			TrackLog.v(LOG_TAG, String.format("%s:onReadRemoteRssi value :%d", mMacAddress, rssi));

			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, mMacAddress + ":onReadRemoteRssi gatt is not equal");
			}

			// This timestamp is what startReadRssi compares with its request times.
			mLastRcvRSSITick = System.currentTimeMillis();
			if (INVALID_RSSI_LEVEL != mGattsRssi) {
				// Example: previous -70 and a new sample of -60 give -60*0.6 + -70*0.4 = -64; the
				// int cast truncates toward zero.
				mGattsRssi = (int) (rssi * 0.6 + mGattsRssi * 0.4);
			} else {
				mGattsRssi = rssi;
			}

			final Intent intent = new Intent(
					BluetoothLeService.ACTION_RSSI_READ);
			intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS,
					mMacAddress);
			intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, mGattsRssi);
			mParentContext.sendBroadcast(intent);
		}
	};
	
	protected static double calculateAccuracy(int txPower, double rssi) {
		// This returns -1.0 when rssi is 0. Otherwise ratio = rssi / txPower. Below 1 the result
		// is ratio^10, for example 0.5 gives about 0.00098. At or above 1 a power curve is used,
		// for example txPower = -50 and rssi = -60 give ratio 1.2 and
		// 0.89976 * 1.2^7.7095 + 0.111 ≈ 3.78.
		if (rssi == 0) {
			return -1.0;
		}

		double ratio = rssi * 1.0 / txPower;
		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		} else {
			double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
			return accuracy;
		}
	}

	//  for version
	private void startReadHardwareVer() {
	}

	public boolean startDeclareLost(Activity activity) {
		// Posts a successful completion straight away; the handler then decides whether the state
		// changes.
		return mPerpHandler.sendMessage(mPerpHandler.obtainMessage(MSG_DECLARE_LOST_CMP, Boolean.TRUE));
	}
	
	private void handleDeclareLostCmp(Boolean bsucced) {
		// The value 1 goes out as INTENT_EXTRA_DATA2 to tell a declare from a revoke (2) on the
		// shared action. Only Disconnected, Closed or ReConnecting tags become DeclareLost, yet
		// the broadcast is sent either way.
		Integer iValue = 1;
		if (bsucced) {
			if ((mConnectionState == EUser_Track_Disconnected)
					|| (mConnectionState == EUser_Track_Closed)
					|| (mConnectionState == EUser_Track_ReConnecting)) {
				connectStateChanged(EUser_Track_DeclareLost, EConnChgReason.ETrackUserManual);
				mPrefsManager.saveDeclareLost(mMacAddress, true);
			}
		}
		
		final Intent intent = new Intent(
				BluetoothLeService.ACTION_DEVICE_DECLARE_LOST_CMP);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS,
				mMacAddress);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, bsucced);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA2, iValue);
		mParentContext.sendBroadcast(intent);
	}
	
	/**
	 * Same pattern as startDeclareLost: the completion is posted at once with TRUE.
	 */
	public boolean startRevokeDeclareLost() {
		return mPerpHandler.sendMessage(mPerpHandler.obtainMessage(MSG_DECLARE_REVOKE_LOST_CMP, Boolean.TRUE));
	}

	public boolean startRevokeDeclareLost(Activity activity) {
		return startRevokeDeclareLost();
	}
	
	private void handleRevokeDeclareLostCmp(Boolean bsucced) {
		// The preference is cleared before the state change. ETrackUserManual keeps
		// changeState2Notify from rewriting Disconnected into Closed.
		Integer iValue = 2;
		if (bsucced){
			TrackLog.e(LOG_TAG, mMacAddress + ": revoke declare lost successed.");
			mPrefsManager.saveDeclareLost(mMacAddress, false);
			if (mConnectionState == EUser_Track_DeclareLost) {
				connectStateChanged(EUser_Track_Disconnected, EConnChgReason.ETrackUserManual);
			}
		}
		
		final Intent intent = new Intent(
				BluetoothLeService.ACTION_DEVICE_DECLARE_LOST_CMP);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS,
				mMacAddress);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, bsucced);
		intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA2, iValue);
		mParentContext.sendBroadcast(intent);
	}

	/**
	 * get hardware version.
	 * 
	 * @return hardware version.
	 */
	public int getHardVersion() {
		return mHardVersion;
	}

	/**
	 * get current track rssi.
	 * 
	 * @return rssi level.
	 */
	public int getRSSILevel() {
		return mGattsRssi;
	}

	/**
	 * start disconnect alert notification.
	 */
	public boolean startCfgDisconnAlert(boolean warn) {
		// Returns false when not connected; otherwise it runs an unforced configuration check.
		if (!isConnected()) {
			return false;
		}
		
		return checkCfgDisconnAlert(false);
	}

	public int getBatteryLevel() {
		return mGattsBatteryLevel;
	}

	public String getTrackName() {
		return mTrackName;
	}

	public void setTrackName(String name) {
		if (name != null) {
			mTrackName = name;
			// Every non-null name is appended, so LOG_TAG grows with each call.
			LOG_TAG = LOG_TAG + name;
		} else {
			TrackLog.e(LOG_TAG, mMacAddress + "Track name is null");
		}
	}

	public void setTakePictureMode(boolean takePicture) {
		mInTakePictureMode = takePicture;
	}
	
	/**
	 * Starts true and is set in startDiscoverChara from what the finder reports for the current
	 * device.
	 */
	private boolean mDeviceSupportDisconnAlert = true;
	public boolean isDevSupportDisconnAlert() {
		return mDeviceSupportDisconnAlert;
	}
	
	// returns false when the disconnect alert config could not be written to the track
	public boolean checkCfgDisconnAlert(boolean bforce) {
		// Returns false without writing for tags that lack the feature.
		if (!isDevSupportDisconnAlert()) {
			return false;
		}
		
		// Safe zone or sleep time turns the request off even when the user enabled the alert.
		boolean bDisconnNotify_Envir = true;
		if (mPrefsManager.isCurrentInSafeArea() || mPrefsManager.isCurrentInSleepTime()) {
			// ignore disconn alert in safe zone
			bDisconnNotify_Envir = false;
		}
		
		// Example: alert enabled, outside the safe zone and sleep time, so the request is true; if
		// the last acknowledged value was false, true is written.
		boolean bCurrentRequest = false;
		if ((mPrefsManager.getDeviceDisconnAlertCfg(mMacAddress))
				&& (bDisconnNotify_Envir)) {
			bCurrentRequest = true;
		}

		// The track is written only when the wanted alert setting differs from the last one known,
		// or when forced.
		if ((mCurrentFamDisconnAlert != bCurrentRequest) || (bforce)) {
			int nRst = mDeviceFinder.configDisconnAlert(mBluetoothGatt, bCurrentRequest);
			if (FinderBase.ERR_SRV_CHAR_NOT_EXIST == nRst) {
				// current not support or error
				mSrvCharNotExistError++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return false;
			} else if (FinderBase.ERR_WRITE_CHAR == nRst) {
				TrackLog.e(LOG_TAG, mMacAddress + ": write ring message to iTrack failed");
				mWriteCharaIDError += 1;
				
				// Write failures share mWriteRingErrNum with startRing; the third consecutive
				// failure drops the connection.
				mWriteRingErrNum += 1;
				if (mWriteRingErrNum > 2) {
					// if every connect error, disconnect it
					sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				}
				return false;
			}
			
			// After a write is sent, the requested value is remembered so identical requests are
			// skipped until forced.
			mWriteRingErrNum = 0;
			mCurrentFamDisconnAlert = bCurrentRequest;
		}
		
		return true;
	}

	/**
	 * Returns false when not connected. After the turn-off command is sent, Closed is reported and
	 * the time saved at once, and the GATT closes 2000 ms later.
	 */
	public boolean startTurnOffTrackR() {
		int rst;
		
		TrackLog.i(LOG_TAG, mMacAddress + ":start close track");
		if (!isConnected()) {
			return false;
		}

		if (mConnectionState == EUser_Track_Closed) {
			return true;
		}
		
        rst = mDeviceFinder.configTurnOffDevice(mBluetoothGatt);
        if (FinderBase.ERR_SRV_CHAR_NOT_EXIST == rst) {
        	// not support or get error 
        	TrackLog.e(LOG_TAG, mMacAddress + ":alertLevelChar == null");
			mSrvCharNotExistError += 1;
			
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return false;
		} else if (FinderBase.ERR_WRITE_CHAR == rst) {
			TrackLog.e(LOG_TAG, mMacAddress + ":writeCharacteristic failed, now close connection");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return false;
		}
		
        connectStateChanged(EUser_Track_Closed, EConnChgReason.ETrackUserManual);
		long time = Utils.convertTimeStrToLongTime(Utils
				.convertTimeStampToLiteral(System.currentTimeMillis()));
		mPrefsManager.saveLastLostTime(mMacAddress, time);
		
        mPerpHandler.sendEmptyMessageDelayed(MSG_USER_CLOSE_TRACK_QUICKLY, 2000);
 		return true;
	}

	/**
	 * Works only when not connected: marks the tag Closed locally and saves the time, without
	 * contacting it.
	 */
	public boolean forceTurnoffTrack() {
		TrackLog.i(LOG_TAG, mMacAddress + ":start close track");
		if (isConnected()) {
			return false;
		}

		// ETrackUserManual keeps the stored Closed state from being rewritten.
		connectStateChanged(EUser_Track_Closed, EConnChgReason.ETrackUserManual);
		long time = Utils.convertTimeStrToLongTime(Utils.convertTimeStampToLiteral(System.currentTimeMillis()));
		mPrefsManager.saveLastLostTime(mMacAddress, time);
		return true;
	}
	
	/**
	 * A connected tag is turned off and closed first; then its stored data is removed and Removed
	 * is reported.
	 */
	boolean startUnbindTrackR() { 
		TrackLog.i(LOG_TAG, mMacAddress + ":start unpair track");
		// 1:clear resource
		if (isConnected()) {
			startTurnOffTrackR();
			closeConnection();
		}
		
		// 2:delete info in preference
		mPrefsManager.removeTrackImageAndInfo(mMacAddress);
		
		connectStateChanged(EUser_Track_Removed, EConnChgReason.ETrackUserManual);
		syncRmvInfoToSrv();
		return true;
	}
	
	private void syncRmvInfoToSrv() {
		if (mMacAddress == null) {
			return;
		}
	}

	/**
	 * Refuses while Bluetooth is off; with no adapter the message is still posted and
	 * startReconnectGatt returns after counting the attempt.
	 */
	public void startReconnectGattDelay(int connwait, int delay) {
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				// if blue is off, forbidden do reconnect
				return;
			}
		}
		
		Message msg = mPerpHandler.obtainMessage(MSG_START_QUICK_RECONN);
		msg.obj = connwait;
		if (delay != 0) {
			mPerpHandler.sendMessageDelayed(msg, delay);
		} else {
			mPerpHandler.sendMessage(msg);
		}
	}

	/**
	 * Queues the autoConnect variant; it arms no quick timeout, so the service has to judge its
	 * progress itself.
	 */
	public void startReconnectGattDelayEx(int delay) {
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				// if blue is off, forbidden do reconnect
				return;
			}
		}

		mPerpHandler.sendEmptyMessageDelayed(MSG_START_QUICK_RECONN_EX, delay);
	}

	/**
	 * this will reset the connect time out. If failed trigger disconnect
	 */
	private void startReconnectGatt(int timeout) {
		// The attempt is counted even when no adapter exists and nothing is started.
		mReconnectTime += 1;
		if (null == mBluetoothAdapter) {
			return;
		}
		
		// The previous GATT is closed and cleared so its callbacks stop before a new one is
		// opened.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(mMacAddress);
		if (device != null) {
			// A direct attempt (autoConnect false) that reports ReConnecting and restarts the
			// connecting clock used by getConnectingTime.
			mBluetoothGatt = device.connectGatt(mParentContext, false, mBluetoothConnCallback);
			connectStateChanged(EUser_Track_ReConnecting, EConnChgReason.ETrackReconnecting);
			mLastStartConnTime = System.currentTimeMillis();
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt, now start reconnectGatt, timeout:" + timeout);
		} else {	
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt failed, devices is null");
		}

		// A timeout of 0 leaves the attempt without a MSG_TRACK_QUICK_CONN_TIMEOUT.
		if (timeout != 0) {
			mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_QUICK_CONN_TIMEOUT, timeout);
		}
	}

	/**
	 * Same as startReconnectGatt but with autoConnect true and without a timeout.
	 */
	private void startReconnectGattEx() {
		mReconnectTime += 1;
		if (null == mBluetoothAdapter) {
			return;
		}

		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMacAddress);
		if (device != null) {
			// autoConnect true lets the Bluetooth stack wait until the device is in range instead
			// of failing fast.
			mBluetoothGatt = device.connectGatt(mParentContext, true, mBluetoothConnCallback);
			connectStateChanged(EUser_Track_ReConnecting, EConnChgReason.ETrackReconnecting);
			mLastStartConnTime = System.currentTimeMillis();
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt, now start reconnectGattEx");
		} else {
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt failed, devices is null");
		}
	}

	/**
	 * Returns false when not connected. mRingStart is updated by the write callback or the Finder2
	 * acknowledgement, not here.
	 */
	public boolean startRing(boolean ring) {
		if (!isConnected()) {
			return false;
		}

		/*
		 * Ring finder
		 */
		if (!mRingStart && !ring) {
			// A stop request while not ringing returns true without writing anything to the tag.
			TrackLog.v(LOG_TAG, mMacAddress
					+ ":no need stop ring during already stoped");
			return true;
		}

		// A missing characteristic disconnects at once, while write failures drop the link only on
		// the third in a row.
		int rst = mDeviceFinder.configMakeRing(mBluetoothGatt, ring);
		if (FinderBase.ERR_SRV_CHAR_NOT_EXIST == rst) {
			// not support or get error 
			mSrvCharNotExistError += 1;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return false;
		} else if (FinderBase.ERR_WRITE_CHAR == rst) {
			TrackLog.e(LOG_TAG, mMacAddress + ": write ring message to iTrack failed");
			mWriteCharaIDError += 1;
			
			mWriteRingErrNum += 1;
			if (mWriteRingErrNum > 2) {
				// if every connect error, disconnect it
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			}
			return false;
		}
		
		mWriteRingErrNum = 0;
		return true;
	}
	
	/**
	 * Returns true only when a read was scheduled. Example: right after connecting the last-read
	 * time is 0, so the gap is far above 7200000 and a read is queued.
	 */
	public boolean readBattery() {
		if (!isConnected()) {
			return false;
		}
		
        if ((System.currentTimeMillis() - mLastReadBatteryTick) < MIN_READ_BATTERY_INTERVAL) {
        	return false;
        }        
		
        // read the battery level after 30 seconds
        mPerpHandler.removeMessages(MSG_START_READ_BATTERY);
        // The read runs 30000 ms later; any pending read is removed first so at most one is
        // queued.
        mPerpHandler.sendEmptyMessageDelayed(MSG_START_READ_BATTERY, 30000);
		return true;
	}

}
