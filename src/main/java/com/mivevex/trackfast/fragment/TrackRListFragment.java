/*
 * Shows the user's trackers in a grid, plus a clickable hint bar that names the first unmet
 * condition for tracking: Bluetooth off, a missing Bluetooth or location permission, location
 * services off, or a reported Bluetooth fault. onCreateView builds the grid adapter, registers a
 * broadcast receiver and creates a handler. The receiver refreshes the grid on connection and
 * location broadcasts, and recomputes the hint on Bluetooth state and fault broadcasts. onResume
 * refreshes both for a logged-in user. Clicking the bar reads the tag that updateHintInformation
 * stored and opens the matching dialog, which enables or restarts Bluetooth, asks for permissions
 * or opens settings.
 */
package com.mivevex.trackfast.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.activity.TrackRMainActivity;
import com.mivevex.trackfast.adapter.TrackRListAdapter;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.service.TrackLocationMgr;
import com.mivevex.trackfast.util.KeepAliveWithSrv;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;
import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;

/**
 * Acts as its own click listener, and it is set only on the hint bar layout.
 */
public class TrackRListFragment extends MainFragmentBase implements  View.OnClickListener{
	private static final String LOG_TAG = "MainTrackRListActivity";
	/**
	 * Request code for the Bluetooth scan and connect request, which onRequestPermissionsResult
	 * matches to check the scan result.
	 */
	public static final int FRAG_REQUEST_BLE_RSLT = 37;
	/**
	 * No request in this class sends this code, and results that carry it are read at index 1 and,
	 * from Android Q, at index 2.
	 */
	public static final int FRAG_REQUEST_LOCATION_RSLT = 25;
	private static final int REQUEST_LOCATION_RSLT = 25;

	private GridView mDeviceListView;   //遍布窗口的视图
	private TrackRListAdapter mListViewAdapter;
	private TextView mHintTextView;

	/**
	 * Spinner shown while Bluetooth is off during a restart. A new one is made on each restart,
	 * and it is dismissed by the MSG_START_BLUE_SRV message or by onDestroy.
	 */
	private ProgressDialog  mRestartBlueProcessDlg;
	/**
	 * Created in onCreateView without a Looper, so it is bound to the thread that made the view,
	 * the main thread, and it acts only on MSG_START_BLUE_SRV.
	 */
	Handler mHander;

	private BluetoothAdapter mBluetoothAdapter;   //蓝牙
	/**
	 * The hint reads track names from it, and onResume uses it to skip all refreshing when no
	 * valid user is logged in.
	 */
	private PrefsManager mPrefsManager;
    private   TrackLocationMgr mLocationManager;   //本机的整个位置信息采集

	/**
	 * Address of the track whose connection the service reported as broken, and while it is
	 * non-null the hint can show that track's restart message. It is set and cleared only by
	 * ACTION_NEED_RESTART_DEAD_BLUETOOTH broadcasts.
	 */
	private String mTrackAddrBlueRstar = null;
	/**
	 * True after the service reports a central scan error and false again after a central restart.
	 * It has the lowest priority among the hint conditions.
	 */
	private Boolean mCenteralBlueError=false;


	/**
	 * Stored as the hint text view's tag so that onClick can pick the dialog that matches the hint
	 * currently shown.
	 */
	public static final int HINT_BLUETOOTH_CLOSE_TAG = 1;
	public static final int HINT_LOCATION_CLOSE_TAG = 2;
	public static final int HINT_BLUETOOTH_ERROR_TAG = 3;
	public static final int HINT_LOCATION_PERMIT_TAG = 5;
	public static final int HINT_BLUETOOTH_PERMIT_TAG = 6;
	public static final int HINT_BACKGROUND_LOCATION_PERMIT_TAG = 7;

	/**
	 * Handler message that turns Bluetooth back on. It is posted MAX_STOP_AND_START_PERIOD
	 * milliseconds, 5000 or five seconds, after Bluetooth is disabled.
	 */
	public static final int MSG_START_BLUE_SRV = 4;
	public static final int MAX_STOP_AND_START_PERIOD = 5000;

	private RelativeLayout mNoLocationProviderAlertLayout;  //主界面上的提示栏

	/**
	 * Null until OnBleSrvConnected runs. The adapter built in onCreateView receives whatever this
	 * holds at that moment, and a later connection is pushed to the adapter.
	 */
	BluetoothLeService mBleServices;

	/**
	 * Built only when the application context is available, and onResume asks it to check the
	 * keep-alive with the server.
	 */
	private KeepAliveWithSrv mKeepAliveInst = null;
	
	
	public  static TrackRListFragment newInstance(Activity activity){
    	

        // Created with an empty arguments bundle, so the fragment carries no state of its own
        // across recreation.
        TrackRListFragment fragment = new TrackRListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

    
	}

	@Override 
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
               
        // Inflated without attaching it, because the container attaches the returned view itself.
        View fragmentView= inflater.inflate(R.layout.activity_main_track_rlist, container, false);
        TrackLog.i(LOG_TAG, "App MainTrackRListActivity start.");
		mPrefsManager = PrefsManager.singleInstance(getActivity());

		mDeviceListView = (GridView) fragmentView.findViewById(R.id.grideView);
		// mBleServices is still null here unless OnBleSrvConnected ran before this view was made.
		mListViewAdapter = new TrackRListAdapter(getActivity(), mPrefsManager, mBleServices);

		mDeviceListView.setAdapter(mListViewAdapter);

		// Null on devices without Bluetooth, and every use of it below checks for that first.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		mNoLocationProviderAlertLayout = (RelativeLayout) fragmentView.findViewById(R.id.noLocationProviderAlertLayout);
		mNoLocationProviderAlertLayout.setOnClickListener(this);

        mLocationManager = TrackLocationMgr.shareMgr(getContext());

		mHintTextView = (TextView) fragmentView.findViewById(R.id.hintTextViewBar);

		// A view made again for the same fragment replaces the receiver of the last one.
		if (mGattUpdateReceiver != null) {
			getContext().unregisterReceiver(mGattUpdateReceiver);
		}
		mGattUpdateReceiver = new MainTrackListReceiver();
		// From Android 13 a registered receiver needs an export flag, and below it the private
		// permission shuts out other apps. ACTION_STATE_CHANGED is a system broadcast and still
		// arrives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			getContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
					BluetoothLeService.PERMISSION_PRIVATE_BROADCAST, null);
		}

		Context context = TrackRApplication.getAppContext();
		if (context != null) {
			mKeepAliveInst = new KeepAliveWithSrv(context);
		}

		TrackLog.i(LOG_TAG, "OnCreate complete");

		mHander = new Handler() {
			public void handleMessage(Message msg) {
				TrackLog.i(LOG_TAG, "handling Msg "+msg.toString());
				// Any other message code is logged and then ignored.
				if (msg.what==MSG_START_BLUE_SRV){
					// Turn bluetooth back on after it was switched off.
					mRestartBlueProcessDlg.dismiss();
					if (mBluetoothAdapter != null) {
						mBluetoothAdapter.enable();
					} else {
						Utils.toastShowLong(getContext(), "iTrack app found you phone that not support bluetooth4.0.");
					}
				}
			}
		};

		return fragmentView;
    }



	@Override  //把连接好的蓝牙服务传过来
	public void  OnBleSrvConnected(BluetoothLeService service){
		// May run before onCreateView. In that case the adapter is still null and only the field
		// is kept, and onCreateView later hands it to the adapter it builds.
		mBleServices = service;

		if (mListViewAdapter!=null) {
			TrackLog.v(LOG_TAG, "mListViewAdapter update ble service");
			mListViewAdapter.setBleServices(mBleServices);
		} else {
			TrackLog.v(LOG_TAG, "mListViewAdapter is null");
		}
	}

	@Override
	public void OnPageTabSelected(boolean is_selected) {
	}

	// Handles various events fired by the Service.
	private BroadcastReceiver mGattUpdateReceiver = null;

	/**
	 * Covers the service's connection, location, restart and creation broadcasts and the system
	 * Bluetooth state change. It also covers two actions named by literal strings, which the
	 * receiver matches by the same strings.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothLeService.ACTION_NEED_RESTART_DEAD_BLUETOOTH);
		intentFilter.addAction(BluetoothLeService.ACTION_BLUE_SRV_CREATE_CMP_STATUS);
		intentFilter.addAction(BluetoothLeService.ACTION_TRACK_LOCATION_STATUS_CHG);

		intentFilter.addAction("ACTION_NEED_LOGOUT_WITH_OLD");
		intentFilter.addAction("ACTION_NEED_UPDATE_APP");
		return intentFilter;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mGattUpdateReceiver!=null){
			getContext().unregisterReceiver(mGattUpdateReceiver);
		}
		// A Bluetooth restart still under way keeps its message, which turns Bluetooth back on;
		// only its progress dialog goes with the screen.
		if (mRestartBlueProcessDlg != null) {
			mRestartBlueProcessDlg.dismiss();
		}

		TrackLog.i(LOG_TAG, "onDestroy complete");
	}

	@Override
	public void onResume() {

		super.onResume();
		// Without a valid user log, the list refresh, the hint update and the keep-alive check are
		// all skipped.
		if(!mPrefsManager.validUserLog()){
			return ;
		}
		mListViewAdapter.updateData();
		
		
		updateHintInformation();
		mKeepAliveInst.checkKeepAliveWithSrv();
	}

	@Override
	public void onStart() {
		super.onStart();

		TrackLog.v(LOG_TAG, "onStart complete");
	}

	/**
	 * Checks seven conditions in a fixed priority and lets the first true one set the text and
	 * tag. For example, with Bluetooth on but BLUETOOTH_CONNECT denied on Android 12, the
	 * Bluetooth permission hint shows even when the location permission is also missing.
	 */
	private void updateHintInformation() {

		int noBluetoothFlag = ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) ? 1 : 0;
		// Counts only when Utils.isAndroid12Phone() is true, and checkBluetoothPermit returns true
		// in the other case anyway.
		boolean noble_permission = !checkBluetoothPermit() && Utils.isAndroid12Phone();

		boolean noLocation = !checkLocationProviverAvailable();
		boolean noLocationPermiteFlag = !Utils.isLocationPermission(getContext());
		boolean noBackgroundLocationPermiteFlag = (!Utils.isBackgroundLocationPermission(getContext()));
		int bluetooth_err = 0;
		if(mTrackAddrBlueRstar!=null){
			bluetooth_err = 1;
		}

		if(noBluetoothFlag!=0){
			mHintTextView.setText(R.string.no_bluetooth_srv_available);
			mHintTextView.setTag(HINT_BLUETOOTH_CLOSE_TAG);
		}else if(noble_permission) {
			mHintTextView.setText(R.string.hint_no_ble_scanning_permission);
			mHintTextView.setTag(HINT_BLUETOOTH_PERMIT_TAG);
		}else if(noLocationPermiteFlag){
			mHintTextView.setText(R.string.hint_no_location_permission);
			mHintTextView.setTag(HINT_LOCATION_PERMIT_TAG);
		}else if (noBackgroundLocationPermiteFlag) {
			mHintTextView.setText(R.string.hint_no_background_location_permission);
			mHintTextView.setTag(HINT_BACKGROUND_LOCATION_PERMIT_TAG);
		}else if(noLocation){
			mHintTextView.setText(R.string.hint_location_service_off);
			mHintTextView.setTag(HINT_LOCATION_CLOSE_TAG);
		}else if (bluetooth_err!=0 ){
			if (mTrackAddrBlueRstar!=null){
				TrackR track = mPrefsManager.getTrack(mTrackAddrBlueRstar);
				if(track!=null){
					// The message is the first restart string, then the track name in quotes, then
					// the second restart string, each separated by a space.
					String err_hint_fmt = "%s \"%s\" %s";
					String err_msg = String.format(err_hint_fmt
							, getString(R.string.bluetooth_sr_err_need_restart1)
							, track.getTrackName()
							, getString(R.string.bluetooth_sr_err_need_restart2));
					mHintTextView.setText(err_msg);
					mHintTextView.setTag(HINT_BLUETOOTH_ERROR_TAG);
				}

			}

		}else if (mCenteralBlueError){
			// Show bluetooth error, need restart it!
				mHintTextView.setText(R.string.bluetooth_central_sr_err_need_restart);
				mHintTextView.setTag(HINT_BLUETOOTH_ERROR_TAG);
		}
		
		
		// The bar is hidden only when none of the seven conditions holds. Otherwise it shows with
		// whatever text and tag the chain above left on the view.
		if (noBluetoothFlag == 0 && !noble_permission && !noLocationPermiteFlag && !noBackgroundLocationPermiteFlag &&!noLocation && bluetooth_err==0 && mCenteralBlueError==false ) {
			mNoLocationProviderAlertLayout.setVisibility(View.GONE);
		}else{
			mNoLocationProviderAlertLayout.setVisibility(View.VISIBLE);
		}
		
		
	}

	/**
	 * Asks the shared location manager whether a location source is currently available.
	 */
	private boolean checkLocationProviverAvailable(){
	
		return mLocationManager.getLocationAvailable();
	}


	/**
	 * Returns true without checking unless Utils.isAndroid12Phone() is true. In that case both
	 * BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted, and the first one that is denied
	 * returns false.
	 */
	private boolean checkBluetoothPermit(){
		if(Utils.isAndroid12Phone()) {
			int permitScanFlag = getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
			if (permitScanFlag != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			int permitConnectFlag = getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
			if (permitConnectFlag != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

//显示蓝牙关闭时，显示对话框提示信息
	private void showPromptBluetoothDisabledDialog() {
		
		// OK enables Bluetooth directly through the adapter, and Cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AppDialogStyle);
		builder.setTitle(getString(R.string.notice));
		builder.setMessage(getString(R.string.bluethoot_disabled) );
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mBluetoothAdapter != null) {
							mBluetoothAdapter.enable();
						} else {
							Utils.toastShowLong(getContext(), "iTrack app found you phone that not support bluetooth4.0.");
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
//打开位置信息提示信息
	private void showPromptOpenLocationServiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AppDialogStyle);
		builder.setTitle(getString(R.string.notice));
		builder.setMessage(getString(R.string.location_permit_needed_for_dis) );
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Does nothing if location became available while the dialog was open.
						// Otherwise it starts location through the manager when
						// isGoogleLocationAvaiable is true, or else opens the system location
						// settings.
						if(!mLocationManager.getLocationAvailable()){
							Intent intent =null;
							if(mLocationManager.isGoogleLocationAvaiable()){
								mLocationManager.startLocation(null, 20000);
							} else {
								intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						}
						
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
//打开蓝牙的权限申请。
	private void showPromptOpenAppBluetoothPermissionDialog() {
		// Requests both permissions through the activity with FRAG_REQUEST_BLE_RSLT, the code
		// onRequestPermissionsResult matches.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.notice));
		builder.setMessage(getString(R.string.android_12_ble_scanning) );
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@RequiresApi(api = Build.VERSION_CODES.S)
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// 请求multi权限
						ActivityCompat.requestPermissions(getActivity(), new String[]{
								android.Manifest.permission.BLUETOOTH_SCAN,
								android.Manifest.permission.BLUETOOTH_CONNECT
						}, FRAG_REQUEST_BLE_RSLT);

					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}


//打开位置信息权限提示信息
	private void showPromptOpenAppLocationPermissionDialog(int messageId) {
		// The message id picks either the foreground or the background wording. OK opens the app's
		// settings page rather than asking at runtime.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppDialogStyle);
		builder.setTitle(getString(R.string.notice));
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						showApplicationPermission();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	//打开APP的权限管理界面
	private void showApplicationPermission() {
		// FLAG_ACTIVITY_NEW_TASK with a package URI for this app opens its system details page,
		// where permissions are granted by hand.
		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		localIntent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
		startActivity(localIntent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// This reads grantResults[1], and grantResults[2] on Q and later. So the request sent with
		// this code must list at least two permissions, and a third from Q on. A cancelled request
		// comes back with empty arrays and is dropped.
		if (grantResults.length == 0) {
			return;
		}
		if (requestCode == FRAG_REQUEST_LOCATION_RSLT) {
			// Index 1 decides between opening the settings page and sending a foreground-entry
			// broadcast.
			if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				showApplicationPermission();
			}else{
				Intent intent = new Intent(AppBackgroundRecord.ACTION_ENTER_FORE_GROUND);
				getContext().sendBroadcast(intent);
			}
			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				
				if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
					showApplicationPermission();
				}

			}
		}else if (requestCode == FRAG_REQUEST_BLE_RSLT) {
			// Only index 0 is checked, which is BLUETOOTH_SCAN in the request made by
			// showPromptOpenAppBluetoothPermissionDialog.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				showApplicationPermission();   //打开权限管理界面，让用户授予蓝牙的访问权限
			}
		}
	}

	//提示重启蓝牙
	private void showPromptBluetoothRestartDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AppDialogStyle);
		builder.setTitle(R.string.notice);
		builder.setMessage(getString(R.string.error_bluetooth_need_restart_desc));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The message is posted before the spinner is made, but both happen in
						// this one click on the main thread. So the spinner exists by the time the
						// handler dismisses it five seconds later.
						if (mBluetoothAdapter != null) {
							mBluetoothAdapter.disable();
							mHander.sendEmptyMessageDelayed(MSG_START_BLUE_SRV, MAX_STOP_AND_START_PERIOD);
							mRestartBlueProcessDlg = new ProgressDialog(getContext(),R.style.ProgressDialogStyle);
							mRestartBlueProcessDlg.setTitle(getString(R.string.wait_a_moment));
							mRestartBlueProcessDlg.setMessage(
									getString(R.string.error_bluetooth_restart_process));
							mRestartBlueProcessDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mRestartBlueProcessDlg.show();
						} else {
							Utils.toastShowLong(getContext(), "iTrack app found you phone that not support bluetooth4.0.");
						}
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	// When you click on this area, an alert matching the current hint will pop up
	// to guide you to fix the problem.
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.noLocationProviderAlertLayout){
			// The tag holds one of the HINT_*_TAG values written by updateHintInformation, or
			// nothing before it wrote one.
			Integer tag = (Integer)mHintTextView.getTag();
			if (tag == null) {
				return;
			}
			// HINT_BLUETOOTH_ERROR_TAG is set for both the track fault and the central fault, and
			// both lead to the restart dialog.
			if (tag.intValue()==HINT_LOCATION_CLOSE_TAG) {
				showPromptOpenLocationServiceDialog();

			} else if (tag.intValue () == HINT_BLUETOOTH_CLOSE_TAG) {
				showPromptBluetoothDisabledDialog();
			} else if (tag.intValue() == HINT_BLUETOOTH_ERROR_TAG) {
				showPromptBluetoothRestartDialog();
			}  else if (tag.intValue() == HINT_LOCATION_PERMIT_TAG) {
				showPromptOpenAppLocationPermissionDialog(R.string.location_permit_needed_for_dis);
			}else if (tag.intValue() == HINT_BACKGROUND_LOCATION_PERMIT_TAG) {
				showPromptOpenAppLocationPermissionDialog(R.string.location_permit_needed_for_background);
			}else if (tag.intValue() == HINT_BLUETOOTH_PERMIT_TAG) {
				showPromptOpenAppBluetoothPermissionDialog();
			}
		}
	}

	/**
	 * Shown for ACTION_NEED_UPDATE_APP. It only informs the user, with a single button that closes
	 * it.
	 */
	private void showUpdateVerDlg(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.AppDialogStyle);
		builder.setTitle(R.string.login_fail);
		builder.setMessage(getString(R.string.version_to_low));
		builder.setNegativeButton(R.string.ok, null);
		builder.show();

		
	}


	/**
	 * Registered on a context with no handler, so onReceive runs on the main thread and may touch
	 * the views and the adapter directly.
	 */
	public class MainTrackListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){

			String action = intent.getAction();
			if (BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG.equals(action)) {
				mListViewAdapter.updateData();
			} else if (BluetoothLeService.ACTION_BLUE_SRV_CREATE_CMP_STATUS.equals(action)) {
				mListViewAdapter.updateData();
				TrackLog.i(LOG_TAG, "receive ACTION_BLUE_SRV_CREATE_CMP_STATUS, now update UIView");
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// The log reads EXTRA_STATE, but the hint is recomputed from the adapter's current
				// isEnabled value rather than from that extra.
				TrackLog.i(LOG_TAG, "receive bluetooth services is off, now update UIView" + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.STATE_OFF));
				updateHintInformation();
			} else if (BluetoothLeService.ACTION_NEED_RESTART_DEAD_BLUETOOTH.equals(action)) {
				int err_type_index = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA,0);
				String dataAdd = null;

				if (intent.hasExtra(BluetoothLeService.INTENT_EXTRA_DATA2)==true)
				 	dataAdd = intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_DATA2);

				// A track error records the track address from EXTRA_DATA2, which stays null if
				// that extra is absent. Normal clears it, a central scan error sets the central
				// error and a central restart clears it. A missing code reads as 0, and like any
				// other value it changes no state, but the hint is still refreshed.
				if (err_type_index==BluetoothLeService.BLUE_RST_TRACK_CONN_ERR){
					TrackLog.i(LOG_TAG, "receive bluetooth track fatal error, now update hint info");
					mTrackAddrBlueRstar = dataAdd;
				}else if (err_type_index==BluetoothLeService.BLUE_RST_TRACK_CONN_NORMAL){
					mTrackAddrBlueRstar = null;
				}else if (err_type_index==BluetoothLeService.BLUE_RST_ERROR_TYPE_CENTRAL_SCAN){
					mCenteralBlueError=true;
				}else if (err_type_index==BluetoothLeService.BLUE_RST_ERROR_TYPE_CENTRAL_RESTART){
					mCenteralBlueError=false;
				}
				updateHintInformation();

			} else if("ACTION_NEED_LOGOUT_WITH_OLD".equals(action)){
				
				// This branch only writes a log line, and only when TrackRMainActivity is not on
				// top.
				boolean isInTop = false;
				AppBackgroundRecord appRtInst = AppBackgroundRecord.shareInstance(getContext());
				isInTop = appRtInst.isActivityInTop(TrackRMainActivity.class);
					
				if(isInTop==false){
					TrackLog.d(LOG_TAG, "Receive logout message, now quit.");
				}
						
			} else if("ACTION_NEED_UPDATE_APP".equals(action)){
				
					TrackLog.d(LOG_TAG, "Receive update app message, now hint.");
					showUpdateVerDlg();
					
			} else if (BluetoothLeService.ACTION_TRACK_LOCATION_STATUS_CHG.equals(action)) {
				// A missing status extra reads as 0 and leads to no refresh.
				int locationStatus = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
				// The list is refreshed only for a location status that carries a non-empty
				// address.
				if (locationStatus == BluetoothLeService.LOCATION_NTF_GET_ADDRESS
						|| locationStatus == BluetoothLeService.LOCATION_NTF_GET_GPS_2_ADDRESS) {
					String address = intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_DATA1);
					if (address != null && address.equals("") == false) {
						//Update the track location information.
						mListViewAdapter.updateData();
					}
				}

			}
			
		}
	}

}
