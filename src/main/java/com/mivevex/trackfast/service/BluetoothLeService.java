package com.mivevex.trackfast.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.amap.api.location.AMapLocation;
import com.mivevex.trackfast.R;
import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.activity.FoundByOthersActivity;
import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.receiver.Receiver;
import com.mivevex.trackfast.service.TIBLEPerperal.ConnectStatusChg;
import com.mivevex.trackfast.service.TIBLEPerperal.EConnChgReason;
import com.mivevex.trackfast.service.TrackLocationMgr.GeocoderResult;
import com.mivevex.trackfast.service.TrackLocationMgr.LocatioinResult;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;
import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	final private static String LOG_TAG                    = "Srv.BlueSrv";	
	// 断开后延时报警的时间
	private static final int TRACK_ALERT_DELAY_TIME_MS   = 15 * 1000;
	
	// 快速重连的链接时间
	public static final int MAX_QUICK_RECONNECT_TIME    = 12 * 1000;    
	
	// 前台无操作时间
	private static final int MIN_INTERATIVE_TIME_4_FORGROUND = 40 * 60 * 1000;
	// 后台无操作时间，超过则进入省电模式
	private static final int MIN_INTERATIVE_TIME_4_BACKGROUND = 2 * 60 * 1000;
	// 后台两次重连同一Track的最小间隔
	public static final int MIN_INTERVAL_RECONN_BACKGROUND = 3 * 60 * 1000;  
	// 两次上报位置的最小间隔(前台)
	public static final int MIN_SAME_TRACK_UPLOAD_FR_INTERVAL_MS = 5 * 60 * 1000;
	// 两次上报位置的最小间隔(后台)
	public static final int MIN_SAME_TRACK_UPLOAD_BK_INTERVAL_MS = 40 * 60 * 1000;	
	// 最小的RSSI，绑定的时候只能绑定近距离的Track
	public static final int MIN_RSSI_PAIR_ACCEPTABLE       = -60;
	
	// 用户手动扫描时间(毫秒)
	public static final int MAX_MANUAL_SCAN_MS             = 25 * 1000;
	// 最大的允许绑定扫描时间(毫秒)
	public static final int MAX_BIND_SCAN_TIMEOUT_MS       = 25 * 1000;
	// 绑定扫描的超时时间(毫秒)
	public static final int MAX_BIND_TIMEOUT_PERIOD        = 30 * 1000;
	
	// 分批链接过程中，上下两个连接的时间间隔（毫秒）
	public static final int INIT_CONN_INC_TICK_STEP        = 5 * 1000;
	
	// 快速重连的延时时间时间
	public static final int QUICK_RECONN_DELAY_MS = 100;
		
	
	// 成功连接Track的最短有效时间（毫秒）
	public static final int MIN_CONNECTED_STABLE_TIME = 2* 60 * 1000; 
	
	// 配对时，扫描成功以后，开始连接设备的延时（毫秒）。
	public static final int BIND_CONN_AFTER_SCAN_MS       = 3 * 1000;
	// 配对时，单台Track的链接时间
	public static final int MAX_BIND_CONN_TIME            = 13 * 1000;	
	// 配对时，链接Track的超时时间
	public static final int MAX_BIND_CONN_TIMEOUT_PERIOD  = 20 * 1000;	
	
	// 扫描到用户Track以后，开始连接的延时
	public static final int USER_CONN_AFTER_SCAN_MS       = 5  * 1000;
	// 用户Track的链接时间
	public static final int MAX_USER_CONN_TIME          = 15 * 1000;
	
	// 链接超过此时间，则强制断开
	public static final int MAX_CONN_DEAD_ACTION_TIMEOUT = 90 * 1000;
	
	// 重复调用定时的最小周期
	public static final int MIN_REPEAT_CALL_TIMER          = 10 * 1000; 
	
	
	/**
	 * 定义蓝牙服务的信号
	 */
	// 用于提示重启蓝牙
	public  final static String ACTION_NEED_RESTART_DEAD_BLUETOOTH = 
			"com.mivevex.app.ACTION_NEED_RESTART_DEAD_BLUETOOTH";
	
	// 收到Track被他人找到的推送
	public static final String ACTION_RCV_OTH_FOUND_NTF = 
			"com.mivevex.app.ACTION_RCV_OTH_FOUND_NTF";
	
	// 需要重新扫描其他Track
	public static final String ACTION_RCV_SCAN_OTH_TRACK_NTF =
			"com.mivevex.app.ACTION_RCV_SCAN_OTH_TRACK_NTF";
		

	public final static String ACTION_TRACK_CONN_STATUS_CHG =
	        "com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG";
	public final static String INTENT_EXTRA_DATA =
	        "com.mivevex.bluetooth.le.EXTRA_DATA";
	public final static String INTENT_EXTRA_DATA1 =
	        "com.mivevex.bluetooth.le.EXTRA_DATA1";
	public final static String INTENT_EXTRA_DATA2 =
	        "com.mivevex.bluetooth.le.EXTRA_DATA2";
	public static final String INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS = "EXTRA_KEY_BLUETOOTH_ADDRESS";
	
	public final static String ACTION_TRACK_LOCATION_STATUS_CHG = 
			"com.mivevex.bluetooth.le.ACTION_TRACK_LOCATION_STATUS_CHG";
	/**
	 * Values for INTENT_EXTRA_DATA in ACTION_TRACK_LOCATION_STATUS_CHG. updateLocation sends
	 * GET_GPS with empty text when the position carries no address and geocoding is started, and
	 * GPS_2_ADDRESS when it already carries one. geocoderLocation later sends GET_ADDRESS with the
	 * resolved text.
	 */
	public final static int LOCATION_NTF_GET_GPS            = 0x01;
	public final static int LOCATION_NTF_GET_ADDRESS        = 0x02;
	public final static int LOCATION_NTF_GET_GPS_2_ADDRESS  = 0x03;
	
	public final static String ACTION_RSSI_READ =
	        "com.mivevex.bluetooth.le.ACTION_RSSI_READ";
	
	public final static String ACTION_BATTERY_LEVEL_READ =
	        "com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ";
	
	public final static String ACTION_DEVICE_RING_COMMAND_WRITE_DONE =
	        "com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE";
	
	public final static String ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE =
	        "com.mivevex.bluetooth.le.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE"; 
	
	public final static String ACTION_BLUE_SRV_CREATE_CMP_STATUS =
			"com.mivevex.bluetooth.le.ACTION_BLUE_SRV_CREATE_CMP_STATUS";
	
	public final static String ACTION_DEVICE_CLICKED =
			"com.mivevex.bluetooth.le.ACTION_DEVICE_CLICKED";
	
	public final static String ACTION_DEVICE_DECLARE_LOST_CMP =
			"com.mivevex.bluetooth.le.ACTION_DEVICE_DECLARE_LOST";
	
	// 断开延时报警的定时器
	private static final  String ACTION_DISCONN_DELAY_ALERT = 
			"com.mivevex.app.ACTION_DISCONN_DELAY_ALERT";	
	
	// 用户退出登录消息，需要删除数据并且退出
	public final static String ACTION_USER_LOGOUT           = 
			"com.mivevex.app.ACTION_USER_LOGOUT";
	
	public final static String ACTION_USER_LOG_DIRECT_DONE = 
	        "com.mivevex.app.ACTION_USER_LOG_DIRECT_DONE";

	// Below Android 13 the app's receivers ask this signature permission of the sender, which only
	// this app and the system hold.
	public final static String PERMISSION_PRIVATE_BROADCAST =
	        "com.mivevex.trackfast.permission.PRIVATE_BROADCAST";
	
	/**
	 * Handler message ids. MSG_BKG_CALL_TIMER re-enters repeatTimerCallback,
	 * MSG_START_INIT_RECONNECT runs startInitTracksReConnect, and MSG_USER_TRACK_RESCAN carries
	 * the scan mode in obj and the scan length in ms in arg1, as sendRescanMessage builds it.
	 */
	public final static int MSG_BKG_CALL_TIMER                = 240;
	public final static int MSG_START_INIT_RECONNECT   = 241;
	public final static int MSG_USER_TRACK_RESCAN       = 242;
	
	
	// BIND指令宏定义
	public final static int MSG_BIND_START_SCAN             = 201;
	/**
	 * Armed for MAX_BIND_TIMEOUT_PERIOD when a pairing scan starts, and re-armed for
	 * MAX_BIND_CONN_TIMEOUT_PERIOD at each pairing connect. When it fires, pairing is torn down
	 * and the listener, if still set, gets DEVICE_SCAN_ERROR.
	 */
	public final static int MSG_BIND_TIMEOUT                = 202;
	public final static int MSG_BIND_START_CONN_TRACK       = 203;
	/**
	 * Carries a ConnectStatusChg in obj. The handler casts it without a type check, so senders
	 * must put exactly that type there.
	 */
	static final int        MSG_BIND_TRACK_CONN_CHG         = 204;
	public final static int MSG_BIND_SCAN_FAILED            = 205;
	
	// USER指令宏定义
	public final static int MSG_USER_START_CONN_TRACK       = 212;
	public final static int MSG_USER_TRACK_CONN_CHG         = 213;
	public final static int MSG_USER_STOP_SCAN              = 214;	
	public final static int MSG_DISCONN_DELAY_ALERT         = 230;


	// 用于寻找未知类型的Track
	public final static int MSG_FOUND_UNKNOWN_TRACK         = 220;
	// 关闭或者打开蓝牙
	public final static int MSG_BLUE_SRV_CHANGE             = 221;
	// Track被他人找到，通知用户
	public final static int MSG_TRACK_FOUND_BY_OTHER        = 222;
    public static final String CHANNEL_APP_NTF_ID = "com.ieasygroup.com.push_ntf_channel";
    public static final String CHANNEL_APP_RUNNING_ID = "com.ieasygroup.com.app_running";

    private static final int ONGOING_NOTIFICATION = 1;


	/**
	 * Passed as msg.obj of MSG_USER_TRACK_RESCAN and on to the scan callback. sendRescanMessage
	 * picks low latency for a manual scan or for a foreground scan with a tracker missing, and low
	 * power otherwise.
	 */
	public static enum EUserScanMode {
		EScanLowPowerMode,
		EScanBalanceMode,
		EScanLowLatencyMode,
		EScanOldMode
	};
	
	// 用户重新扫描系统的消息定义
	public static enum EUserRescanEvent {
		/**
		 * Only EScan_User_Manual changes what sendRescanMessage builds (low latency for
		 * MAX_MANUAL_SCAN_MS). Every other value takes the same foreground/background path and
		 * only labels the request.
		 */
		EScan_User_App_init,
		EScan_User_Interact,
		EScan_User_Manual,	
		EScan_For_Others,
		EScan_User_Normal,
		EScan_Enter_background, 
		EScan_Enter_foreground
	}

	

	/**
	 * One central Bluetooth activity is tracked at a time. Pairing and user-tracker code check
	 * this value before they scan or connect, so the two flows do not run over each other.
	 */
	private static enum ECentralBlueState {
		ECentral_Dev_Idle,
		ECentral_Dev_Pair_Scanning,
		ECentral_Dev_Track_Scanning,
		ECentral_Dev_Pair_Connecting,
		ECentral_Dev_Track_Connecting
	}
	/**
	 * Set to Idle in initUserTracksInfo and otherwise changed through updateCentralState. That
	 * call also stamps mLastCentralConnStatusChgTime, which the watchdog in
	 * checkBlueSrvActionError reads.
	 */
	private ECentralBlueState mCentralConnStatus;	
	
	// 中心链接恢复错误类型
	public static final int BLUE_RST_TRACK_CONN_ERR         = 1;
	/**
	 * Sent as INTENT_EXTRA_DATA of ACTION_NEED_RESTART_DEAD_BLUETOOTH. CONN_ERR names a tracker in
	 * INTENT_EXTRA_DATA2 and CONN_NORMAL clears that hint. CENTRAL_SCAN raises the scan-failure
	 * hint, and CENTRAL_RESTART is the code sent when that hint is cleared.
	 */
	public static final int BLUE_RST_TRACK_CONN_NORMAL      = 2;
	// 不可恢复类型
	public static final int BLUE_RST_ERROR_TYPE_CENTRAL_RESTART = 4;
	public static final int BLUE_RST_ERROR_TYPE_CENTRAL_SCAN    = 5;
	
	
	/**
	 * Scan-start failures are counted per window from mLastErrorStatTime. A connecting state may
	 * last MAX_BLUETOOTH_CONN_ACTION_TIME_MS (2 min) before the watchdog forces Idle. The two QUY
	 * intervals space the declare-lost check: 5 min normally, 40 min in low power mode.
	 */
	private static final int MAX_ERR_STATE_PEROID            = 15 * 60 * 1000; //连接错误统计周期为15分钟
	private static final int MAX_CHECK_SYNC_PERIOD_MS        = 2 * 60 *60 * 1000;
	private static final int MAX_NOPOWER_SAVE_MODE_QUY_DECLARE_INTERVAL =  5 * 60 * 1000;
	private static final int MAX_POWER_SAVE_MODE_QUY_DECLARE_INTERVAL   =  40 * 60 * 1000;
	private static final int MAX_BLUETOOTH_CONN_ACTION_TIME_MS = 2 * 60 * 1000;
	
	/**
	 * Rescan interval in low power mode when some tracker is not connected: 60 min on the L
	 * profile, 50 s otherwise. A pairing scan older than 90 s is forced back to Idle by the
	 * watchdog.
	 */
	private static final int L_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD	= 60 * 60 * 1000;
	private static final int O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD	= 50 * 1000;
	private final static int MAX_BLUETOOTH_PAIR_SCAN_ACTION_TIME_MS = 90 * 1000;
	
	private static final int MAX_LOCATION_TIMEOUT_MS       = 30 * 1000;
	private static final int MAX_LOCATION_UNKNOWN_TIMEOUT_MS = 30 * 1000;
	
	private static final int MIN_INTERFANCE_RESCAN_DISCONN_TIME_MS = 1 * 60 * 1000;
	
	/**
	 * Each low power tick adds this step to the tick period, capped at SLOW_SRV_TIMER_PERIOD.
	 * Starting from FAST_SRV_TIMER_PERIOD (45 s) the period goes 49 s, 53 s and so on, and reaches
	 * the 150 s cap on the 27th tick (45 + 27 × 4 = 153, cut to 150).
	 */
	private static int BACKGROUND_SCAN_PERIOD_DEC_STEP = 4 * 1000;
	private static int SLOW_SRV_TIMER_PERIOD = 150 * 1000;
	private static int FAST_SRV_TIMER_PERIOD = 45 * 1000;
	
	/**
	 * Rescan intervals when every tracker is connected: 90 s in normal mode and 10 min in low
	 * power mode. checkPeriodTrackScan applies them only from Idle.
	 */
	private static int ALL_CONN_SRV_FOR_SCAN_TIMER_PERIOD	= 90 * 1000;
	private static int ALL_CONN_SRV_BAK_SCAN_TIMER_PERIOD	= 10 * 60 * 1000;
	
	
	private static int USER_TRACK_RESCAN_DELAY             = 2 * 1000;             // 2秒
	
	
	
	/**
	 * Two scan profiles, chosen once in onCreate by chgParaToContinueScan. The L set scans long
	 * (10 min in the foreground, 120 min in the background) and rarely; the O set scans briefly
	 * and often.
	 */
	private static final int L_MAX_USER_SCAN_TIME_MS           = 10 * 60 * 1000;
	private static final int L_MAX_USER_BACK_SCAN_TIME_MS      = 120 * 60 * 1000;
	private static final int L_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS = 20 * 60 * 1000;
	
	private static final int O_MAX_USER_SCAN_TIME_MS           = 13 * 1000;
	/**
	 * 90 × 100 ms is 9 s, so on the O profile a background scan lasts 9 s.
	 */
	private static final int O_MAX_USER_BACK_SCAN_TIME_MS      = 90 * 100;
	private static final int O_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS = 90 * 1000;
	
	private static final int O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD	= 30 * 1000;
	private static final int L_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD	= 2 * 60 * 1000;
	
	// 根据手机系统修改扫描时间
	private int mMaxUserForScanTimeMS = O_MAX_USER_SCAN_TIME_MS;
	private int mMaxUserBackScanTimeMS = O_MAX_USER_BACK_SCAN_TIME_MS;
	private int mNotConnSrvForScanTimePeriod = O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;
	private int mNotConnSrvbackScanTimePeriod = O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD;
	private int mBlueScanDeadMS = O_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS;
	
	/**
	 * Time of the last updateCentralState call. checkBlueSrvActionError measures from it how long
	 * a scan or connect state has lasted.
	 */
	private long mLastCentralConnStatusChgTime;
	private PrefsManager          mPrefsManager;
	private NotificationManager   mNotificationManager;	
	/**
	 * Current tick period in ms. repeatTimerCallback schedules the next MSG_BKG_CALL_TIMER this
	 * value plus 1 s ahead. It is 0 after stopRepeatAlarmTimer.
	 */
	private int                   mRepeatTimerPeriod;
	private BluetoothAdapter      mBluetoothAdapter;
	
	private IntentFilter          mIntentFilter;
	/**
	 * Caller waiting on a pairing. Set by startBleScanForAdd and cleared by addPairTrackSuccess
	 * and cancelPairingAction.
	 */
	private ScanResultListener mScanResultListener;
	
	/**
	 * Scans for trackers already in mUserTrackMap; its results feed mUserWaitConnMacList.
	 */
	private BluetoothUserScanCallback mPairedScanCallback;
	/**
	 * Scans for new trackers to pair; its results feed mBindingWaitConnMacList.
	 */
	private BluetoothBindScanCallback mPairingScanCallback;	
	
	private AlarmManager mAlarmManager;
	public AssetManager mAssetManager;
	
	// 绑定扫描到的等待链接的Track
	public class BindingWaitTrack{
		String mMacAddress;
		int    mRSSIValue;				
	}
	
	/**
	 * Pairing candidates the bind scan found with an RSSI of at least MIN_RSSI_PAIR_ACCEPTABLE.
	 * MSG_BIND_START_CONN_TRACK removes the strongest one and connects it.
	 */
	private ArrayList<BindingWaitTrack> mBindingWaitConnMacList = new
			ArrayList<BindingWaitTrack>(3);
	/**
	 * Pairing peripherals with a connection in progress, keyed by MAC. Failed entries are closed
	 * and removed; the winner moves to mPairSuccBlePerp.
	 */
	private HashMap<String, TIBLEPerperal> mBinddingTrackMap = new
			HashMap<String, TIBLEPerperal>(3);	
	/**
	 * The first candidate that paired. It stays connected and outside mBinddingTrackMap until
	 * addPairTrackSuccess moves it into mUserTrackMap, or until a cancel or a new pairing closes
	 * it.
	 */
	private TIBLEPerperal mPairSuccBlePerp = null;
	/**
	 * Reset at each pairing start. After one ETrackConnError has been retried it is 1, and a
	 * second error ends the whole pairing with DEVICE_CONN_ERROR.
	 */
	private int mPairingBleErrNum = 0;	
	private int mPairingConnErrNum = 0;	
	
	// 扫描到的用户Track，等待依次链接
	private ArrayList<String> mUserWaitConnMacList = new ArrayList<String>();	
	
	/**
	 * Every tracker the user owns, keyed by MAC and built from prefs by readTrackFromDb. Most
	 * public getters return a default value for a MAC not found here.
	 */
	private HashMap<String, TIBLEPerperal> mUserTrackMap = new
			HashMap<String, TIBLEPerperal>(6);
	/**
	 * Trackers removed by unbindTrackR that are waiting for their delayed closeConnection.
	 */
	private ArrayList<TIBLEPerperal> mUserWaitRmvMacList = new
			ArrayList<TIBLEPerperal>();
	
	/**
	 * Unknown trackers waiting for, or already past, a location upload; addTrackToUnknownList
	 * keeps one entry per MAC.
	 */
	private ArrayList<UnknownTrackUploadInfo> mWaitUploadTrackList = new ArrayList<UnknownTrackUploadInfo>(3);
	
	// 存储需要发送提示音的Track列表，重复的延时提示仅仅播报一次
	private LinkedList<WaitAlertTrackInfo> mWaitAlertTrackList = 
			new LinkedList<WaitAlertTrackInfo>();
	
	// 最后一次查询挂失Track的时间
	private long                  mLastQuyLostTime = 0;
	// 最后用户交互时间，当用户交互后，此时间被刷新
	private long                  mLastInteractioinTime = 0;
	/**
	 * Start of the last repeatTimerCallback run. Calls within MIN_REPEAT_CALL_TIMER of it are
	 * deferred.
	 */
	private long mLastRepeatTimerCallback = 0;
	
	// 所有对数据操作都在此处理
	Handler                       mHandler = new SrvMsgHandler();
	
	// 自定义位置管理器
	private TrackLocationMgr            mLocationMgr = null;
	/**
	 * Both listeners live as long as the service and are handed to TrackLocationMgr as
	 * subscribers. The disconnect listener keeps its own waiting maps.
	 */
	private TrackDisconnLocationListener mTrackDisconnListener = new TrackDisconnLocationListener();
	private TrackUploadLocationListener  mTrackUploadListener = new TrackUploadLocationListener();
	
	
	// 启动扫描失败次数，达到3次则手机蓝牙有问题
	private int     mStartScanFailedNum = 0;
	/**
	 * True while the central scan-failure hint is shown, so peroidCheckCenteralBlueError knows to
	 * clear it once every tracker is connected.
	 */
	private boolean mPushScanFailMsg = false;
	/**
	 * Start of the current scan-failure counting window.
	 */
	private long mLastErrorStatTime = 0;
	
	// 是否是小米手机
	private boolean mIsXiaomiPhone = false;
		
	// 后台不允许扫描时置位
	private boolean mPhoneWakeupAlagin = false;
	
	public boolean                 mPowerSaveMode;
	

	/**
	 *  The local binder.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Lets clients bound in the same process call the service's public methods directly on the
	 * returned instance.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() 
		{
			return BluetoothLeService.this;
		}
	}

    public enum EPushNotifyType{
        E_PUSH_NOTIFY_KEYPRESS,
        E_PUSH_NOTIFY_DISCONNECED,
        E_PUSH_NOTIFY_CONNECTED,
    }	

	/**
	 * Stops itself early when no user is logged in, the device has no Bluetooth adapter or tracker
	 * ids cannot be read. mIntentFilter is then still null, so onDestroy skips unregistering the
	 * receiver. On the normal path it creates the channels, picks the scan profile, loads trackers
	 * and asks the first scan, then registers the receiver and announces that it is ready.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// 用户未登录则不再接收任何消息
		mPrefsManager = PrefsManager.singleInstance(this);
		// Registered before the login check, so onDestroy's removePrefsListener matches it even
		// after the early stopSelf.
		mPrefsManager.addPrefsListener(this);
		if ( !mPrefsManager.validUserLog()) {
			TrackLog.e(LOG_TAG, "oncreate user not login, stop service");
			this.stopSelf();
			return;
		}
		// Counts as an interaction, so low power mode cannot start until 2 minutes after startup.
		mLastInteractioinTime = System.currentTimeMillis();

        mIsXiaomiPhone = Utils.isXiaomiPhone();

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// Create the NotificationChannel, but only on API 26+ because
        	// the NotificationChannel class is new and not in the support library
        	NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_APP_NTF_ID,
        			getString(R.string.app_notify_channel_1), NotificationManager.IMPORTANCE_HIGH);
        	notificationChannel.setDescription(getString(R.string.app_notify_channel_1_desc));
        	notificationChannel.enableLights(true);
        	notificationChannel.setLightColor(Color.WHITE);

			// Second channel, for the ongoing notice that goForeground posts on newer releases;
			// alerts go through CHANNEL_APP_NTF_ID.
			NotificationChannel runningNotificationChannel = new NotificationChannel(CHANNEL_APP_RUNNING_ID,
					getString(R.string.app_running_channel_2), NotificationManager.IMPORTANCE_HIGH);
			runningNotificationChannel.setDescription(getString(R.string.app_running_channel_2_desc));
			runningNotificationChannel.enableLights(true);
			runningNotificationChannel.setLightColor(Color.WHITE);

        	List<NotificationChannel> channelList = new ArrayList<NotificationChannel>();
        	channelList.add(notificationChannel);
			channelList.add(runningNotificationChannel);

        	mNotificationManager.createNotificationChannels(channelList);
        }

        // 获取定时管理器
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mAssetManager = this.getAssets();
        // getAdapter returns null on a device without Bluetooth; that case is handled just below.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();        
       
        // 初始化蓝牙
        if (mBluetoothAdapter == null) {
            TrackLog.e(LOG_TAG, "Bluetoth server init failed");
            this.stopSelf();
            return;
        }
        
        // 设置为前台Service
        TrackRApplication appRef = (TrackRApplication) getApplicationContext();
        // Foreground mode follows the application's setting, not the OS version; goForeground
        // picks the notification style by OS version.
        if (appRef.getBleServiceType() == TrackRApplication.SRV_TYPE_FORGROUND)
        	this.goForeground(getString(R.string.track_r_is_running));              
        
        mLastDisconnTrackMac = null;		
        // Shared location manager, used for disconnect positions, unknown-tracker positions and
        // geocoding.
        mLocationMgr = TrackLocationMgr.shareMgr(this);
        
        // 创建唯一的一个Alert对象，方便共享
        AlertPlayer.singleInstance(this);
        // Must run before initUserTracksInfo: the first rescan message built there reads the scan
        // lengths set here.
        if (Utils.isLPhone()) {
        	this.chgParaToContinueScan(true);
        }else{
        	this.chgParaToContinueScan(false);
        }
        
        // 初始化用户Track信息
        if (!this.initUserTracksInfo()) {
        	// Reached only when prefs return no tracker id set; an empty set still succeeds.
        	TrackLog.e(LOG_TAG, "init user tracks info failed");
        	Utils.toastShow(this, "Unknown error");
            this.stopSelf();
            return;
        }
        
        // 设备状态监视监听
        mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Bluetooth state and Wi-Fi network changes come from the system; the other actions are
        // app broadcasts, dispatched in mReceiver.
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		mIntentFilter.addAction(ACTION_DISCONN_DELAY_ALERT);
		mIntentFilter.addAction(ACTION_USER_LOGOUT);
		mIntentFilter.addAction(ACTION_USER_LOG_DIRECT_DONE);

        mIntentFilter.addAction(ACTION_RCV_OTH_FOUND_NTF);
        mIntentFilter.addAction(ACTION_RCV_SCAN_OTH_TRACK_NTF);
        mIntentFilter.addAction(AppBackgroundRecord.ACTION_ENTER_BACK_GROUND);
        mIntentFilter.addAction("com.mivevex.bluetooth.le.START_CAMERA_EVT");
        mIntentFilter.addAction(AppBackgroundRecord.ACTION_ENTER_FORE_GROUND);
        mIntentFilter.addAction(AppBackgroundRecord.ACTION_ON_USER_INTERACTION);
        // RECEIVER_NOT_EXPORTED, and below Android 13 the private permission, still let system
        // broadcasts such as the Bluetooth state change through. They only shut out other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, mIntentFilter, PERMISSION_PRIVATE_BROADCAST, null);
        }
        
        // 发送service启动完成广播
        this.sendBroadcast(new Intent(ACTION_BLUE_SRV_CREATE_CMP_STATUS));

        // If the phone is already in battery saver mode at start, the user is warned with
        // notification id NOTIFICATION_ID_PHONE_POWER_SAVE_MODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			if (pm != null && pm.isPowerSaveMode()) {
				this.pushNotification(getString(R.string.phone_in_power_save_mode),
						NOTIFICATION_ID_PHONE_POWER_SAVE_MODE);
			}
		}

		TrackLog.w(LOG_TAG, "Bluetooth services start complete");
	}
	

	/**
	 * Example: on the L profile a foreground user scan lasts 10 min and a background one 120 min.
	 * A rescan with trackers missing comes after 2 min (60 min in low power mode), and a low
	 * latency scan is forced idle after 20 min. On the O profile the same values are 13 s, 9 s, 30
	 * s, 50 s and 90 s.
	 */
	private void chgParaToContinueScan(boolean isLollipop) {
		//当检测到系统为L版本 将扫描改为连续工作
		if(isLollipop) {
			mMaxUserForScanTimeMS = L_MAX_USER_SCAN_TIME_MS;
			mMaxUserBackScanTimeMS = L_MAX_USER_BACK_SCAN_TIME_MS;
			
			mNotConnSrvForScanTimePeriod = L_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;
			mNotConnSrvbackScanTimePeriod = L_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD;
			mBlueScanDeadMS = L_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS;			
		}else{
			mMaxUserForScanTimeMS = O_MAX_USER_SCAN_TIME_MS;
			mMaxUserBackScanTimeMS = O_MAX_USER_BACK_SCAN_TIME_MS;
			
			mNotConnSrvForScanTimePeriod = O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;
			mNotConnSrvbackScanTimePeriod = O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD;
			mBlueScanDeadMS = O_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS;
		}
	}

	
	/**********************************************************
	 * @description 广播蓝牙错误状态，由界面提示用户
	 */
	public void startHintResetBluetooth(int errorType, String mac) {
		// The MAC goes into INTENT_EXTRA_DATA2 only when given, so receivers must treat that extra
		// as optional.
		Intent intent = new Intent(ACTION_NEED_RESTART_DEAD_BLUETOOTH);		
		intent.putExtra(INTENT_EXTRA_DATA, errorType);
		if (mac != null)
			intent.putExtra(INTENT_EXTRA_DATA2, mac);
		this.sendBroadcast(intent);
	}
	
	
	
	
	/**
	 * Creates a fresh TIBLEPerperal of type EUserTrack for each stored MAC and puts it in
	 * mUserTrackMap, overwriting any entry with the same MAC. Returns false only when prefs give
	 * no id set.
	 */
	private boolean readTrackFromDb() {
		Set<String> tracks = mPrefsManager.getTrackIds();
		if (tracks == null)
			return false;
		TrackR mTrack;
		TIBLEPerperal mBLEP;
		for (String mac : tracks) {
			mTrack = mPrefsManager.getTrack(mac);
			mBLEP = new TIBLEPerperal(this,TIBLEPerperal.ETrackType.EUserTrack, mac, mTrack);
			mUserTrackMap.put(mac, mBLEP);
			TrackLog.d(LOG_TAG, String.format(
					"init iTrack devices complete(Mac:%s, name:%s)",
					mac, mBLEP.mTrackName));
		}
		return true;
	}
	
	
	/**********************************************************
	 * @description  检查保存的Track参数是否发生了改变
	 */
	private boolean checkIfTracksCfgChg() {
		// Reports a change only when the stored id set differs from the map's keys; a null set
		// counts as no change. Per-tracker settings are not compared.
		Set<String> tracks = mPrefsManager.getTrackIds();
		if (tracks == null)
			return false;
		if (!tracks.equals(mUserTrackMap.keySet()))
			return true;
		else
			return false;
	}
	
	
	
	/**
	 * Also called when the state does not change, which restarts the watchdog clock.
	 */
	void updateCentralState(ECentralBlueState destState) {
		TrackLog.d(LOG_TAG,
				String.format("updateCentralState central sate from (%s) to (%s)",
						mCentralConnStatus.toString(), destState.toString()));
		// 更新状态
		mCentralConnStatus = destState;
		mLastCentralConnStatusChgTime = System.currentTimeMillis();
	}
	
	
	/**********************************************************
	 * @description  开始配对扫描，先停止用户Track的扫描和链接
	 */
	void handleParingTrack() {
		// 绑定Track，直接停止其他扫描，防止抢占蓝牙服务
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning) {		
			// User scanning and user connecting give way to pairing: both are stopped, and the
			// state passes through Idle before the pairing scan starts.
			mPairedScanCallback.stopBleScan();
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
		
		// 绑定Track，直接停止其他链接
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting) {
			this.cancelPairedTrackConnecting();
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}

		// From Idle the pairing starts clean: counters are reset, and old candidates, in-progress
		// pairing links and any earlier winner are dropped or closed. When pairing is already
		// scanning or connecting, the request is ignored.
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle) {
			// 绑定Track
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Scanning);
			mPairingBleErrNum = 0;
			mPairingConnErrNum = 0;
			mBindingWaitConnMacList.clear();
			this.cancelPairingTrackConnecting();
			mBinddingTrackMap.clear();
			if (mPairSuccBlePerp != null) {
				mPairSuccBlePerp.closeConnection();
				mPairSuccBlePerp = null;
			}
			// If this scan finds nothing, MSG_BIND_TIMEOUT ends the attempt after 30 s.
			mPairingScanCallback.startPairingScan(mBluetoothAdapter, MAX_BIND_SCAN_TIMEOUT_MS, 
					EUserScanMode.EScanLowLatencyMode);
			// 启动超时定时器
			mHandler.sendEmptyMessageDelayed(MSG_BIND_TIMEOUT, MAX_BIND_TIMEOUT_PERIOD);
		} else if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning ||
		 mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting) {
			return;
		}
	}
	
	
	/**********************************************************
	 * @description 链接一个配对扫描到的Track
	 */
	void handleConnPairingTrack(BindingWaitTrack track) {
		// Moves to Pair_Connecting, stopping the scan only if one was running, and tracks a new
		// pairing-type peripheral for the candidate in mBinddingTrackMap. The bind timeout is
		// re-armed from 30 s to 20 s, which leaves 7 s beyond the 13 s connect limit given to
		// startConnect.
		TIBLEPerperal mBLEPer;
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning) {
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Connecting);
			mPairingScanCallback.stopBleScan();
		} else{
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Connecting);
		}

		mBLEPer = new TIBLEPerperal(this, 
				TIBLEPerperal.ETrackType.EPairingTrack, 
			    track.mMacAddress, null);		
		mBLEPer.initBluetooth4Conn(mBluetoothAdapter);
		mBinddingTrackMap.put(track.mMacAddress, mBLEPer);
		
		mHandler.removeMessages(MSG_BIND_TIMEOUT);		
		TrackLog.d(LOG_TAG,
				String.format("startConnBindTrack mCentralConnStatus(%s) startConnect to:%s",
				mCentralConnStatus.toString(), track.mMacAddress));	
		
		mBLEPer.startConnect(MAX_BIND_CONN_TIME);
		mHandler.sendEmptyMessageDelayed(MSG_BIND_TIMEOUT, MAX_BIND_CONN_TIMEOUT_PERIOD);
		
		// Tells the waiting caller that a connection attempt has begun.
		if (mScanResultListener != null) {
			mScanResultListener.onConnectionStart();
		}
	}
	
	
	
	/**********************************************************
	 * @description   配对结束，清除掉所有配对资源
	 */
	void clear4PairingResource() {
		// The timeout is removed first so it cannot fire after cleanup. Each branch releases what
		// its state owns. mPairSuccBlePerp is left alone, and the state always ends Idle.
		mHandler.removeMessages(MSG_BIND_TIMEOUT);	
		
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning) {
			TrackLog.i(LOG_TAG, String.format("clear4PairingResource stop pairing scan for (%s)",
					mCentralConnStatus.toString()));		    		
			if (mPairingScanCallback.isScanning()) {
				mPairingScanCallback.stopBleScan();
			}					
			mBindingWaitConnMacList.clear();
		} else if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting) {
			// 绑定Track，需要断开所有链接。
			TrackLog.d(LOG_TAG, "clear4PairingResource cancel all waiting connection perperal");
			this.cancelPairingTrackConnecting();
			mBinddingTrackMap.clear();	
		} else {
			TrackLog.d(LOG_TAG, String.format(
					"clear4PairingResource mCentralConnStatus(%s) error", mCentralConnStatus.toString()));
		}
		
		TrackLog.d(LOG_TAG, "clear4PairingResource start bind scan failed, not found iTrack");
		this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
	}
	
	/**********************************************************
	 * @description   关闭所有正在配对的Track的链接
	 */
	void cancelPairingTrackConnecting() {
		// Closes every pairing link but leaves the entries in the map; callers clear the map
		// themselves.
		TIBLEPerperal perp;
		for (Map.Entry<String, TIBLEPerperal> entry : mBinddingTrackMap.entrySet()) {
			perp = entry.getValue();		
			perp.closeConnection();
		}
	}
	
	
	/*******************************************************
	 * @description 关闭所有用户Track的链接
	 */
	void cancelPairedTrackConnecting() {
		// Only trackers with a live GATT are closed. handlePairedConnDisconnInd treats the
		// ETrackConnStoped reason as a deliberate stop and starts no quick reconnect for it.
		TIBLEPerperal perp;
		for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			perp = entry.getValue();	
			if (!perp.isGattAvaible())
				continue;
			perp.connectStateChanged(perp.closeConnection(), EConnChgReason.ETrackConnStoped);
		}
	}
	
	
	/*******************************************************
	 * @description 取消所有Track的延时报警
	 */
	void cancelPendingTrackDisAlert() {
		// Lets each tracker drop its own pending disconnect alert; used when Bluetooth is turned
		// off.
		TIBLEPerperal perp;
		for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			perp = entry.getValue();
			perp.cancelDisconnDelayAlert();
		}
	}
	
	/**
	 * The handler only logs the scan error code; the listener always gets DEVICE_SCAN_ERROR.
	 */
	void handlePairingScanningFailed(int error) {		
	    this.clear4PairingResource();    		
	    // the user may have cancelled the pairing, which drops the listener, before this came
	    if (mScanResultListener != null)
	        mScanResultListener.onFailed(ScanResultListener.DEVICE_SCAN_ERROR);
	}	

	
	/**********************************************************
	 * @description 处理配对中Track的链接状态变化
	 */
	void handlePairingTrackConnChg(ConnectStatusChg chgMSG) {
		// A message for a MAC no longer in mBinddingTrackMap still counts when it belongs to
		// mPairSuccBlePerp, which was taken out of the map on success. Any other unknown MAC is
		// stale and dropped.
		if (chgMSG == null || chgMSG.mDevMacAddress == null)
			return;
		TIBLEPerperal mBLEPer = mBinddingTrackMap.get(chgMSG.mDevMacAddress);
		if (mBLEPer == null) {
			if ((mPairSuccBlePerp == null || !mPairSuccBlePerp.mMacAddress.equals(chgMSG.mDevMacAddress)))  {
				TrackLog.e(LOG_TAG, String.format(
						"%s handleBindConnFinish not found the bind iTrack)", 
						chgMSG.mDevMacAddress));
				return;
			}
			mBLEPer = mPairSuccBlePerp;
		}
		
		TrackLog.d(LOG_TAG, String.format(
			"%s handleBindConnFinish conect to pairing iTrack finish(connRslt:%s, CentralState:%s)", 
			chgMSG.mDevMacAddress, chgMSG.mConnChgType.toString(), mCentralConnStatus.toString()));		
		
		// Tag1 means the candidate paired. The first one to do so wins; later ones are closed and
		// dropped, so only one tracker is offered to the user.
		if (chgMSG.mConnChgType == EConnChgReason.ETrackPairSuccWithTag1) {
			TrackLog.d(LOG_TAG, String.format(
					"%s handleBindConnFinish pair with iTrack success",chgMSG.mDevMacAddress));
			// 已经有配对成功的Track时，关闭其余的链接
			if (mPairSuccBlePerp == null) {
				this.handlePairingConnSuccInd(mBLEPer);
			}else{
				mBLEPer.closeConnection();
				mBinddingTrackMap.remove(mBLEPer.mMacAddress);
			}
		} else if (chgMSG.mConnChgType == EConnChgReason.ETrackConnError) {
			// 链接错误只重试一次
			if(mPairingBleErrNum == 0){
				// One connection error per pairing is retried; for the winner the link is only
				// closed. mPairingBleErrNum then becomes 1, and the next error fails the pairing
				// with DEVICE_CONN_ERROR.
				if (mPairSuccBlePerp == mBLEPer) {
					mPairSuccBlePerp.closeConnection();
				}else{
					this.handlePairingConnTimeoutOrErr(mBLEPer, chgMSG);
				}
				mPairingBleErrNum++;
			} else {
				this.clear4PairingResource();
				mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_ERROR);			
			}
			
		} else if (chgMSG.mConnChgType == EConnChgReason.ETrackConnTimeout || 
				   chgMSG.mConnChgType == EConnChgReason.ETrackDisconnected) {
			TrackLog.e(LOG_TAG, String.format(
					"%s handleBindConnFinish connection to iTrack failed(result:%s), now check next iTrack",
					chgMSG.mDevMacAddress, chgMSG.mConnChgType.toString()));
			// A timeout or drop on the winner only closes it. For a candidate, the retry-or-next
			// logic runs while mPairingConnErrNum is below 4; otherwise pairing fails.
			if (mPairSuccBlePerp == mBLEPer) {
				mPairSuccBlePerp.closeConnection();
			}else{
				if (mPairingConnErrNum < 4) {
					this.handlePairingConnTimeoutOrErr(mBLEPer, chgMSG);
				}else{
					this.clear4PairingResource();
					mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_ERROR);
				}
			}
		} else if (chgMSG.mConnChgType == EConnChgReason.ETrackPairFailWithTag0 ||
				   chgMSG.mConnChgType == EConnChgReason.ETrackQuickConnTimeout) {
			TrackLog.e(LOG_TAG, String.format(
					"%s handleBindConnFinish connection to iTrack failed(result:%s), now check next iTrack",
					chgMSG.mDevMacAddress, chgMSG.mConnChgType.toString()));
			// A pairing refusal or a failed quick reconnect moves straight to the next candidate,
			// with no retry.
			if (mPairSuccBlePerp == mBLEPer) {
				mPairSuccBlePerp.closeConnection();
			}else {
				this.handlePairingConnNextTrack(mBLEPer, chgMSG);
			}
		} else {
			TrackLog.v(LOG_TAG, String.format(
					"%s handleBindConnFinish receive an ignore message(result:%s)", 
					chgMSG.mDevMacAddress, chgMSG.mConnChgType.toString()));
		}		
	}
	
	void handlePairingConnSuccInd(TIBLEPerperal perp) {
		// The winner is taken out of mBinddingTrackMap before cancelPairingTrackConnecting runs,
		// so closing the other candidates leaves its link open.
		mHandler.removeMessages(MSG_BIND_TIMEOUT);
		mBinddingTrackMap.remove(perp.mMacAddress);
		mPairSuccBlePerp = perp;
		this.cancelPairingTrackConnecting();
		mBinddingTrackMap.clear();
		
		// The state goes Idle while the winner stays connected; addPairTrackSuccess or a cancel
		// later decides what happens to it.
		if (mScanResultListener != null)
			mScanResultListener.onSuccess();
		this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);	
	}
	
	
	void handlePairingConnTimeoutOrErr(TIBLEPerperal perp,
			ConnectStatusChg chgMSG) {
		// A reconnect count below 1 means this candidate has had no quick retry yet, so it gets
		// one, 100 ms later, with the 13 s limit. A later failure moves on to the next candidate.
		int mTime = perp.getReconnectTime();
		if (mTime < 1) {
			// 快速重连 仅仅连接一次
			TrackLog.e(LOG_TAG, String.format(
					"%s Pairing connect error, now quick reconnect again(time:%d)",
					perp.mMacAddress, mTime));
			perp.startReconnectGattDelay(MAX_BIND_CONN_TIME, QUICK_RECONN_DELAY_MS);	
		} else {
			this.handlePairingConnNextTrack(perp, chgMSG);
		}
	}
	
	
	void handleBlueSrvChange(Boolean isOn) {
		// Turning Bluetooth on goes Idle, clears error hints and asks a scan after 8 s. Turning it
		// off stops the user scan, drops every user and pairing link and cancels delayed alerts,
		// also ending in Idle.
		if (isOn) {
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);	
			this.clearBlueSrvError();
			this.sendRescanMessage(EUserRescanEvent.EScan_User_App_init, 8 * 1000);
		} else {
			// 蓝牙关闭，停止所有扫描和链接
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			if (mPairedScanCallback.isScanning()) {	
				mPairedScanCallback.stopBleScan();
			}			
			this.clearBlueSrvError();
			this.cancelPairedTrackConnecting();
			this.cancelPairingTrackConnecting();
			this.cancelPendingTrackDisAlert();
		}
	}
	
	
	void handlePairingConnNextTrack(TIBLEPerperal mBLEPer, ConnectStatusChg chgMSG) {
		// The candidate is closed and dropped. The next queued one is connected, strongest first,
		// or the pairing scan restarts when none is left. If the restart fails, the state stays
		// Pair_Connecting until the bind timeout or the watchdog.
		mBLEPer.closeConnection();
		// 从链接池中移除掉
		mBinddingTrackMap.remove(chgMSG.mDevMacAddress);
		// 还有等待链接的Track则继续链接，否则重新扫描
		if (mBindingWaitConnMacList.size() > 0) {
			mHandler.sendEmptyMessage(MSG_BIND_START_CONN_TRACK);
		} else if (!mPairingScanCallback.startPairingScan(mBluetoothAdapter, MAX_BIND_SCAN_TIMEOUT_MS,
				EUserScanMode.EScanLowLatencyMode)) {
			TrackLog.e(LOG_TAG, "Start scan again failed for the timeout track");
		} else {
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Scanning);
			TrackLog.d(LOG_TAG, "Start scan again when binding Track connect timeout");
		}	
	}
	
	
	/**********************************************************
	 * @description   启动用户Track的扫描，扫描模式和时长由消息携带
	 */
	private void startPairedTrackScan(Message msg) {
		// msg.obj holds the EUserScanMode and msg.arg1 the scan length in ms, as sendRescanMessage
		// sets them.
		EUserScanMode mScanMode = (EUserScanMode) msg.obj;
		int mScanTime = msg.arg1;
				
		// 正在扫描，先停止扫描
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning) {
			// A running user scan is restarted with the new mode and length rather than refused.
			mPairedScanCallback.stopBleScan();
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
	
		// Runs only from Idle; during pairing or a user connect the request is logged and dropped.
		// Starting afresh discards MACs still waiting to be connected.
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle) {
		    mUserWaitConnMacList.clear();
			TrackLog.v(LOG_TAG, "User manual start ble scan again:" + mCentralConnStatus.toString());
			if (mPairedScanCallback.startUserScan(mBluetoothAdapter, mScanTime, mScanMode)){
				this.updateCentralState(ECentralBlueState.ECentral_Dev_Track_Scanning);
			}else{
				// 启动扫描失败的信息需要记录
				mStartScanFailedNum++;
				// Three such failures within the 15-minute window make
				// peroidCheckCenteralBlueError raise the CENTRAL_SCAN hint.
				TrackLog.e(LOG_TAG, "handlePairedTrackScan start scan failed, num:" + mStartScanFailedNum);				
			}
		} else {
			TrackLog.e(LOG_TAG, String.format(
					"startUserTrackScan is already in scan(CentralState:%s)",
					mCentralConnStatus.toString()));
		}		
	}
	
	private void handlePairedTrackStopScan() {		
	    // Stops the user scan in any state, but resets the state only from Track_Scanning, so a
	    // pairing or connect state is left as it is.
	    TrackLog.v(LOG_TAG, "User manual stop ble scan:" + mCentralConnStatus.toString());
		mPairedScanCallback.stopBleScan();		
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning)
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
	}
	
	
	/**********************************************************
	 * @description   链接一个用户Track，配对过程中不允许链接
	 */
	void handleConnPairedTrack(String devValue) {
		// Connects one owned tracker by MAC and refuses during pairing. A tracker connected for
		// less than MIN_CONNECTED_STABLE_TIME is skipped; one connected for longer goes on to a
		// fresh connect attempt.
		TIBLEPerperal mBLEPer = mUserTrackMap.get(devValue);
		if(mBLEPer == null)
			return;	
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning ||
				mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting) {
			TrackLog.e(LOG_TAG, mBLEPer.mMacAddress + ":handleConnPairedTrack detect pairing is not stoped.");
			return;
		}	
		
		if (mBLEPer.isConnected() && mBLEPer.getConnectedTime() < MIN_CONNECTED_STABLE_TIME) {
		    TrackLog.e(LOG_TAG, mBLEPer.mMacAddress + ":handleConnPairedTrack detect iTrack is already connected.");
			return;
		}
		
		
		// 若正在链接，直接链接下一个
		if (mBLEPer.isConnecting() && !mBLEPer.isConnectingTimeout(MAX_USER_CONN_TIME)){			
			// A tracker still inside its 15 s connect window is left to finish, and the next
			// queued MAC is tried instead. One past that window is connected again.
			TrackLog.e(LOG_TAG, mBLEPer.mMacAddress + ":handleConnPairedTrack detect iTrack is already connecting.");
			if (mUserWaitConnMacList.size() > 0)
				mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
			return;
		}
		
		// Scanning stops before connecting, and Track_Connecting makes startPairedTrackScan drop
		// scan requests until the outcome arrives.
		if (mPairedScanCallback.isScanning())
		    mPairedScanCallback.stopBleScan();				
		this.updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);

        // When setting up the GATT for connecting fails, the connect is tried 100 ms later instead
        // of at once. Both paths use the 15 s user connect limit.
        if (!mBLEPer.initBluetooth4Conn(mBluetoothAdapter)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBLEPer.startConnect(MAX_USER_CONN_TIME);
                }

            }, 100);
        }else{
            mBLEPer.startConnect(MAX_USER_CONN_TIME);
        }
	}
		
	
	/**********************************************************
	 * @description   处理用户Track的链接状态变化
	 */
	void handlePairedTrackConnChg(ConnectStatusChg chgMSG) {
		// Changes for MACs no longer owned, for example just unbound, and for trackers still of
		// pairing type are ignored. The rest are dispatched by reason.
		if (chgMSG == null || chgMSG.mDevMacAddress == null)
			return;		
		TrackLog.d(LOG_TAG, String.format(
				"%s handlePairedTrackConnChg receive track chg(stat:%d, reason:%s) CentralState:%s)", 
				chgMSG.mDevMacAddress, chgMSG.mNewStatus, chgMSG.mConnChgType.toString(), mCentralConnStatus.toString()));	
		
		TIBLEPerperal chgTrack = mUserTrackMap.get(chgMSG.mDevMacAddress);
		if (chgTrack == null) {
			TrackLog.e(LOG_TAG, String.format(
					"%s handleUserConnChg receive msg(%s) but iTrack not exist", 
					chgMSG.mDevMacAddress, chgMSG.mConnChgType.toString()));
			return;
		}		
		if (chgTrack.isPairingTrak()) {
			TrackLog.e(LOG_TAG,String.format(
					"%s handleUserConnChg found the user iTrack isPairingTrak", 
					chgMSG.mDevMacAddress));
			return;
		}
		
		switch (chgMSG.mConnChgType) {
		case ETrackConnSuccess:
			handlePairedConnectSuccInd(chgTrack);
			break;
		case ETrackConnError:
			handlePairedConnectErrorInd(chgTrack);
			break;
		case ETrackConnTimeout:
		case ETrackQuickConnTimeout:
			handlePairedConnTimeoutInd(chgTrack);
			break;
		case ETrackDisconnected:
			handlePairedConnDisconnInd(chgTrack, chgMSG);
			break;	        		
		default: 
			break;
		}		
	}
	
	/**
	 * Geocodes the last lost location stored in prefs for this MAC; the result arrives in
	 * geocoderLocation.
	 */
	public void startGeocodeLocationAddress(String mac) {
		this.mTrackDisconnListener.startDisconnLocationGeocoder(mac);
	}
	
	void handlePairedConnDisconnInd(TIBLEPerperal chgTrack, ConnectStatusChg chgMSG) {
		if (EConnChgReason.ETrackUserManual == chgMSG.mConnChgType || 
				EConnChgReason.ETrackConnStoped == chgMSG.mConnChgType) {
			TrackLog.i(LOG_TAG, String.format("%s cycle_disconnected by manual, not need to connected again", 
					chgTrack.mMacAddress));			
		} else {
			// 非用户主动断开，先快速重连一次
			int quickConn = chgTrack.getReconnectTime();
			// An unplanned drop gets one quick reconnect, 100 ms later with a 12 s limit, but only
			// while the central is Idle or already connecting user trackers. Otherwise the next
			// queued tracker is tried after 500 ms, or a rescan is asked after 2 s when the queue
			// is empty.
			if (quickConn < 1) {
				TrackLog.e(LOG_TAG, String.format(
						"%s handlePairedConnDisconnInd, check for reconnect again(reconnect:%d), state:%s",
						chgTrack.mMacAddress, quickConn, mCentralConnStatus.toString()));
				if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
						mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting	) {	
					chgTrack.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);		
					this.updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
					return;
				}
			}

			// Track_Connecting is released here so the state checks do not refuse the next queued
			// connect or the rescan.
			if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting)
				this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			if (mUserWaitConnMacList.size() > 0) {
				mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);
			} else {
                sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
			}
		}		
	}
	

	/**
	 * Same policy as a drop: one quick reconnect from Idle or Track_Connecting, then the queue or
	 * a rescan.
	 */
	void handlePairedConnTimeoutInd(TIBLEPerperal chgTrack) {
		int mTime = chgTrack.getReconnectTime();
		if (mTime < 1) {
			// 快速重连 仅仅连接一次
			TrackLog.e(LOG_TAG, String.format(
					"%s handlePairedConnTimeoutInd, check for reconnect again(time:%d), state:%s",
					chgTrack.mMacAddress, mTime, mCentralConnStatus.toString()));
			if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
					mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting	) {	
				chgTrack.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);			
				this.updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
				return;
			}
		}
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting)
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		if (mUserWaitConnMacList.size() > 0) {
			mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);
		}else{
			sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
		}
	}
	
	
	/**********************************************************
	 * @description 对所有未链接的Track分批发起重连
	 */
	void startInitTracksReConnect() {
		// Does nothing with Bluetooth off. Trackers already connected, connecting or reconnecting
		// are skipped, and the rest are staggered INIT_CONN_INC_TICK_STEP apart: three idle
		// trackers start at 0, 5 and 10 s, each with the 12 s quick-connect limit. The central
		// state is not changed here.
		if (!mBluetoothAdapter.isEnabled())
			return;
		int delay = 0;
		TIBLEPerperal chgTrack;
		for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			chgTrack = entry.getValue();
			if (chgTrack.isConnected() || chgTrack.isConnecting() || chgTrack.isReconnecting())
				continue;
			chgTrack.initBluetooth4Conn(mBluetoothAdapter);
			chgTrack.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, delay);	
			delay += INIT_CONN_INC_TICK_STEP;
			TrackLog.e(LOG_TAG, String.format(
					"%s startInitTracksReConnect, check for reconnect again(reconnect:%d)",
					chgTrack.mMacAddress, chgTrack.getReconnectTime()));
		}	
	}
	
	
	/**
	 * Like the timeout case, except that while MACs are still queued the state is left as it is;
	 * handleConnPairedTrack sets Track_Connecting again anyway. Only with an empty queue does it
	 * go Idle and ask a rescan.
	 */
	void handlePairedConnectErrorInd(TIBLEPerperal chgTrack) {
		int quickConn = chgTrack.getReconnectTime();
		if (quickConn < 1) {
			TrackLog.e(LOG_TAG, String.format(
					"%s handlePairedConnectErrorInd, check for reconnect again(reconnect:%d), state:%s",
					chgTrack.mMacAddress, quickConn, mCentralConnStatus.toString()));			
			if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
					mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting	) {	
				chgTrack.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);
				this.updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
				return;
			}
		}
		
		if (mUserWaitConnMacList.size() > 0) {
			mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);
		}else{
			if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting)
				this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
		}
	}
	
	
	void handlePairedConnectSuccInd(TIBLEPerperal chgTrack) {
		// 每隔一秒链接一个
		if (mUserWaitConnMacList.size() > 0) {
			// After a success the next queued tracker is connected 1 s later. With none left, the
			// state returns to Idle and a rescan follows 2 s later to find any tracker still
			// missing.
			mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 1000);
		}else{
			if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting)
				this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
		}
	}
	
	
	public void stopPairedTrackScan() {
		// Posted so the stop runs on the handler thread with the other state changes.
		mHandler.sendEmptyMessage(MSG_USER_STOP_SCAN);
	}	
	
	
	/**
	 * Called when the user scan ends by its own timer or by the watchdog. Both cases go Idle;
	 * queued MACs are then connected one by one.
	 */
	void clear4UserScanTimeout() {
		if (mUserWaitConnMacList.size() == 0) {
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);			
		}else{
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
		}
	}
	
	
	// Code to manage Service lifecycle.
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same LocalBinder.
		return mBinder;		
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String key) {
		TrackLog.v(LOG_TAG, "onSharedPreferenceChanged() key " + key);
		// Only a change to the key "old_uid" while the login is no longer valid counts as a
		// logout. All tracker state is then dropped and the service stops itself.
		if ("old_uid".equals(key) && !mPrefsManager.validUserLog()) {
			TrackLog.v(LOG_TAG, "onSharedPreferenceChanged detected user logout, now clear resorce");
			this.clearUserTracksInfo();
			this.stopSelf(); // 程序登出
		}
	}
	
	
	/**********************************************************
	 * @description  蓝牙不可用时，返回失败
	 */
	public boolean startBleScanForAdd(ScanResultListener listener) {
		
		// Returns false at once when Bluetooth is missing or off. Otherwise it stores the
		// listener, replacing any earlier one, and queues MSG_BIND_START_SCAN. True only means the
		// request was queued; the outcome comes through the listener.
		if (mBluetoothAdapter == null) {
			TrackLog.e(LOG_TAG, "mBluetoothAdapter is null, start ble scan for add failed");
			return false;
		}
		
		if (!mBluetoothAdapter.isEnabled()) {
			TrackLog.e(LOG_TAG, "mBluetoothAdapter is not enable, start ble scan for add failed");
			return false;
		}
		
		mScanResultListener = listener;
		TrackLog.i(LOG_TAG, "startBleScanForAdd receive an command from user to start BLE pair scan");
		mHandler.sendEmptyMessage(MSG_BIND_START_SCAN);
		return true;
	}
	
	
	private void updateAllTrackSleepState() {
		TIBLEPerperal mBLEP;
		for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			mBLEP = entry.getValue();
			// Only connected tracks get the sleep mode update.
			if (mBLEP.getConnectionState().intValue() == TIBLEPerperal.EUser_Track_Connected)
				mBLEP.startUpdateSleepModeInd(false);
		}
	}
	
	
	/*****************************************************
	 * @description 清除蓝牙服务的错误状态
	 */
	private void clearBlueSrvError() {
		// Restarts the scan-failure window, clears each tracker's fatal error flag and sends both
		// clearing codes, so any tracker or central hint in the UI goes away.
		mStartScanFailedNum = 0; // 启动扫描失败的次数
		mLastErrorStatTime =  System.currentTimeMillis();
		TIBLEPerperal mBLEP;
		for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			mBLEP = entry.getValue();		
			mBLEP.clearTrackFetalError(false);
		}
		
		// 清除错误提示
		this.startHintResetBluetooth(BLUE_RST_TRACK_CONN_NORMAL, null);
		this.startHintResetBluetooth(BLUE_RST_ERROR_TYPE_CENTRAL_RESTART, null);
		mPushScanFailMsg = false;
	}
	
	
	/**
	 * Lets each tracker run its own periodic fatal-error check. Any tracker whose connect attempt
	 * has lasted over 90 s is forced to time out by posting ETrackConnTimeout with no delay.
	 */
	private void checkConnDeadTracks(boolean powerSaveMode) {
		long nowMs = System.currentTimeMillis();
		TIBLEPerperal mBLEP;
		for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			mBLEP = entry.getValue();			
			mBLEP.periodCheckTrackFetalError(nowMs, powerSaveMode);
			if (mBLEP.isConnectingTimeout(MAX_CONN_DEAD_ACTION_TIMEOUT)) {
				TrackLog.e(LOG_TAG, String.format(
						"%s: connection timeout(%d), now force close it",
						mBLEP.mMacAddress,mBLEP.getConnectingTime()));
				mBLEP.sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout, 0);
			}
		}	
	}
	
	
	/**
	 * Example: three failed scan starts within 15 min raise the CENTRAL_SCAN hint and restart the
	 * count. Once every tracker is connected, the hint is cleared with the CENTRAL_RESTART code,
	 * and the early return keeps a clear and a new raise out of the same tick.
	 */
	private void peroidCheckCenteralBlueError(long nowMs) {
	    // 如果所有链接上了，清除扫描问题提示。
	    if(allTrackConnected() && mPushScanFailMsg) {
	        mPushScanFailMsg= false;
	        this.clearCentralStat(nowMs);
	        this.startHintResetBluetooth(BLUE_RST_ERROR_TYPE_CENTRAL_RESTART, null);
	        return;
	    }
	    
		// 中心蓝牙参数校验
	    if (mStartScanFailedNum >= 3) {
	    	TrackLog.e(LOG_TAG, "Detected central blue srv scan error:" + mStartScanFailedNum);
	        this.startHintResetBluetooth(BLUE_RST_ERROR_TYPE_CENTRAL_SCAN, null);
	        mPushScanFailMsg = true;
	        this.clearCentralStat(nowMs);
	    }
	    
	    // 错误统计周期到期，重新统计
	    if (nowMs - mLastErrorStatTime > MAX_ERR_STATE_PEROID) {
	    	// Past the 15-minute window the count restarts even below 3, so failures spread out
	    	// over time do not add up.
	    	this.clearCentralStat(nowMs);
	    }
	}
	private void clearCentralStat(long nowMs){
		mStartScanFailedNum = 0;
		mLastErrorStatTime = nowMs;
	}
		
	
	/*******************************************************
	 * @description 定位完成后，标记未知Track为已上报
	 */
	class TrackUploadLocationListener implements TrackLocationMgr.TrackLocationSubscriber 
	{                               
        /**
         * A failed location is only logged; entries stay pending until a later result.
         */
        @Override
        public void updateLocation(LocatioinResult result) {
            if (result.mLocation != null) {
            	 startUploadUnknownTracks(result.mLocation);
            } else {
            	TrackLog.e(LOG_TAG, "Location failed in TrackUploadLocationListener");
            }
        }  
        
        /**
         * Threshold handed to Utils.isPositionSimlar. A tracker whose last reported position lies
         * within it of the new one is not reported again.
         */
        private static final double MIN_DISTANCEL_RPT_INTERVAL = 0.00001;
        /**
         * Marks each pending unknown tracker as reported, with the new position and time. Entries
         * already reported, and those whose position has not changed, are skipped and keep their
         * state.
         */
        private void startUploadUnknownTracks(Location location) {
	        ArrayList<String> mReportList = new ArrayList<String>(10);
	        UnknownTrackUploadInfo track;
	        
	        for (int i = 0; i < mWaitUploadTrackList.size(); i++) {
	        	track = mWaitUploadTrackList.get(i);
	        	if (track.mUploadCmp)
	        	    continue;
	        	
	        	if (track.mLastPosition != null && 
	        			Utils.isPositionSimlar(track.mLastPosition, location, MIN_DISTANCEL_RPT_INTERVAL)) {
	        		TrackLog.d(LOG_TAG, String.format(
	        				"unknown track(%s) postion is similar, stop report, oldlat:%f, oldlog:%f, newlat:%f, newlog:%f", 
	        				track.mMacAddress,
	        				track.mLastPosition.getLatitude(),
	        				track.mLastPosition.getLongitude(),
	        				location.getLatitude(),
	        				location.getLongitude()));
	        		continue;
	        	}
	        	
	        	TrackLog.d(LOG_TAG, String.format(
	        			"unknown track(%s) postion is location complete, start report, newlat:%f, newlog:%f",
	            		track.mMacAddress,
	            		location.getLatitude(),
	            		location.getLongitude()));
	            mReportList.add(track.mMacAddress);
	            track.mLastUploadTick = System.currentTimeMillis();
	            track.mUploadCmp = true;
	            track.mLastPosition = location;	            
	        }
	        if(mReportList.size() > 0) {

	        }
        }        
	}


	/**
	 * A MAC removes only its first matching entry, so that tracker can be reported afresh; a null
	 * MAC clears the whole list. Either way a rescan is asked 2 s later.
	 */
	void checkNeedRescan4Other(String mac) {
		if (mac != null) {
			for (int i = 0; i< mWaitUploadTrackList.size(); i++) {
				if (mWaitUploadTrackList.get(i).mMacAddress.equals(mac)) {
					mWaitUploadTrackList.remove(i);
					break;
				}
			}			
		}else{
			mWaitUploadTrackList.clear();
		}
		
		// 开始重新寻找系统中的蓝牙设备
		this.sendRescanMessage(EUserRescanEvent.EScan_For_Others, USER_TRACK_RESCAN_DELAY);
	}
	
	
	/**
	 * Returns true when the tracker should be located and reported: for a new MAC, or when its
	 * last upload is older than the minimum interval. Example in the foreground: uploaded at T, a
	 * sighting at T+4 min returns false, and one at T+6 min returns true and marks it pending
	 * again. An entry not yet uploaded (tick 0) returns false, so it is not queued twice.
	 */
	boolean addTrackToUnknownList(String mac) {
		long nowMs = System.currentTimeMillis();  
		// 设备已经存在列表中，上报间隔已到才需要再次上报
		UnknownTrackUploadInfo track ;
		for (int i = 0; i < mWaitUploadTrackList.size(); i++) {	
			track = mWaitUploadTrackList.get(i);
			if (track.mMacAddress.equals(mac)) {				
				int minPeriod = AppBackgroundRecord.shareInstance(this).isAppInBackGround() ?
						MIN_SAME_TRACK_UPLOAD_BK_INTERVAL_MS : MIN_SAME_TRACK_UPLOAD_FR_INTERVAL_MS;
				if (track.mLastUploadTick != 0 && nowMs - track.mLastUploadTick >= minPeriod) {
					track.mUploadCmp = false;
					return true;
				}
				return false;
			}
		}  
		
		
		// 添加到设备队列并且返回为真。
		track = new UnknownTrackUploadInfo();
		track.mLastUploadTick = 0;
		track.mMacAddress = mac;
		track.mUploadCmp = false;
		mWaitUploadTrackList.add(track);
		return true;
	}
	
	private void handleFoundUnknownTrack() {
		// Duplicate requests still queued are dropped, and one location request is made; its
		// result reaches TrackUploadLocationListener.
		mHandler.removeMessages(MSG_FOUND_UNKNOWN_TRACK);
		TrackLog.i(LOG_TAG, "handleFoundUnknownTrack start location unknown Tracks");
		if (!mLocationMgr.startLocation(mTrackUploadListener, MAX_LOCATION_UNKNOWN_TIMEOUT_MS)){
			TrackLog.e(LOG_TAG, "handleFoundUnknownTrack startLocation failed");
		}
	}

	
	/*******************************************************
	 * @description  被他人找到的Track信息
	 */
	private class FoundTrackInfo {
		/**
		 * Built by checkOtherFoundNtf from a push broadcast. mFoundTime is the raw time extra,
		 * turned into text by Utils.convertTimeStampToLiteral.
		 */
		public String mMacAddress;
		public String mTrackName;
		public Location mFoundLocation;
		public long                   mFoundTime;
	}
	
	private void handleTrackFoundByOther(FoundTrackInfo info) {
		// Pushes for MACs not owned are ignored; otherwise the tracker records the find and the
		// user is notified.
		TIBLEPerperal mBLEPer = mUserTrackMap.get(info.mMacAddress);
		if (mBLEPer == null)
			return;
		
		mBLEPer.notifyFoundByOther(info.mFoundLocation, info.mFoundTime);
		this.pushNotifyToUser(info);
	}	
	

	/**********************************************************
	 * @description   用户交互时，若有Track未链接且距上次扫描超过1分钟，则重新扫描
	 */
	public void onUserInteraction() {
		// The interaction time is stored before the login check, so low power mode ends even when
		// the rest is skipped. A rescan is asked only when some tracker is missing and the last
		// scan started over a minute ago.
		mLastInteractioinTime = System.currentTimeMillis();
		if ( !mPrefsManager.validUserLog()) {
			TrackLog.v(LOG_TAG, "onUserInteraction user not login, now return");
			return;
		}
		
		if (!this.allTrackConnected() && (System.currentTimeMillis() - mPairedScanCallback.getLastScanStartTime()) 
				> MIN_INTERFANCE_RESCAN_DISCONN_TIME_MS) {
			this.sendRescanMessage(EUserRescanEvent.EScan_User_Interact, USER_TRACK_RESCAN_DELAY);
			TrackLog.v(LOG_TAG, "onUserInteraction, now call rescan timer");
		}		
	}
	
	
	/**********************************************************
	 * @description 进入前后台时，根据当前扫描模式调整扫描参数
	 */
	public void onEnterBackground(boolean isEnter) {
		// Entering the background matters only while a low latency or balanced scan runs. That
		// scan is restarted 1 s later, and sendRescanMessage then picks low power because the app
		// is in the background. Returning to the foreground with a tracker missing starts a scan,
		// or restarts one not in low latency, and that scan then gets low latency.
		mLastInteractioinTime = System.currentTimeMillis();
		if ( !mPrefsManager.validUserLog()) {
			TrackLog.v(LOG_TAG, "onUserInteraction user not login, now return");
			return;
		}
		
		if (isEnter) {
			// 进入后台，快速扫描改为省电扫描
			if (mPairedScanCallback.isScanning()) {
				EUserScanMode scanMode = mPairedScanCallback.getmScanMode();				
				if ( scanMode == EUserScanMode.EScanLowLatencyMode || 
						scanMode == EUserScanMode.EScanBalanceMode) {
					this.sendRescanMessage(EUserRescanEvent.EScan_Enter_background, 1 * 1000);
				}
			}
		} else {
			// 进入前台，有Track未链接时改为快速扫描
			if (!allTrackConnected()) {
				if (mPairedScanCallback.isScanning()) {
					if (mPairedScanCallback.getmScanMode() != EUserScanMode.EScanLowLatencyMode)
						this.sendRescanMessage(EUserRescanEvent.EScan_Enter_foreground, USER_TRACK_RESCAN_DELAY);
				}else {
					this.sendRescanMessage(EUserRescanEvent.EScan_Enter_foreground, USER_TRACK_RESCAN_DELAY);		
				}
			}
		}
	}
	
	
	
	public void checkDataChgNeedSyncToSrv(long nowMs) {
	}
	
    /**
     * Callbacks for the pairing scan. A failure to start scanning is posted to the handler 100 ms
     * later, so the teardown runs on the handler thread.
     */
    class BluetoothBindScanCallback extends TrackBleScanCallback{

        public BluetoothBindScanCallback(String mThreadName) {
            super(mThreadName, BluetoothLeService.this);
        }

        @Override
        protected void bleScanTimeoutInd() {
            // A pairing scan that runs out cleans up pairing. Its own limit,
            // MAX_BIND_SCAN_TIMEOUT_MS (25 s), is shorter than the 30 s bind timeout.
            clear4PairingResource();
            // the pairing scan ended without a tracker: the screen that asked is told
            if (mScanResultListener != null)
                mScanResultListener.onFailed(ScanResultListener.DEVICE_SCAN_ERROR);
        }

        @Override
        public void onScanFailedCallback(int errorCode) {
            Message mMsg;
            mMsg = mHandler.obtainMessage(MSG_BIND_SCAN_FAILED);
            mMsg.arg1 = errorCode;
            mHandler.sendMessageDelayed(mMsg, 100);
        }

        @Override
        public void onScanCallback(BluetoothDevice device, String mDeviceName,
                int mRSSIValue, byte[] scanRecord) {
            String mac;
            BindingWaitTrack track;

            // A result is accepted only when the user is logged in, the name passes
            // Utils.isTrackNameValid, the MAC is not already owned, the central is in
            // Pair_Scanning and the RSSI is at least -60. For example, -65 is rejected and -55 is
            // queued.
            if (!mPrefsManager.validUserLog()) {
                TrackLog.e(LOG_TAG, "User not login.");
                return;
            }

            if (!Utils.isTrackNameValid(mDeviceName)) {
                TrackLog.e(LOG_TAG, String.format(
                        "Bind scan an unkown name devices, with name:%s, mac:%s",
                        mDeviceName, device.getAddress()));
                return;
            }
            mac = device.getAddress();
            TrackLog.d(LOG_TAG, "found an device during pairing scanning, mac:"
                    + mac + ", name:" + mDeviceName);


            if (mPrefsManager.isTrackExist(mac)) {
                TrackLog.e(LOG_TAG, "found an device that belong the use during bind scanning, mac:"
                        + mac);
                return;
            }

            // 仅在配对扫描状态下处理扫描结果
            if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning) {
                if (mPrefsManager.isTrackExist(mac)){
                    TrackLog.e(LOG_TAG, mac + ": found an exist iTrack during paring.");
                    return;
                }
                if (mRSSIValue < MIN_RSSI_PAIR_ACCEPTABLE) {
                    TrackLog.d(LOG_TAG, String.format(
                            "Found iTrack(MAC:%s), but RSSI is too small for binding(RSSI:%d).", mac,mRSSIValue));
                    return;
                }

                track = new BindingWaitTrack();
                track.mMacAddress = mac;
                track.mRSSIValue = mRSSIValue;
                mBindingWaitConnMacList.add(track);
                TrackLog.d(LOG_TAG, String.format(
                        "%s: found an iTrack(RSSI:%d) for binding, now start connecting:", mac, mRSSIValue));
                // Only the first accepted candidate schedules the connect, 3 s later. Candidates
                // found in the meantime wait in the list, and the strongest of them is chosen when
                // the message runs.
                if (mBindingWaitConnMacList.size() == 1)
                    mHandler.sendEmptyMessageDelayed(MSG_BIND_START_CONN_TRACK, BIND_CONN_AFTER_SCAN_MS);		    	    
            } else {
                TrackLog.e(LOG_TAG, String.format(
                        "%s: found an binding track that not in Central bind mode(%s), ignore it"
                        , mac, mCentralConnStatus.toString()));
            }
            return;
        }

    }
	
	
	
	
	/**********************************************************
	 * @description   用户Track扫描，扫描到的可链接Track加入等待链接列表
	 */
    class BluetoothUserScanCallback extends TrackBleScanCallback{

        public BluetoothUserScanCallback(String mThreadName) {
            super(mThreadName, BluetoothLeService.this);
        }

        @Override
        protected void bleScanTimeoutInd() {
            clear4UserScanTimeout();
        }

        @Override
        public void onScanFailedCallback(int errorCode) {
            // Counts toward the same failure window as failed starts in startPairedTrackScan.
            BluetoothLeService.this.mStartScanFailedNum++;
        }

        @Override
        public void onScanCallback(BluetoothDevice device, String deviceName,
                int RSSIValue, byte[] scanRecord) {
            String mac;
            TIBLEPerperal mBLEP;

            if ( !mPrefsManager.validUserLog()) {
                TrackLog.e(LOG_TAG, "User not login.");
                return;
            }

            if (!Utils.isTrackNameValid(deviceName)) {
                TrackLog.d(LOG_TAG, String
                        .format("scan an unkown name devices, name:%s, mac:%s", deviceName, 
                                device.getAddress()));
                return;
            }

            mac = device.getAddress();
            TrackLog.d(LOG_TAG, "found an device during user scanning, mac:" + mac + deviceName);
            // Only owned trackers matter. A blocked one, for which isTrackCanConnect is false, is
            // skipped until it may connect again.
            mBLEP = mUserTrackMap.get(mac);
            if (mBLEP == null)
                return;

            if (!mBLEP.isTrackCanConnect()) {
                TrackLog.d(LOG_TAG, String.format(
                        "Found an iTrack(%s) was belong to user but blocked, block time:%d",
                        mac, mBLEP.getTrackErrLastTime()));
                return;
            }

            // Results count only in Track_Scanning, so sightings during a connect or pairing are
            // dropped.
            if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning) {
                // 防止重复添加
                if (addUserTrack2WaitConnList(mac)) {
                    TrackLog.d(LOG_TAG, "found an device that belong to user during scanning, now ready for connect. mac:" + mac);
                    // Once every tracker that is not connected has been seen, connecting starts at
                    // once and any delayed start is replaced. Otherwise the first queued MAC
                    // starts a 5 s wait, which gives others time to be seen.
                    if (IsAllDisconnUserTrackScaned()) {
                        TrackLog.d(LOG_TAG, mac + ": BluetoothUserScanCallback found all disconn iTrack scaned, now start connect.");
                        mHandler.removeMessages(MSG_USER_START_CONN_TRACK);
                        mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
                    } else if (mUserWaitConnMacList.size() == 1) {
                        mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, USER_CONN_AFTER_SCAN_MS);
                    }
                }		    				
            } else {
                TrackLog.e(LOG_TAG, String.format(
                        "%s: found an user track that not in Central scan mode(%s), ignore it"
                        , mac, mCentralConnStatus.toString()));
            }

            return;
        }


        /**
         * Adds the MAC only once and returns true only if it was new, so repeat sightings trigger
         * nothing.
         */
        boolean addUserTrack2WaitConnList(String mac) {
            boolean found = false;
            for(int i = 0; i< mUserWaitConnMacList.size(); i++) {
                if(mac.equals(mUserWaitConnMacList.get(i))) {
                    found = true;
                    break;
                }
            }

            if(!found)
                mUserWaitConnMacList.add(mac);
            return !found;
        }


        /***
         * 检查所有未链接的Track设备是不是都已经扫描到了。
         */
        boolean IsAllDisconnUserTrackScaned() {
            TIBLEPerperal track;
            for(Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
                track = entry.getValue();
                // A track counts as still missing unless it is connected or its MAC is already
                // queued. An empty track map therefore counts as all scanned.
                if(track.getConnectionState().intValue() != TIBLEPerperal.EUser_Track_Connected &&
                        !Utils.isMacExistInList(mUserWaitConnMacList, track.mMacAddress))
                    return false;
            }
            return true;
        }
    };




    /**
     * Collects MACs that dropped, takes one location for all of them, saves it per tracker in
     * prefs and broadcasts it, then geocodes it for trackers whose position came without an
     * address.
     */
    class TrackDisconnLocationListener implements TrackLocationMgr.TrackLocationSubscriber, 
	    TrackLocationMgr.TrackGeocoderSubscriber{
	    /**
	     * MAC to the time it was added. Entries older than MAX_WAIT_LOCATION_TIME_MS when a
	     * location arrives are skipped, and the map is cleared after each location.
	     */
	    private HashMap<String, Long> mDisconnWaitingLocTrackMap = 
	            new HashMap<String, Long>(3);	
	    private static final int MAX_WAIT_LOCATION_TIME_MS = 10 * 60 * 1000;
	    
	    /**
	     * MACs whose geocoding was started here, so that geocoderLocation ignores results this
	     * listener did not ask for.
	     */
	    private HashMap<String, Long> mWaitGeoAddressMap = 
	            new HashMap<String, Long>(3);
	    
	    /**
	     * Adding a MAC again refreshes its time.
	     */
	    public void addLocationTrack(String deviceId) {
	        mDisconnWaitingLocTrackMap.put(deviceId, System.currentTimeMillis());
	    }
	    
	    public void clear() {
		    mDisconnWaitingLocTrackMap.clear();	
		    mWaitGeoAddressMap.clear();
	    }
	
	    /**
	     * Takes the first address line. If it is missing, builds one from thoroughfare,
	     * sub-thoroughfare and sub-locality, treating empty strings as absent: A, 12 and B give
	     * "A, 12, B", without the middle part "A, B", and without the thoroughfare just "B". With
	     * no sub-locality the address stays null. When no Address object came back, the result's
	     * plain text is used instead.
	     */
	    @Override
	    public void geocoderLocation(GeocoderResult result) {
	    	// 只处理本类发起的地址解析
	    	if(mWaitGeoAddressMap.get(result.mStrMacID) == null)
	    		return;
	    	
	    	String address = null;
	    	
	    	if (result.mGeocoderAddress != null) {
	    		String subLocality = null;
	    		String subThoroughfare = null;
	    		String thoroughfare = null;

	    		address = result.mGeocoderAddress.getAddressLine(0);
	    		if (address == null) {
	                subLocality = result.mGeocoderAddress.getSubLocality();
	                if ("".equals(subLocality)) {
	                    subLocality = null;
	                }
	                
	                thoroughfare = result.mGeocoderAddress.getThoroughfare();
	                if ("".equals(thoroughfare)) {
	                    thoroughfare = null;
	                }

	                subThoroughfare = result.mGeocoderAddress.getSubThoroughfare();

	                if ("".equals(subThoroughfare)) {
	                    subThoroughfare = null;
	                }
	                
	                // 拼凑地址信息
	                if (subLocality != null && thoroughfare != null && subThoroughfare != null) {
	                    address = thoroughfare + ", " + subThoroughfare + ", " + subLocality;
	                } else if (subLocality != null && thoroughfare != null) {
	                    address = thoroughfare + ", " + subLocality;
	                } else if (subLocality != null) {
	                    address = subLocality;
	                }
	    		}
	    	} else {
	    		address = result.mAddressString;
	    	}
	    	TrackLog.i(LOG_TAG, "Geoger location for disconnection track success:" + address);

	        double mLog = result.mLocation.getLongitude();
	        double mLat = result.mLocation.getLatitude();
	        
	    	// The stored position is saved again with the geocoded text, and receivers are told
	    	// with LOCATION_NTF_GET_ADDRESS.
	    	mPrefsManager.saveLastLostLocation(result.mStrMacID, mLog, mLat, address);
	    	
            Intent intent = new Intent(
                    BluetoothLeService.ACTION_TRACK_LOCATION_STATUS_CHG);
            intent.putExtra(
                    BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS,
                    result.mStrMacID);  
            intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, 
            		BluetoothLeService.LOCATION_NTF_GET_ADDRESS);
            intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA1, address);
            sendBroadcast(intent);
	    } 


	    /*******************************************************
	     * @description 断开时定位完成，存储位置并通知界面，无地址时启动地址解析
	     */
        @Override
        public void updateLocation(LocatioinResult result) {
             // An invalid position returns early and leaves the waiting MACs for the next
             // location.
             String location = "";	       	

            Location mLocation = result.mLocation;
            if (!Utils.isLocationValid(mLocation)) {
                TrackLog.e(LOG_TAG, "Location failed in disconnection");
                return;
            }
            
            // Only an AMapLocation can carry its own address. City, street and place name are
            // joined without separators, each only when non-null, and only when the address itself
            // is non-null.
            if (mLocation.getClass() == AMapLocation.class) {
                AMapLocation amap = (AMapLocation) result.mLocation;
                String address = amap.getAddress();
                if (address != null) {
                	if(amap.getCity()!= null)
                		location += amap.getCity();
                	if(amap.getStreet()!= null)
                		location += amap.getStreet();
                	if(amap.getPoiName()!= null)
                		location += amap.getPoiName();	                	 
                }
            }  
            
            long nowMs = System.currentTimeMillis();
            ArrayList<String> mReportList = new ArrayList<String>(3);            
            // Every waiting MAC gets the same position. With address text it is broadcast as
            // GPS_2_ADDRESS. Without text it is broadcast as GPS with an empty string, and
            // geocoding is started for that MAC.
            for(Map.Entry<String, Long> entry : mDisconnWaitingLocTrackMap.entrySet()) {
                // 等待定位超过10分钟的Track不再处理
                if ((nowMs - entry.getValue().longValue()) > MAX_WAIT_LOCATION_TIME_MS)
                    continue;
                String track = entry.getKey();
                mReportList.add(track);
                // 记录最后一次断开的位置
                mPrefsManager.saveLastLostLocation(track, mLocation.getLongitude(),
                        mLocation.getLatitude(), location);	
                
                if(!location.equals("") ) {
                    Intent intent = new Intent(
                            ACTION_TRACK_LOCATION_STATUS_CHG);
                    intent.putExtra(
                            BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS,
                            track);
                    intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, 
                    		BluetoothLeService.LOCATION_NTF_GET_GPS_2_ADDRESS);
                    intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA1, location);
                    sendBroadcast(intent);                   
                } else {
	            	 Intent intent = new Intent(
		             		ACTION_TRACK_LOCATION_STATUS_CHG);
		             intent.putExtra(
		             		BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS,
		             		track);
		             intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA, 
		             		BluetoothLeService.LOCATION_NTF_GET_GPS);
		             intent.putExtra(BluetoothLeService.INTENT_EXTRA_DATA1, "");
		             sendBroadcast(intent);
                    TrackLog.i(LOG_TAG, "Start disconnection track geocode location for:" + track);
                    mLocationMgr.startGeocoderLocation(track, mLocation, this);
                    mWaitGeoAddressMap.put(track, nowMs);
                }
            }
            // Cleared after each location, expired entries included, so one disconnect leads to
            // one location per MAC.
            mDisconnWaitingLocTrackMap.clear();
        }


        public void startDisconnLocationGeocoder(String track) {
            // Works from the stored last lost location, so an address can be resolved later
            // without a new location request. An invalid stored location does nothing.
            Location mLocation = mPrefsManager.getLastLostLocation(track);
            if(Utils.isLocationValid(mLocation)){
	    		long nowMs = System.currentTimeMillis();
	    		mWaitGeoAddressMap.put(track, nowMs);
	            TrackLog.i(LOG_TAG, "startDisconnLocationGeocoder for device:" + track);
	            mLocationMgr.startGeocoderLocation(track, mLocation, this);       	            	
            }
        }
	}		
	
	/**
	 * One pending disconnect alert; handleDisconnAlert reads only its MAC.
	 */
	private class WaitAlertTrackInfo {
		public String mMacAddress;
		public long mDisConnTick; // 断开时间
		public boolean mNeedAlert;
	}
	
	/**
	 * mLastUploadTick is 0 until the first report. mUploadCmp is true once reported and turns
	 * false when addTrackToUnknownList allows another report. mLastPosition is the position last
	 * reported.
	 */
	private class UnknownTrackUploadInfo {
		public String mMacAddress;
		public long   mLastUploadTick;
		public boolean mUploadCmp;
		public Location mLastPosition;
	}
		
	
	public boolean isDeviceSupportDisconnAlarm(String mac) {
		TIBLEPerperal chgTrack = mUserTrackMap.get(mac);
		return chgTrack.isDevSupportDisconnAlert();
	}	
	
	
	/*******************************************************
	 * @description  播放断开报警并通知用户
	 */		
	private synchronized void handleDisconnAlert() {
		// Runs from the alarm broadcast and from the handler message, whichever comes first. All
		// pending alerts share one sound and one notification naming the MAC added last, and then
		// the list is emptied: two trackers that drop 5 s apart give one alert naming the second.
		// An empty list does nothing, so the later of the two timers is harmless.
		if (!mWaitAlertTrackList.isEmpty() ) {
			int alertTime = mPrefsManager.getAlertTime();
			AlertPlayer player = AlertPlayer.singleInstance(this);
			String toneFileName = mPrefsManager.getAlertToneFileName();
			player.playAlertSound(alertTime,toneFileName);
			
			this.pushNotify2User(mWaitAlertTrackList.getLast().mMacAddress, EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED);
			mWaitAlertTrackList.clear();
		}
	}	
	
	
	/**
	 * Two timers guard one alert: a handler message at 13 s and a wake-up alarm at 15 s, and
	 * whichever fires first cancels the other before alerting. Each call adds another handler
	 * message and replaces the alarm.
	 */
	public void addBackgroundDisconnAlertTimer(String mac) {
		long nowMs = System.currentTimeMillis();
		WaitAlertTrackInfo track = new WaitAlertTrackInfo();
		track.mMacAddress = mac;
		track.mDisConnTick = nowMs;
		mWaitAlertTrackList.add(track);
		// 启动定时器
		mHandler.sendEmptyMessageDelayed(MSG_DISCONN_DELAY_ALERT, 
				TRACK_ALERT_DELAY_TIME_MS - 2 * 1000);
		this.startBackgroundTimer(ACTION_DISCONN_DELAY_ALERT, TRACK_ALERT_DELAY_TIME_MS);
		TrackLog.i(LOG_TAG, String.format(
				"start an delay background alert timer, delay time:%d",
				TRACK_ALERT_DELAY_TIME_MS));
	}

	
	/**********************************************************
	 * @description  Track恢复链接，取消等待中的报警
	 */
	public boolean removeBackgroundDisconnAlertTrack(String mac) {

        // 去除掉通知
        mNotificationManager.cancel(mac, NOTIFICATION_ID_TRACK_DISCONNECTED);
		// Removes the first pending alert for this MAC and returns true if there was one. The
		// timers stay armed; if the list is now empty they do nothing when they fire.
		Iterator<WaitAlertTrackInfo> iter = mWaitAlertTrackList.iterator();
		while (iter.hasNext()) {
			if (iter.next().mMacAddress.equals(mac)) {
				iter.remove();
				return true;
			}
		}
		return false;
	}

    /**
     * Queues the MAC for the next disconnect location and asks for one within 30 s; the result is
     * handled in TrackDisconnLocationListener.updateLocation.
     */
    public void startDisconnLocation(String mac) {
        mTrackDisconnListener.addLocationTrack(mac);
        if (!mLocationMgr.startLocation(mTrackDisconnListener, MAX_LOCATION_TIMEOUT_MS)){
            TrackLog.e(LOG_TAG, "start handleConnDisconnInd failed");
        } else {
            TrackLog.d(LOG_TAG, "start handleConnDisconnInd location for iTrack:" + mac);
        }
    }	
	
	
	private String mLastDisconnTrackMac;	
	
	
	private void featchDeclareLostTrackGps(String mac) {
	}
	
	/*******************************************************
	 * @description 定时查询挂失Track，省电模式下间隔更长
	 */
	private void QuyLostTrackTimer(Boolean isScreenOn, long nowMs) {
		// The caller passes isScreenOn as the opposite of low power mode. mLastQuyLostTime starts
		// at 0, so the first tick always runs the check.
		long quyInterval = isScreenOn ? 
				MAX_NOPOWER_SAVE_MODE_QUY_DECLARE_INTERVAL : 
					MAX_POWER_SAVE_MODE_QUY_DECLARE_INTERVAL;
		if ( (nowMs - this.mLastQuyLostTime) > quyInterval) {
	    	TIBLEPerperal mBLEP;
	    	for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
	    		mBLEP = entry.getValue();
    			// Only tracks declared lost are queried. The query runs at most every 5 min, or
    			// every 40 min when the screen is treated as off.
    			if (mBLEP.getConnectionState().intValue() == TIBLEPerperal.EUser_Track_DeclareLost) {
    				this.featchDeclareLostTrackGps(mBLEP.mMacAddress);
    			}
	    	}
		    
		    this.mLastQuyLostTime = nowMs;
		}
	}
	
	
	
	public void pushNotify2User(String mac, EPushNotifyType type) {
		// getTrackName returns an empty string for an unknown MAC, and the text then starts with a
		// space. Disconnect and reconnect notices share NOTIFICATION_ID_TRACK_DISCONNECTED, so the
		// reconnect notice replaces the disconnect one.
		String name = getTrackName(mac);
		if (name != null) {
			name += " ";
			if (type == EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED) {
				name += this.getString(R.string.TrackHasDisconnected);
                // Records that a disconnect notice was shown, so only those trackers later get a
                // reconnect notice.
                mDisconnNtfSet.add(mac);
				pushNotification(name, NOTIFICATION_ID_TRACK_DISCONNECTED);
			} else if (type == EPushNotifyType.E_PUSH_NOTIFY_CONNECTED) {
                // 只有之前通知过断开，才弹出恢复信息。
                if (mDisconnNtfSet.remove(mac))
                    pushNotification(name + this.getString(R.string.TrackHasConnected), NOTIFICATION_ID_TRACK_DISCONNECTED);
            }
			else if (type == EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS) {
				name += this.getString(R.string.TrackhasCalling);
				pushNotification(name,NOTIFICATION_ID_TRACK_KEYPRESS);
			}
		}			
	}
	
	
    private Set<String> mDisconnNtfSet = new HashSet<String>(5);	
    
	/**
	 * Uses a fixed notification id, so a newer find replaces an older one. Tapping it opens
	 * FoundByOthersActivity with the MAC and the time text.
	 */
	private void pushNotifyToUser(FoundTrackInfo foundTrack) {
		
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(this, CHANNEL_APP_NTF_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setContentTitle(this.getString(R.string.track_hint_app));
		String timeAgo = Utils.convertTimeStampToLiteral(foundTrack.mFoundTime);
		builder.setContentText(this.getString(R.string.your_track_is_found_by_others_at, foundTrack.mTrackName, timeAgo));
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setDefaults(Notification.DEFAULT_SOUND);		
		TrackLog.d(LOG_TAG, foundTrack.mMacAddress + ":fetch lost track's location by other success." + timeAgo);
		
		Intent detailIntent = new Intent(this, FoundByOthersActivity.class);
		detailIntent.putExtra(FoundByOthersActivity.EXTRA_TRACK_ADDRESS, foundTrack.mMacAddress);
		detailIntent.putExtra(FoundByOthersActivity.EXTRA_TRACK_TIME, timeAgo);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// those of the latest find.
		PendingIntent detailPendingIntent = PendingIntent.getActivity(this, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(detailPendingIntent);
		mNotificationManager.notify(NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS, builder.build());
	}		
	
	
	/**
	 * This getter and the ones below answer an unknown MAC with false or an invalid value instead
	 * of failing.
	 */
	public boolean isTrackConnected(String trackAddress) {
		TIBLEPerperal track = mUserTrackMap.get(trackAddress);
		if (track == null)
			return false;
		return track.isConnected();
	}
	
	

	public boolean startReadBattery(String trackAddress) {
		TIBLEPerperal track = mUserTrackMap.get(trackAddress);
		if (track == null)
			return false;
		return track.readBattery();
	}
	
	
	public boolean isTrackConnecting(String trackAddress) {
		TIBLEPerperal track = mUserTrackMap.get(trackAddress);
		if (track == null)
			return false;
		return track.isConnecting();
	}
	
	
	/**********************************************************
	 * @description  返回当前设备的连接状态
	 */
	public int getTrackStatus(String deviceValue) {
		TIBLEPerperal mBLEPer = mUserTrackMap.get(deviceValue);
		if(mBLEPer == null) {
			// An unknown MAC reports disconnected, an invalid RSSI and battery or version 0
			// instead of failing.
			return TIBLEPerperal.EUser_Track_Disconnected;
		}
		return mBLEPer.getConnectionState().intValue();
	}
	
	
	public String getTrackName(String deviceValue) {
		TIBLEPerperal mBLEPer = mUserTrackMap.get(deviceValue);
		if(mBLEPer == null)
			return "";
		return mBLEPer.getTrackName();
	}


	public int getTrackRSSI(String deviceValue) {
		TIBLEPerperal mBLEPer = mUserTrackMap.get(deviceValue);
		if(mBLEPer == null)
			return TIBLEPerperal.INVALID_RSSI_LEVEL;
		return mBLEPer.getRSSILevel();
	}
	
	
	public int getBatteryLevel(String deviceValue) {
		TIBLEPerperal mBLEPer = mUserTrackMap.get(deviceValue);
		if(mBLEPer == null) {
			TrackLog.e(LOG_TAG, deviceValue + ":not found for during getBatteryLevel");
			return TIBLEPerperal.INVALID_BATTERY_LEVEL;
		}
		return mBLEPer.getBatteryLevel();
	}
	
	
	public int getHardwareVersion(String deviceValue) {
		TIBLEPerperal mBLEPer = mUserTrackMap.get(deviceValue);
		if(mBLEPer == null) {
			return TIBLEPerperal.INVALID_VERSION;
		}
		return mBLEPer.getHardVersion();
	}	
	
	
	/*******************************************************
	 * @description 用户主动删除Track，延时关闭其链接
	 */
	public boolean unbindTrackR(String deviceValue) {
		// The unbind command is started while the tracker is still in the map. Removing it
		// afterwards makes later connection messages for it be ignored, and the error hint is
		// worked out again without it. Its link is closed 3 s later, and one delayed run closes
		// every tracker queued by then.
		TrackLog.i(LOG_TAG, deviceValue + ":unbindTrackR");
		TIBLEPerperal mBLEP = mUserTrackMap.get(deviceValue);
		if (mBLEP == null) {
			TrackLog.i(LOG_TAG, deviceValue + ":not found for during unbindTrackR");
			return false;
		}
		
		mBLEP.startUnbindTrackR();
		mBLEP = mUserTrackMap.remove(deviceValue);
		mUserWaitRmvMacList.add(mBLEP);
		// 刷新错误提示
		this.notifyNewTrackUnFetalErr(deviceValue);
		mHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				while(mUserWaitRmvMacList.size() > 0) 
					mUserWaitRmvMacList.remove(0).closeConnection();
			}
		}, 3 * 1000);
		return true;
	}
	
	
	/**
	 * Only a connected tracker can ring; false means the MAC is unknown or the tracker is not
	 * connected.
	 */
	public boolean ringTrackR(String deviceValue, boolean status) {
		TIBLEPerperal mBLEP = mUserTrackMap.get(deviceValue);
		if (mBLEP == null)
			return false;
		// 当设备未连接，不允许此命令发送
		if(!mBLEP.isConnected()) {
			return false;
		}
		mBLEP.startRing(status);	
		return true;
	}
	
	
	public void updateTrackAlertMode(String mac) {
		TIBLEPerperal mBLEP = mUserTrackMap.get(mac);
		if (mBLEP == null)
			return ;
		mBLEP.startUpdateSleepModeInd(false);	
	}
	

	/**
	 * The closed flag is saved only when the tracker is connected and the turn-off command
	 * started.
	 */
	public boolean turnOffTrackR(String deviceValue) {
		TrackLog.i(LOG_TAG, deviceValue + "turnOffTrackR");
		TIBLEPerperal track = mUserTrackMap.get(deviceValue);
		if (track == null) {
			TrackLog.i(LOG_TAG, deviceValue + ":not found for turnOffTrackR");
			return false;
		}
		
		if(!track.isConnected())
			return false;
		
		if (track.startTurnOffTrackR()) {
			mPrefsManager.saveClosedTrack(deviceValue, true);
			return true;
		}else{
			return false;
		}				
	}

	public boolean startCfgDisconnAlert(String trackAddress, boolean isEnable) {
		TrackLog.i(LOG_TAG, trackAddress + "startCfgDisconnAlert");
		TIBLEPerperal track = mUserTrackMap.get(trackAddress);
		return track.startCfgDisconnAlert(isEnable);
	}
	
	
	/**
	 * true starts periodic RSSI reads and false stops them; the return is false only for an
	 * unknown MAC.
	 */
	public boolean startReadRssiRepeat(boolean isEnable, String deviceValue) {
		TIBLEPerperal mBLEPer = mUserTrackMap.get(deviceValue);
		if(mBLEPer == null) {
			TrackLog.e(LOG_TAG, deviceValue + ":not found for during startReadRssiRepeat");
			return false;
		}
		if (isEnable) {
			mBLEPer.startPeriodReadRSSI();
		}else{
			mBLEPer.stopPeriodReportRSSI();
		}
		return true;
	}
	

	
	
	/**
	 * An empty map counts as all connected.
	 */
	private boolean allTrackConnected() {
		for(Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			if(!entry.getValue().isConnected())
				return false;
		}
		return true;
	}
	
	
	/*******************************************************
	 * @description  返回配对成功的Track地址
	 */
	public String getAddingDeviceAddress() {
		// Non-null only between a successful pairing and addPairTrackSuccess or a cancel.
		if ( mPairSuccBlePerp != null) {
			return mPairSuccBlePerp.mMacAddress;
		} else {
			return null;
		}
	}
	
	private void notifyScanSuccess() {
		if (mScanResultListener != null) {
			mScanResultListener.onSuccess();
		} else {
			TrackLog.e(LOG_TAG, "mScanResultListener is null in notifyScanSuccess()");
		}
	}
	
	
	/**
	 * The tracker must already be stored in prefs, because its name is read from there. The winner
	 * joins mUserTrackMap as a user tracker, and the listener is dropped even when there was no
	 * winner.
	 */
	public void addPairTrackSuccess() {
		if (mPairSuccBlePerp != null) {
		    TrackLog.d(LOG_TAG, String.format(
                "addPairTrackSuccess receive an Track added from User(CenteralState:%s)", mCentralConnStatus.toString()));
			mUserTrackMap.put(mPairSuccBlePerp.mMacAddress, mPairSuccBlePerp);
			TrackR track = mPrefsManager.getTrack(mPairSuccBlePerp.mMacAddress);
			mPairSuccBlePerp.setTrackName(track.getTrackName());
			mPairSuccBlePerp.startChgToUserTrack();
			mPairSuccBlePerp = null;	
		}
		mScanResultListener = null;   
	}
	
	
	/**********************************************************
	 * @description 用户取消配对，停止扫描并关闭所有配对链接
	 */
	public void cancelPairingAction() {		
	    TrackLog.d(LOG_TAG, String.format(
                "cancelPairingTrack receive an cancel pair command from User(CenteralState:%s)",
                mCentralConnStatus.toString()));
		// Stops whichever pairing step runs; in the connecting and other states any winner is also
		// closed. The listener is dropped last, so timeout paths that check it for null report
		// nothing later.
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning) {
		    TrackLog.d(LOG_TAG, String.format(
                    "cancelPairingTrack stop pairing scan(CenteralState:%s)",
                    mCentralConnStatus.toString()));
			mPairingScanCallback.stopBleScan();
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		} else if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting) {
			// 绑定Track，需要断开所有链接。
			this.cancelPairingTrackConnecting();
			mBindingWaitConnMacList.clear();
			mBinddingTrackMap.clear();
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			if (mPairSuccBlePerp != null) {
				mPairSuccBlePerp.closeConnection();
				mPairSuccBlePerp = null;
			}
		} else {
			this.cancelPairingTrackConnecting();	
			mBindingWaitConnMacList.clear();
			mBinddingTrackMap.clear();
			if (mPairSuccBlePerp != null) {
				mPairSuccBlePerp.closeConnection();
				mPairSuccBlePerp = null;
			}
		}
	    mScanResultListener = null;		    
	}

	/**
	 * The notification id doubles as the "type" extra for MainActivity and the NTF_TYPE extra for
	 * the dismiss receiver. Request code 0 with FLAG_UPDATE_CURRENT makes every tap intent the
	 * same PendingIntent, so the extras of the latest notification apply to all of them.
	 */
	public void pushNotification(String ntf, int ntfId) {
	    Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_APP_NTF_ID);
        }else{
            builder = new Notification.Builder(this);
        }
		builder.setContentTitle(this.getString(R.string.track_hint_app));
		builder.setContentText(ntf);
		builder.setSmallIcon(R.drawable.ble_connection_ntf);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		Intent detailIntent = new Intent(this, MainActivity.class);
		detailIntent.putExtra("type", ntfId);		
		PendingIntent pending_intent = PendingIntent.getActivity(this, 0, detailIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pending_intent);

		//set the message for canceled notification intent
		Intent deleteIntent = new Intent(this, NotificationCancelReceiver.class);
		deleteIntent.setAction("notification_cancelled");
		deleteIntent.putExtra(NotificationCancelReceiver.NTF_TYPE, ntfId);

		// FLAG_ONE_SHOT lets the dismiss broadcast be sent only once.
		PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT);
		builder.setDeleteIntent(pendingIntentClose);
		mNotificationManager.notify(ntfId, builder.build());
	}
	
	
	/**
	 * Runs on the main thread. Bluetooth state changes and pushes about found trackers are posted
	 * to the handler; the other actions are handled in place.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			final String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing state extra reads as STATE_OFF, and the turning-on and turning-off
				// states are ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
					TrackLog.d(LOG_TAG,	"Detected Blue tooth is turn on, now start scan iTrack");
					Message msg = mHandler.obtainMessage(MSG_BLUE_SRV_CHANGE);
					msg.obj = true;
					mHandler.sendMessage(msg);
				}else if (state == BluetoothAdapter.STATE_OFF){
					TrackLog.e(LOG_TAG,	"Blue tooth is off, now cancel pending action: connecting, alerting");
					Message msg = mHandler.obtainMessage(MSG_BLUE_SRV_CHANGE);
					msg.obj = false;
					mHandler.sendMessage(msg);
				}
			} else if ("com.mivevex.bluetooth.le.START_CAMERA_EVT".equals(action)) {
				boolean isOpen = intent.getBooleanExtra("com.mivevex.bluetooth.le.CAMERA_PARA_1", false);
				String devAddr = intent.getStringExtra("com.mivevex.bluetooth.le.CAMERA_PARA_2");
				if (devAddr != null) {
					setTakePictureMode(devAddr, isOpen);
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // Only a Wi-Fi disconnect matters; each tracker then checks whether a
                // leave-safe-zone delayed alert is due.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = info.getState();
                // 只有当前网络状态为DISCONNECTED的时候才执行
                if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                	checkNeedDelayAlert();
                } 				
			}else if(ACTION_DISCONN_DELAY_ALERT.equals(action)) {
				TrackLog.i(LOG_TAG,	"receive disconn alert action in alarm receiver");
				// The alarm fired first, so the pending handler message is removed before
				// alerting.
				mHandler.removeMessages(MSG_DISCONN_DELAY_ALERT);
				handleDisconnAlert();
			} else if(ACTION_USER_LOGOUT.equals(action)) {
				// Logout drops all tracker state before the service stops itself.
				clearUserTracksInfo();
				stopSelf();
			} else if(ACTION_RCV_OTH_FOUND_NTF.equals(action)) {
				TrackLog.i(LOG_TAG, "receiver other found track ntf:" + action);
				checkOtherFoundNtf(intent);
			} else if(ACTION_RCV_SCAN_OTH_TRACK_NTF.equals(action)) {
				TrackLog.i(LOG_TAG, "receiver need rescan, now start scan:" + action);
				String devMac = intent.getStringExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
				checkNeedRescan4Other(devMac);
			} else if (AppBackgroundRecord.ACTION_ENTER_FORE_GROUND.equals(action)) {
				TrackLog.i(LOG_TAG, "app action enter foreground:" + action);
				onEnterBackground(false);
			} else if(AppBackgroundRecord.ACTION_ENTER_BACK_GROUND.equals(action)) {
				TrackLog.i(LOG_TAG, "receiver backround message:" + action);				
				onEnterBackground(true);
			} else if (AppBackgroundRecord.ACTION_ON_USER_INTERACTION.equals(action)) {
				onUserInteraction();
			}
		}
	};	
	
	
	/**
	 * Reads longitude from INTENT_EXTRA_DATA1, latitude from INTENT_EXTRA_DATA2 and the find time
	 * from INTENT_EXTRA_DATA, where -1 means missing. The push is dropped unless MAC, coordinates
	 * and time are valid and the tracker is declared lost in prefs; the rest runs on the handler.
	 */
	private void checkOtherFoundNtf(Intent intent) {
		String devAddr = intent.getStringExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
		float longitude = intent.getFloatExtra(INTENT_EXTRA_DATA1, 0.0f);
		float latitude = intent.getFloatExtra(INTENT_EXTRA_DATA2, 0.0f);
		long timeAgo = intent.getLongExtra(INTENT_EXTRA_DATA, -1);
		
		TrackLog.e(LOG_TAG, String.format(
				"receive lost track's location push message, mac:%s, lat:%f, log:%f, time:%d." ,
				devAddr, latitude, longitude, timeAgo));
		
		if(devAddr == null ||!Utils.isLocationValid(longitude, latitude) || timeAgo == -1) {
			TrackLog.e(LOG_TAG, String.format(
					"receive an invalid location push message, mac:%s, lat:%f, log:%f, time:%d." ,
					devAddr, latitude, longitude, timeAgo));
			return ;
		}

		if (!mPrefsManager.isDeclaredLost(devAddr)) {
			TrackLog.e(LOG_TAG, String.format(
					"receive lost track's push but not declare, mac:%s, lat:%f, log:%f, time:%d." ,
					devAddr, latitude, longitude, timeAgo));
			return ;
		}
		
		// The coordinates arrive as floats and are widened into a Location tagged with the network
		// provider.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		
		FoundTrackInfo track = new FoundTrackInfo();
		track.mTrackName = this.getTrackName(devAddr);
		track.mFoundLocation = location;
		track.mMacAddress = devAddr;
		track.mFoundTime = timeAgo;
		Message msg = mHandler.obtainMessage(MSG_TRACK_FOUND_BY_OTHER);
		msg.obj = track;
		mHandler.sendMessage(msg);
	}

	public void cancelBackgroundTimer(String name) {
		TrackLog.v(LOG_TAG, String.format(
				"cancelBackgroundTimer, timer:%s", name));
		// Builds a PendingIntent equal to the one startBackgroundTimer set (same action, request
		// code 0), which lets the alarm be matched and canceled.
		PendingIntent intent = PendingIntent
				.getBroadcast(this, 0, new Intent(name), 0);
		mAlarmManager.cancel(intent);
	}
	
	
	public void startBackgroundTimer(String name, int delayMs) {
		PendingIntent intent = PendingIntent
				.getBroadcast(this, 0, new Intent(name), 0);
		// RTC_WAKEUP fires at wall-clock time and wakes the device; setting the same action again
		// replaces the earlier alarm.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + delayMs, intent);
	}
	
	
	// 事件回调监听
	public interface ScanResultListener {
		/**
		 * Error codes passed to onFailed. DEVICE_SCAN_ERROR follows a scan failure or a bind
		 * timeout, and DEVICE_CONN_ERROR follows failed candidate connections.
		 */
		public static final int DEVICE_CONN_AUTH_FAILED = 1;
		public static final int DEVICE_CONN_ERROR = 2;
		public static final int DEVICE_SCAN_ERROR = 3;

		public void onSuccess();

		public void onFailed(int errorType);

		public void onConnectionStart();
	}

	
	public void setTakePictureMode(String trackAddress, boolean isEnable) {
		TIBLEPerperal mBLEP = mUserTrackMap.get(trackAddress);
		if (mBLEP == null)
			return;		
		mBLEP.setTakePictureMode(isEnable);
	}

	
	/**
	 * Declares or revokes the lost state on the tracker depending on isLost. Returns false for an
	 * unknown MAC, otherwise the tracker's own result.
	 */
	public boolean startDeclareLost(boolean isLost, String macAddress, Activity activity) {
		TIBLEPerperal mBLEP = mUserTrackMap.get(macAddress);
		if (mBLEP == null)
			return false;
		return isLost ? mBLEP.startDeclareLost(activity) : mBLEP.startRevokeDeclareLost(activity);
	}

    /**
     * Id 1 is taken by ONGOING_NOTIFICATION for the foreground notice.
     */
    public static final int NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS           = 2;
    public static final int NOTIFICATION_ID_TRACK_DISCONNECTED               = 3;
    public static final int NOTIFICATION_ID_TRACK_KEYPRESS                   = 4;
    public static final int NOTIFICATION_ID_TRACK_MOVED                      = 5;
    public static final int NOTIFICATION_ID_PHONE_POWER_SAVE_MODE            = 6;


	private void reInitUserTrackInfo() {
		// Rebuilds only when the stored tracker ids differ from those in memory. A rebuild drops
		// all links, pairing and alert state and creates new scan callbacks.
		if (!this.checkIfTracksCfgChg()) {
			TrackLog.i(LOG_TAG, "Detected cfg data is not change, not need renew");
			return;
		}
		TrackLog.w(LOG_TAG, "Detected cfg data has change, not renew data");
		this.clearUserTracksInfo();
		this.initUserTracksInfo();
	}


	@Override
	public void onDestroy() {
		TrackLog.e(LOG_TAG, "Bluetooth services onDestory, now quit services");
		super.onDestroy();
		// mIntentFilter is set only when onCreate got as far as the receiver, so it guards the
		// unregister. The stopped broadcast goes out only while a user is still logged in, so a
		// logout does not send it.
		if (mPrefsManager != null) {
			mPrefsManager.removePrefsListener(this);
		}
		if (mIntentFilter != null) {
			unregisterReceiver(mReceiver);
			mIntentFilter = null;
		}
		this.clearUserTracksInfo();
		if (mPrefsManager.isAllowedBkgRunning()) {
			this.stopForeground(true);
		}
		if (mPrefsManager.validUserLog()) {
			this.sendBroadcast(new Intent("com.mivevex.app3.ServiceStopped"));
		}
	}


	/*******************************************************
	 * @description 读取用户Track，创建扫描回调并启动首次扫描
	*/
	private boolean initUserTracksInfo() {
		// Trackers must load before the scan callbacks are created. The state then starts Idle,
		// the tick period is set to 45 s, and the first rescan is asked 2 s later.
		if (!this.readTrackFromDb()) {
			TrackLog.w(LOG_TAG, "readTrackFromDb failed");
			return false;
		}
		
		mPairingScanCallback = new BluetoothBindScanCallback("BindScan");
		mPairingScanCallback.init();
		
		mPairedScanCallback = new BluetoothUserScanCallback("UserScan");
		mPairedScanCallback.init();
		
		mLastQuyLostTime = 0;
		mLastCentralConnStatusChgTime = 0;
		mCentralConnStatus = ECentralBlueState.ECentral_Dev_Idle;
		this.mRepeatTimerPeriod = 0;
		// This only records the period; MSG_BKG_CALL_TIMER is scheduled when repeatTimerCallback
		// runs.
		this.startRepeatCallbackTimer(FAST_SRV_TIMER_PERIOD, true);
		
		this.sendRescanMessage(EUserRescanEvent.EScan_User_App_init, USER_TRACK_RESCAN_DELAY);
		TrackLog.w(LOG_TAG, "Init all user track resource info complete");		
		return true;	
	}
	
	/*******************************************************
	 * @description 清除所有用户Track资源
	 */
	private void clearUserTracksInfo() {
		// The repeating alarm is stopped first. The state is set to Idle directly rather than
		// through updateCentralState, so its time stamp is not refreshed.
		this.stopRepeatAlarmTimer();
		// The scan callbacks are created only after the adapter check in onCreate, and only when
		// the track ids could be read. Without them they are not touched.
		if (mBluetoothAdapter != null && mPairedScanCallback != null) {
			mPairedScanCallback.clear();
			mPairingScanCallback.clear();
			// 断开所有链接
			this.cancelPairedTrackConnecting();
			this.cancelPairingTrackConnecting();
		}	
		mUserTrackMap.clear();
		mUserWaitConnMacList.clear();
		mTrackDisconnListener.clear();
		mWaitUploadTrackList.clear();
		mWaitAlertTrackList.clear();
		mBinddingTrackMap.clear();
		mBindingWaitConnMacList.clear();
		mPairSuccBlePerp = null; 	
		mStartScanFailedNum = 0;
		mLastErrorStatTime = 0;
		mCentralConnStatus = ECentralBlueState.ECentral_Dev_Idle;			
		TrackLog.w(LOG_TAG, "Clear all user track resource info complete");	
	}
	
	
	/*******************************************************
	 * @description  切换到前台运行模式
	 */
    private void goForeground(String text) {
        // On newer releases the notice uses the running channel and an immutable PendingIntent; on
        // older ones it uses the plain builder with a ticker. Both post id ONGOING_NOTIFICATION
        // and open MainActivity in a fresh task.
        if (Utils.isOPhone()) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                    mainIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, CHANNEL_APP_RUNNING_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ble_server_running)
                    .setContentIntent(pIntent).build();
            startForeground(ONGOING_NOTIFICATION, notification);
        } else {
            Notification.Builder builder = new Notification.Builder(this);
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
            builder.setTicker(text);
            builder.setSmallIcon(R.drawable.ble_server_running);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(getString(R.string.track_hint_app));
            builder.setContentText(text);
            Notification notification = builder.build();

            startForeground(ONGOING_NOTIFICATION, notification);
        }
    }

	
	/*******************************************************
	 * @description 逐步加长定时周期
	 */
	public void startRepeatCallbackTimerInc(boolean isLowPower) {
		// Grows the period by BACKGROUND_SCAN_PERIOD_DEC_STEP per call, up to
		// SLOW_SRV_TIMER_PERIOD.
		this.startRepeatCallbackTimer(
				Math.min(SLOW_SRV_TIMER_PERIOD, 
		    		this.mRepeatTimerPeriod + BACKGROUND_SCAN_PERIOD_DEC_STEP),isLowPower);
	}
	
	public void startRepeatCallbackTimer(int nextPeroid, boolean isLowPower) {
	    // Only stores the period; repeatTimerCallback reads it when it schedules the next
	    // MSG_BKG_CALL_TIMER.
	    if(this.mRepeatTimerPeriod !=  nextPeroid) {
	    	this.mRepeatTimerPeriod = nextPeroid;
	    }
	}	
	
	/*******************************************************
	 * @description  停止重复定时
	 */
	private void stopRepeatAlarmTimer() {
		// Cancels the repeating alarm by rebuilding its PendingIntent with the receiver's action
		// and request code 0. The handler tick is left alone, and the period goes back to 0.
		PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent(
				Receiver.REPEAT_BROADCAST_RECEIVER_ACTION), PendingIntent.FLAG_IMMUTABLE);
		if (intent != null) {
			if (mAlarmManager != null) {
				mAlarmManager.cancel(intent);
				TrackLog.v(LOG_TAG, "Cancel alarm repeat.");
			}else{
				mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				mAlarmManager.cancel(intent);
			}
		}	
		this.mRepeatTimerPeriod = 0;
	}			
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start with an intent runs a tick, subject to the 10 s debounce in
		// repeatTimerCallback; a null intent, as after a sticky restart, skips it. The return
		// value asks for a sticky restart only on newer releases with background running allowed.
		if (intent != null) {
			if (mBluetoothAdapter == null) {
				TrackLog.e(LOG_TAG, "mBluetoothAdapter is null in onStartCommand");
				return START_NOT_STICKY;
			}
			this.repeatTimerCallback(false);
			// A true INTENT_EXTRA_DATA marks a start from the repeat timer and changes only the
			// log.
			if (!intent.getBooleanExtra(INTENT_EXTRA_DATA, false)) {
				TrackLog.i(LOG_TAG,	"onStartCommand start not by repeat timer");
			}
		}
		
		if(Utils.isOPhone() && mPrefsManager.isAllowedBkgRunning())
			return START_STICKY;
		else
			return START_NOT_STICKY;
	}
	
	
	/**********************************************************
	 * @description 检查扫描和链接是否超时，超时则强制回到空闲状态
	 */
	private void checkBlueSrvActionError(boolean isLowPOwer, long nowMs) {
		// Three watchdogs force Idle: a pairing scan over 90 s, a low latency user scan over
		// mBlueScanDeadMS (90 s or 20 min by profile), and any connecting state over 2 min. User
		// scans in other modes are not timed here.
		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning && 
				(nowMs - mLastCentralConnStatusChgTime) > MAX_BLUETOOTH_PAIR_SCAN_ACTION_TIME_MS) {
			TrackLog.e(LOG_TAG, "checkActionTimeout pairing timeout, now force to idle state." + mCentralConnStatus);
			mPairingScanCallback.stopBleScan();		
			this.clear4PairingResource();
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}				

		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning &&
				mPairedScanCallback.getmScanMode() == EUserScanMode.EScanLowLatencyMode &&
				(nowMs - mLastCentralConnStatusChgTime) > mBlueScanDeadMS) {
			TrackLog.e(LOG_TAG, "checkActionTimeout user scan timeout, now force to idle state." + mCentralConnStatus);
			mPairedScanCallback.stopBleScan();
			this.clear4UserScanTimeout();
			this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
				
		// The per-tracker checks and the scan-failure window run on every tick, whatever the
		// state.
		this.checkConnDeadTracks(isLowPOwer);
		this.peroidCheckCenteralBlueError(nowMs);

		if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting ||
				mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting) {
			if ((nowMs - mLastCentralConnStatusChgTime) > MAX_BLUETOOTH_CONN_ACTION_TIME_MS) {
				TrackLog.e(LOG_TAG, "checkActionTimeout Detected connection timeout, now force to idle state." + mCentralConnStatus);
				this.updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			}
		}
	}
	
	/*******************************************************
	 * @description 周期定时回调
	 */
	private void repeatTimerCallback(boolean isTimer) {
		// The pending tick is removed first so that only one stays queued. A logged-out user (uid
		// -1) stops the service.
		mHandler.removeMessages(MSG_BKG_CALL_TIMER);		
		if (mPrefsManager.getUid() == -1) {
			TrackLog.v(LOG_TAG, "User has logout, exit.");
			this.clearUserTracksInfo();
			this.stopSelf();
			return;
		}
		
		// 定时器调用的最小间隔，防止被频繁调用
		long nowMs = System.currentTimeMillis();
		// Calls within 10 s of the previous run are ignored. Both onStartCommand and the handler
		// tick come through here, so the ignored call puts back the tick removed above.
		if ( (nowMs - this.mLastRepeatTimerCallback) < MIN_REPEAT_CALL_TIMER) {
			mHandler.sendEmptyMessageDelayed(MSG_BKG_CALL_TIMER, mRepeatTimerPeriod + 1000);
			return;
		}
		this.mLastRepeatTimerCallback = nowMs;
		
		boolean isAppBackground = AppBackgroundRecord.shareInstance(this).isAppInBackGround();
		long disTime = (nowMs - mLastInteractioinTime);
		// Low power mode needs both the app in the background and no interaction for over
		// MIN_INTERATIVE_TIME_4_BACKGROUND. Example: in the background with the last interaction 5
		// min ago, the period grows by 4 s per tick up to 150 s. Being in the foreground or a
		// recent interaction puts it back to 45 s, and the next tick then comes 46 s later.
		boolean isLowPower = (isAppBackground && (disTime) > MIN_INTERATIVE_TIME_4_BACKGROUND); 
		
		TrackLog.v(LOG_TAG, String.format(
				"In repeatTimerCallback, timer:%s, background:%s, powerSave:%s, timerPeriod:%d", 
				isTimer, AppBackgroundRecord.shareInstance(this).isAppInBackGround(),
				isLowPower, this.mRepeatTimerPeriod));
		
		if (isLowPower) {
			this.startRepeatCallbackTimerInc(true);
		}else{
			this.startRepeatCallbackTimer(FAST_SRV_TIMER_PERIOD, true);
		}
		
        mHandler.removeMessages(MSG_BKG_CALL_TIMER);
        mHandler.sendEmptyMessageDelayed(MSG_BKG_CALL_TIMER, mRepeatTimerPeriod + 1000);
        
		// isScreenOn is not read from the screen; it is the opposite of low power mode.
		boolean isScreenOn = !isLowPower;
		this.checkBlueSrvActionError(isLowPower, nowMs);
		
		// 定时检查挂失的物品
		this.QuyLostTrackTimer(isScreenOn, nowMs);
		
		this.checkDataChgNeedSyncToSrv(nowMs);	
		
		// Scan scheduling runs last, after the watchdogs may have put the state back to Idle.
		this.checkPeriodTrackScan(isLowPower,nowMs);
	}
	
	
	
	/***
	 * 周期检查是否需要启动扫描
	 */
	void checkPeriodTrackScan(boolean isLowPower,long nowMs) {		
		boolean isSystemAppInBackGround = AppBackgroundRecord.shareInstance(this).isAppInBackGround();
		
		if (!mBluetoothAdapter.isEnabled()){
			TrackLog.v(LOG_TAG, "Bluetooth adapter is offed, now direct return.");
			return;
		}
		
		// 后台不允许扫描时，直接重连未链接的Track
		if (isSystemAppInBackGround && 	mPairedScanCallback.backgroundScanNotAllowed()) {
			// When background scanning is not allowed, trackers are reconnected directly without a
			// scan, at most one per tick and only from Idle. getNextDisconnTrack picks one not
			// tried in the last 3 min.
			mPhoneWakeupAlagin = true;			
			if (mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle) {
				TIBLEPerperal track = this.getNextDisconnTrack();			
				if (track != null) {
					TrackLog.v(LOG_TAG, String.format(
							"Not allowed bg scan dead and start connect to:%s, %s",
							track.mMacAddress, track.mTrackName));
					track.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, 0);	
					this.updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
					return;
				}
			}
			TrackLog.v(LOG_TAG, "Not allowed bg scan dead and no track need reconn, now direct return.");
			return;
		}
		
		// The reconnect rotation is reset whenever scanning is allowed.
		mLoopConnTrackMacList.clear();
		
		long lastPeriod = nowMs - mPairedScanCallback.getLastScanStartTime();
		// Example on the O profile in the foreground with a tracker missing: the last scan started
		// 40 s ago, over 30 s, so from Idle or Track_Scanning a rescan is asked 2 s later and any
		// running scan is restarted. With all trackers connected the bar is 90 s (10 min in low
		// power mode), and only from Idle.
		if (!allTrackConnected()) {
			long mCmpPeriod = isLowPower ? mNotConnSrvbackScanTimePeriod : mNotConnSrvForScanTimePeriod;
			if ((mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle || 
			    mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning) &&
			    lastPeriod > mCmpPeriod) {
				TrackLog.v(LOG_TAG, "Repeat Start user track scan for not all connect:" + lastPeriod + " PowerSaveMode:" + isLowPower);
				this.sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
			}    		    	    	
		} else {
		    long mCmpPeriod = isLowPower ? ALL_CONN_SRV_BAK_SCAN_TIMER_PERIOD : ALL_CONN_SRV_FOR_SCAN_TIMER_PERIOD;
		    if ( mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle &&
		    lastPeriod > mCmpPeriod){
		        this.sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
		        return;
		    }
		}
	}	
	
	
	public void sendRescanMessage(EUserRescanEvent mScanType, int delay) {
		// Builds MSG_USER_TRACK_RESCAN with the mode in obj and the length in arg1. A manual
		// request gets low latency for 25 s. Otherwise the length follows the profile and the
		// foreground state, and the mode is low latency only in the foreground with a tracker
		// missing. When one of several pending rescans runs, the handler removes the rest, so
		// requests that come close together collapse into one.
		Message msg = mHandler.obtainMessage(MSG_USER_TRACK_RESCAN);
		
		if (mScanType == EUserRescanEvent.EScan_User_Manual) {
			msg.obj = EUserScanMode.EScanLowLatencyMode;
			msg.arg1 = MAX_MANUAL_SCAN_MS;			
		} else {
			boolean appInBackGround = AppBackgroundRecord.shareInstance(this).isAppInBackGround();
			int mScanTiemMs = appInBackGround ? mMaxUserBackScanTimeMS :
			        mMaxUserForScanTimeMS;			
			
			if (!appInBackGround) {
				// 前台有未链接的Track时快速扫描
				if (!this.allTrackConnected()) {
					msg.obj = EUserScanMode.EScanLowLatencyMode;
				} else {
					msg.obj = EUserScanMode.EScanLowPowerMode;
				}
			} else {
			    msg.obj = EUserScanMode.EScanLowPowerMode;
			}			
			msg.arg1 = mScanTiemMs;
		}	
		
		mHandler.sendMessageDelayed(msg, delay); 
	}	
	
	
	
	/**
	 * Rotation of MACs for direct reconnects while background scanning is blocked;
	 * getNextDisconnTrack refills it when it is empty.
	 */
	private LinkedList<String> mLoopConnTrackMacList = new LinkedList<String>();
	private long mLastCheckSyncedTime = 0;

	private TIBLEPerperal getNextDisconnTrack() {
		TIBLEPerperal track = null;
		// Refills the rotation with disconnected trackers that have been tried before (start time
		// above 0). The loop then drains the whole rotation and keeps the last tracker that is
		// still disconnected and whose last attempt is over 3 min old. The rotation is therefore
		// empty on return and is rebuilt on the next call; null comes back when none qualifies.
		if (mLoopConnTrackMacList.isEmpty()) {
			for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
				track = entry.getValue();
				if (track.isConnected() || track.getLastStartConnTime() <= 0)
					continue;
				mLoopConnTrackMacList.add(track.mMacAddress);
			}				
		}
		
		// 防止频繁重连，距上次发起链接需超过重连间隔
		track = null;
		String mac;
		TIBLEPerperal candidate;
		while (!mLoopConnTrackMacList.isEmpty()) {
			mac = mLoopConnTrackMacList.removeFirst();
			candidate = mUserTrackMap.get(mac);
			if (candidate != null && !candidate.isConnected() && 
				(System.currentTimeMillis() - candidate.getLastStartConnTime()) > MIN_INTERVAL_RECONN_BACKGROUND)
				track = candidate;
		}
		
		return track;
	}

	public int getRssiLevel(String addr) {
		TIBLEPerperal track = mUserTrackMap.get(addr);
		if (track == null) {
			TrackLog.e(LOG_TAG, addr + ":not found for during getRssiLevel");
			return TIBLEPerperal.INVALID_RSSI_LEVEL;
		}
		return track.getRSSILevel();
	}
	
	
	/*******************************************************
	 * @description Track出现错误，通知界面提示
	 */
	public void notifyNewTrackFetalErr(String mac) {
		this.startHintResetBluetooth(BLUE_RST_TRACK_CONN_ERR, mac);
	}	
	
	
	/**
	 * Reports the first tracker in map order still in fatal error, or the normal code when there
	 * is none. The mac argument does not change the result.
	 */
	public void notifyNewTrackUnFetalErr(String mac){
		TIBLEPerperal mBLEP;
		String errMac = null;
		for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			mBLEP = entry.getValue();	
			if (mBLEP.isTrackFetalErr()) {
				errMac = mBLEP.mMacAddress;
				break;
			}
		}
		
		if(errMac != null) {
			// 仍有Track存在错误
			this.startHintResetBluetooth(BLUE_RST_TRACK_CONN_ERR, errMac);
		} else {
			// 所有Track都没有问题
            this.startHintResetBluetooth(BLUE_RST_TRACK_CONN_NORMAL, null);
		}
	}

	
	/**
	 * Each tracker decides by itself whether a leave-safe-zone delayed alert is due; called when
	 * Wi-Fi disconnects.
	 */
	void checkNeedDelayAlert() {
		TIBLEPerperal chgTrack;
		for (Map.Entry<String, TIBLEPerperal> entry : mUserTrackMap.entrySet()) {
			chgTrack = entry.getValue();	
			chgTrack.checkNeedLeaveSafeZoneDelayAlert();
		}
	}		
	
	
	/**
	 * Created with the service on the main thread, so every message here runs on that looper, one
	 * at a time; most central-state changes come through it.
	 */
	class SrvMsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BIND_START_SCAN:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_START_SCAN." + mCentralConnStatus.toString());
				handleParingTrack();
				break;
			case MSG_BIND_TIMEOUT:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_TIMEOUT." + mCentralConnStatus.toString());
				clear4PairingResource();
				// the pairing ended without a tracker: the screen that asked is told
				if (mScanResultListener != null)
					mScanResultListener.onFailed(ScanResultListener.DEVICE_SCAN_ERROR);
				break;
			case MSG_BIND_START_CONN_TRACK:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_START_CONN_TRACK." + mCentralConnStatus.toString());
				// Picks the strongest queued candidate: for RSSI -58, -50 and -55 it takes -50,
				// and on a tie the earlier entry stays. The candidate is removed from the list
				// before it is connected.
				if (mBindingWaitConnMacList.size() > 0) {
					// 优先链接RSSI最大的Track
					BindingWaitTrack track = mBindingWaitConnMacList.get(0);
					for (BindingWaitTrack waitTrack : mBindingWaitConnMacList) {
						if (track.mRSSIValue < waitTrack.mRSSIValue) {
							track = waitTrack;
						}
					}
					mBindingWaitConnMacList.remove(track);
					handleConnPairingTrack(track);
				}
				break;
			case MSG_BIND_TRACK_CONN_CHG:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_TRACK_CONN_CHG." + mCentralConnStatus.toString());
				handlePairingTrackConnChg((ConnectStatusChg) msg.obj);
				break;
			case MSG_BIND_SCAN_FAILED: {
				int error = msg.arg1;
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_SCAN_FAILED." + error);
				handlePairingScanningFailed(error);
				break;
			}
			case MSG_USER_START_CONN_TRACK:
				TrackLog.v(LOG_TAG, ":handle msg MSG_USER_START_CONN_TRACK." + mCentralConnStatus.toString());
				// Pending duplicate connect requests are removed first, so each message takes one
				// MAC from the head of the queue.
				mHandler.removeMessages(MSG_USER_START_CONN_TRACK);
				if (mUserWaitConnMacList.size() > 0) {
					String mac = mUserWaitConnMacList.remove(0);
					handleConnPairedTrack(mac);
				}
				break;
			case MSG_USER_TRACK_CONN_CHG:
				TrackLog.v(LOG_TAG, ":handle msg MSG_USER_TRACK_CONN_CHG." + mCentralConnStatus.toString());
				handlePairedTrackConnChg((ConnectStatusChg) msg.obj);
				break;
			case MSG_USER_STOP_SCAN:
				TrackLog.v(LOG_TAG, ":handle msg MSG_USER_STOP_SCAN." + mCentralConnStatus.toString());
				handlePairedTrackStopScan();
				break;
			case MSG_FOUND_UNKNOWN_TRACK:
				TrackLog.v(LOG_TAG, ":handle msg MSG_FOUND_UNKNOWN_TRACK." + mCentralConnStatus.toString());
				handleFoundUnknownTrack();
				break;
			case MSG_BLUE_SRV_CHANGE: {
				TrackLog.v(LOG_TAG, ":handle msg MSG_BLUE_SRV_CHANGE." + mCentralConnStatus.toString());
				Boolean isOn = (Boolean) msg.obj;
				// obj is the Boolean set by mReceiver; a missing value is ignored.
				if (isOn != null) {
					handleBlueSrvChange(isOn);
				}
				break;
			}
			case MSG_TRACK_FOUND_BY_OTHER:
				TrackLog.v(LOG_TAG, ":handle msg MSG_TRACK_FOUND_BY_OTHER." + mCentralConnStatus.toString());
				handleTrackFoundByOther((FoundTrackInfo) msg.obj);
				break;
			case MSG_DISCONN_DELAY_ALERT:
				TrackLog.i(LOG_TAG, "receive disconn alert action in handle receiver");
				// The handler fired first, so the backup alarm is canceled before alerting.
				cancelBackgroundTimer(ACTION_DISCONN_DELAY_ALERT);
				handleDisconnAlert();
				break;
			case MSG_BKG_CALL_TIMER:
				repeatTimerCallback(true);
				break;
			case MSG_START_INIT_RECONNECT:
				TrackLog.i(LOG_TAG, "receive user tracks reconnect");
				mHandler.removeMessages(MSG_START_INIT_RECONNECT);
				startInitTracksReConnect();
				break;
			case MSG_USER_TRACK_RESCAN:
				// Other pending rescans are dropped, so the one running now decides mode and
				// length.
				mHandler.removeMessages(MSG_USER_TRACK_RESCAN);
				startPairedTrackScan(msg);
				break;
			default:
				TrackLog.e(LOG_TAG, String.format(
						"BluetoothSrv(%s):receive an unknown message(id:%d) in handle loop.",
						mCentralConnStatus.toString(), msg.what));
				break;
			}
		}
	}
}
