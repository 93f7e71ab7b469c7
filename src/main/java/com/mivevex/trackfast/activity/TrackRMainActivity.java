/*
 * Shows the detail screen for one Bluetooth tracker, chosen by the address in the launching
 * intent, and finishes at once when that address is missing or the stored track is gone. Once
 * bound, BluetoothLeService supplies the values shown: battery level for the menu icon, RSSI
 * turned into a five-step distance image, and connection, closed or declared-lost status text.
 * Broadcasts for this address refresh those views, and the fragments in a ViewPager call back here
 * for ring, photo, location, alert switches, declare-lost and unbind. A main-thread Handler runs
 * three delayed jobs: starting RSSI reads after resume, resetting a ring after 25 s, and ending a
 * manual scan after 25 s. The receiver and RSSI reads are started in onResume and stopped again in
 * onPause.
 */
package com.mivevex.trackfast.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.cameralib.Camera;
import com.mivevex.trackfast.R;
import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.camera.CameraActivity;
import com.mivevex.trackfast.fragment.TrackRFirstFragment;
import com.mivevex.trackfast.fragment.TrackRSecondFragment;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.service.TIBLEPerperal;
import com.mivevex.trackfast.util.CsstSHImageData;
import com.mivevex.trackfast.util.CustomImageButton;
import com.mivevex.trackfast.util.KeepAliveWithSrv;
import com.mivevex.trackfast.util.LocUtils;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;

import java.util.HashMap;

/**
 * Implements both fragment listener interfaces, so each button in the two pager fragments is
 * handled by a method of this activity.
 */
public class TrackRMainActivity extends AppBaseActivity implements
        View.OnClickListener,
        TrackRFirstFragment.OnFragmentInteractionListener,
        TrackRSecondFragment.OnFragmentInteractionListener
{
    /**
     * RSSI values are clamped to this range before being mapped to a distance level: -60 dBm or
     * stronger counts as nearest, -105 dBm or weaker as farthest.
     */
    public static final int MAX_RSSI_LEVEL = -60;
    public static final int MIN_RSSI_LEVEL = -105;

    public static final int MAX_TRACKIMG_EDGE_STATUS_PIEX = 10;

    /**
     * Request code passed to requestPermissions in onPhotoClick and matched again in
     * onRequestPermissionsResult.
     */
    private static final int APP_NEED_TAKE_PHOTO_RSLT = 19;

    /**
     * Not final: onServiceConnected appends the track name, so later log lines carry it.
     */
    private String LOG_TAG = "TrackRActivity";

    private BluetoothLeService mBluetoothLeService;
    /**
     * True from the end of onResume until onPause; onServiceConnected and connection-change
     * broadcasts act on the UI only while it is set.
     */
    private boolean mActiveInForground = false;
    private DeviceSectionsPagerAdapter mSectionsPagerAdapter;
    private String mBluetoothDeviceAddress;
    private CustomImageButton mOverlay;
    private CustomImageButton mTrackImage;
    private ImageView mDistanceImage;
    private ImageView mOverlayTrackr;
    private TextView mOverlayText;
    private TextView mTrackStatusView;
    private TextView mTrackHintInfoView;
    private TextView mAlarmStatus;
    private TrackR mTrack;
    private PrefsManager mPrefsManager;
    private Bitmap bmp;
    private Bitmap mBlurredBitmap;
    private Bitmap mScaledBitmap;
    private BitmapDrawable mBlurredBackground;
    private float scaleWidth = 1.0f;
    private float scaleHeight = 1.0f;

    /**
     * The first two tags are put on the first fragment's declare button by updateDeclareText and
     * read back in onFirstButtonClick.
     */
    private static final String DECLARE_LOST_TAG = "10";
    private static final String REVOKE_DECLARE_LOST_TAG = "11";
    private static final String TURNOFF_BUTTON_TAG = "12";
    /**
     * Ring state per device address. A missing entry means no ring was started or stopped from
     * this screen, and ACTION_DEVICE_CLICKED ignores the click in that case.
     */
    private HashMap<String, Boolean> mRingStateMap = new HashMap<String, Boolean>();
    public static final String BLUETOOTH_ADDRESS_BUNDLE_KEY = "bluetooth_address_key";
    private ViewPager mViewPager;
    private KeepAliveWithSrv mKeepAliveInst;
    private boolean isSafeWifiOff;
    private boolean isOutsideSleepAlarmPeriod;
    private boolean isPhoneAlarmOn;
    private boolean isTrackrDevAlarmOn;
    /**
     * Boxed, but set to false in onCreate before any code unboxes it. It is true from startRotate
     * until stopRotate, while the photo spins and a manual scan runs.
     */
    private Boolean isRotating;
    /**
     * Records whether mGattUpdateReceiver is registered, so that onPause unregisters only what
     * onResume registered.
     */
    private boolean mRegisterBluetoothSrv = false;
    public static final int MSG_RESET_RING_STATE = 1;
    public static final int MSG_ENABLE_RING_BUTTON = 2;
    private static final int TIMER_PERIOD_IN_MS = 20000;
    /**
     * 25 s. Used both as the delay before a ring is reset and as the timeout of a manual scan.
     */
    public static final int TIME_RINGING_STATE_KEEP = 25000;

    /**
     * Created without a Looper on the thread that builds the activity, so messages run on the UI
     * thread and may touch views directly. onPause removes every pending message.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Posted 25 s after the tracker confirms a ring command. If the user has not
                // stopped the ring by then, the flag is cleared, the button goes back to black and
                // a stop command is sent.
                case MSG_RESET_RING_STATE:
                    // get current device ring button
                    TrackRFirstFragment trackRFirstFragment = (TrackRFirstFragment) mSectionsPagerAdapter.getItem(0);
                    ImageButton ringBtn = null;
                    if (trackRFirstFragment != null)
                    {
                        ringBtn = trackRFirstFragment.mRingButton;
                    }

                    // show track ring stop
                    showTrackRingStop(ringBtn);

                    // stop ring
                    if (mBluetoothLeService != null)
                        mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, false);
                    break;

                // Posted 1 s after each onResume. It starts repeated RSSI reads if the tracker is
                // connected by then, which covers a service that was bound before the screen came
                // to the front.
                case MSG_DELAY_INIT:
                    if (mBluetoothLeService != null && mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
                    {
                        startReadRSSI(true);
                    }
                    break;

                // Posted by startRotate to end a manual scan; falling through to default only
                // leaves the switch.
                case MSG_STOP_TRACK_SCAN:
                    stopRotate();
                default:
                    break;
            }
        }
    };

    /**
     * Static constants, so the Handler above can use them even though they are declared after it.
     */
    private static final int MSG_DELAY_INIT = 3;
    private static final int MSG_STOP_TRACK_SCAN = 4;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {

        // The bind is asynchronous, so this may run before or after onResume.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            LOG_TAG += mBluetoothLeService.getTrackName(mBluetoothDeviceAddress);
            // In the background only the service reference is kept; the next onResume refreshes
            // the UI and posts MSG_DELAY_INIT to start RSSI reads.
            if (!mActiveInForground)
            {
                return;
            }

            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
            {
                // Start read RSSI
                startReadRSSI(true);
                // Read Battery Level
                mBluetoothLeService.startReadBattery(mBluetoothDeviceAddress);
            }
            updateTrackStateUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Nulling the field makes every guarded call fall back, e.g. battery 0 and disconnected.
            mBluetoothLeService = null;
        }
    };

    /**
     * The battery icon is worked out in onPrepareOptionsMenu, so invalidating the menu is how a
     * new battery level reaches the screen.
     */
    private void updateBatteryIcon()
    {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.track_r, menu);
        return true;
    }

    /**
     * Picks one of eight icons by connection state and battery percent. For example, 75 gives
     * battery_3 when connected and battery_dis_3 when not; an unbound service yields 0 and so
     * battery_1 or battery_dis_1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int battery = (mBluetoothLeService != null) ?
                       mBluetoothLeService.getBatteryLevel(mBluetoothDeviceAddress) : 0;
        int iconId = isGattConnected() ?
                     battery >= 90 ? R.drawable.battery_4 : battery >= 60 ? R.drawable.battery_3 :
                     battery >= 40 ? R.drawable.battery_2 : R.drawable.battery_1 :
                     battery >= 90 ? R.drawable.battery_dis_4 : battery >= 60 ? R.drawable.battery_dis_3 :
                     battery >= 40 ? R.drawable.battery_dis_2 : R.drawable.battery_dis_1;

        // Item 0 of the inflated track_r menu carries the battery icon.
        menu.getItem(0).setIcon(iconId);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the tracker state to the fragments' buttons. Their views may not exist yet, which is
     * why each button is null-checked and why onFragementInited runs this again once a fragment is
     * ready.
     */
    private void updateButtonStatus()
    {
        int status = TIBLEPerperal.EUser_Track_Disconnected;
        if (mBluetoothLeService != null)
        {
            status = mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress);
        }
        // The adapter caches its fragments, so these are the same instances the pager shows and
        // not new ones.
        TrackRFirstFragment trackRFirstFragment = (TrackRFirstFragment) mSectionsPagerAdapter.getItem(0);
        TrackRSecondFragment trackRSecondFragment = (TrackRSecondFragment) mSectionsPagerAdapter.getItem(1);
        if (trackRSecondFragment.mFirstButton != null)
        {
            updateDeclareText(trackRSecondFragment.mFirstButton);
        }
        // Only a connected tracker gets the themed ring and photo buttons.
        if (status == TIBLEPerperal.EUser_Track_Connected)
        {
            if (trackRFirstFragment.mRingButton != null)
            {
                trackRFirstFragment.mRingButton.setBackground(getResources().getDrawable(R.drawable.btn_theme_type));
            }
            if (trackRFirstFragment.mPhotoButton != null)
            {
                trackRFirstFragment.mPhotoButton.setBackground(getResources().getDrawable(R.drawable.btn_theme_type));
            }
        }
        else
        {
            if (trackRFirstFragment.mRingButton != null)
            {
                Resources res = getResources();
                trackRFirstFragment.mRingButton.setBackground(res.getDrawable(R.drawable.btn_gray_round));
            }
            if (trackRFirstFragment.mPhotoButton != null)
            {
                trackRFirstFragment.mPhotoButton.setBackground(getResources().getDrawable(R.drawable.btn_gray_round));
            }
        }
    }

    /**
     * When the tracker is declared lost, the button offers revoking and carries DECLARE_LOST_TAG;
     * otherwise it offers declaring and carries REVOKE_DECLARE_LOST_TAG. onFirstButtonClick treats
     * both tags alike, and confireNotice reads the stored flag again to choose the dialog.
     */
    private void updateDeclareText(Button declareLost)
    {
        if (mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress))
        {
            TrackLog.d(LOG_TAG, "updateDeclareText revoke_statement");
            declareLost.setText(getString(R.string.revoke_statement));
            declareLost.setTag(DECLARE_LOST_TAG);
        }
        else
        {
            TrackLog.d(LOG_TAG, "updateDeclareText declare_lost");
            declareLost.setText(getString(R.string.declare_lost));
            declareLost.setTag(REVOKE_DECLARE_LOST_TAG);
        }
    }

    /**
     * Fills in the overlay, distance image, status text and hint line from the tracker status
     * reported by the service. RSSI values come from the reads started by startReadRSSI and are
     * refreshed on each ACTION_RSSI_READ broadcast.
     */
    private void updateHintAndRssi()
    {
        // Disconnected is the fallback while the service is not bound. It matches none of the
        // states tested below, so the screen shows the disconnected branch.
        int status = TIBLEPerperal.EUser_Track_Disconnected;
        if (mBluetoothLeService != null)
        {
            status = mBluetoothLeService.getTrackStatus(mBluetoothDeviceAddress);
        }

        // track is turned off
        if (status == TIBLEPerperal.EUser_Track_Closed)
        {
            mOverlay.setVisibility(View.VISIBLE);
            mOverlayText.setVisibility(View.VISIBLE);
            mOverlayTrackr.setVisibility(View.VISIBLE);
            mDistanceImage.setImageResource(R.drawable.distance_level_off);
        }
        else
        {
            // Clears the "hold to wake" text that the closed branch puts on the photo button, so
            // it does not stay after the tracker wakes.
            mTrackImage.setText("");
            mOverlay.setVisibility(View.GONE);
            mOverlayText.setVisibility(View.GONE);
            mOverlayTrackr.setVisibility(View.GONE);
        }

        String itrackisStr = getString(R.string.itrack_is);
        // Declared lost takes priority in the text; the overlay is hidden because it is shown only
        // for the closed state.
        if (status == TIBLEPerperal.EUser_Track_DeclareLost)
        {
            mDistanceImage.setImageResource(R.drawable.distance_level);
            mTrackStatusView.setText(getString(R.string.declare_lost));
            mTrackStatusView.setTextColor(getResources().getColor(R.color.red));
            // show found
            long time = mPrefsManager.getLastTimeFoundByOthers(mBluetoothDeviceAddress);
            Location pos = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
            // -1 marks a time that was never stored. The found-by-others text needs both a time
            // and a location; otherwise the hint falls back to when the tracker was lost.
            if (time != -1 && pos != null)
            {
                String strTime = Utils.convertTimeStampToLiteral(time);
                String strTimeFormat = getString(R.string.found_by_others_at_format) + ":" + strTime;
                String strTimeOut = strTimeFormat + getString(R.string.other_found_position_hint);
                mTrackHintInfoView.setText(strTimeOut);
                mTrackHintInfoView.setTextColor(getResources().getColor(R.color.yellow));
            }
            else
            {
                long lastLostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);
                if (lastLostTime != -1)
                {
                    String descTime = getString(R.string.lost_at, Utils.convertTimeStampToLiteral(lastLostTime));
                    Location location = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
                    if (location != null)
                    {
                        descTime += getString(R.string.disconnected_position_hint);
                    }
                    mTrackHintInfoView.setText(descTime);
                    mTrackHintInfoView.setTextColor(getResources().getColor(R.color.app_text_color));
                }
                else
                {
                    mTrackHintInfoView.setText("");
                }
            }
        }
        else if (status == TIBLEPerperal.EUser_Track_Closed)
        {
            // A closed tracker shows a large wake hint on its photo, and the stored lost time is
            // shown as the time it was turned off.
            mTrackImage.setText(getResources().getString(R.string.hold_to_wake));
            mTrackImage.setTextSize(32);
            mDistanceImage.setImageResource(R.drawable.distance_level);
            mTrackStatusView.setText(getString(R.string.closed));
            mTrackStatusView.setTextColor(getResources().getColor(R.color.red));
            long lastLostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);

            if (lastLostTime != -1)
            {
                String descTime = Utils.convertTimeStampToLiteral(lastLostTime);
                descTime = getString(R.string.turnoff_itrack_at_format, descTime);
                mTrackHintInfoView.setText(descTime);
            }
            else
            {
                mTrackHintInfoView.setText("");
            }
            mTrackHintInfoView.setTextColor(getResources().getColor(R.color.app_text_color));
        }
        else if (status == TIBLEPerperal.EUser_Track_Connecting)
        {
            mDistanceImage.setImageResource(R.drawable.distance_level);
            mTrackStatusView.setText(getString(R.string.connecting));
            mTrackStatusView.setTextColor(getResources().getColor(R.color.greenyellow));
            mTrackHintInfoView.setText("");
        }
        else if (status == TIBLEPerperal.EUser_Track_Connected)
        {
            // This branch is only reached with a bound service, because status keeps its
            // disconnected default when the service is null.
            int rssi = mBluetoothLeService.getRssiLevel(mBluetoothDeviceAddress);
            // Clamps RSSI to -105..-60 dBm, so -50 becomes -60 and -110 becomes -105.
            if (rssi > MAX_RSSI_LEVEL)
            {
                rssi = MAX_RSSI_LEVEL;
            }

            if (rssi < MIN_RSSI_LEVEL)
            {
                rssi = MIN_RSSI_LEVEL;
            }

            // Maps the clamped RSSI to 0..1 with 1 as nearest: -60 gives (-45)/(-45)=1.0, -105
            // gives 0, and -80 gives (-25)/(-45)≈0.56.
            float percent = ((float) (MIN_RSSI_LEVEL - rssi) / (float) (MIN_RSSI_LEVEL - MAX_RSSI_LEVEL));
            mTrackStatusView.setText(getString(R.string.connected));
            mTrackStatusView.setTextColor(getResources().getColor(R.color.green));
            // Bands: up to 0.25 very far, up to 0.5 far, up to 0.75 close, up to 0.85 very close
            // (level 4), above that level 5. The -80 dBm example falls in the close band.
            if (percent <= 0.25)
            {
                mDistanceImage.setImageResource(R.drawable.distance_level1);
                mTrackHintInfoView.setText(itrackisStr + getString(R.string.distan_veryfar));
            }
            else if (percent <= 0.5)
            {
                mDistanceImage.setImageResource(R.drawable.distance_level2);
                mTrackHintInfoView.setText(itrackisStr + getString(R.string.distan_far));
            }
            else if (percent <= 0.75)
            {
                mDistanceImage.setImageResource(R.drawable.distance_level3);
                mTrackHintInfoView.setText(itrackisStr + getString(R.string.distan_close));
            }
            else if (percent <= 0.85)
            {
                mDistanceImage.setImageResource(R.drawable.distance_level4);
                mTrackHintInfoView.setText(itrackisStr + getString(R.string.distan_veryclose));
            }
            else
            {
                // After clamping, percent never exceeds 1.0, so this test always passes and level
                // 5 is shown.
                if (percent <= 1.0f)
                {
                    mDistanceImage.setImageResource(R.drawable.distance_level5);
                    mTrackHintInfoView.setText(itrackisStr + getString(R.string.distan_veryclose));
                }
            }
            mTrackHintInfoView.setTextColor(getResources().getColor(R.color.app_text_color));

        }
        else
        {
            // Disconnected, and any status not matched above, shows the lost time and says whether
            // a lost location is stored.
            mDistanceImage.setImageResource(R.drawable.distance_level);
            mTrackStatusView.setText(getString(R.string.disconnected));
            mTrackStatusView.setTextColor(getResources().getColor(R.color.red));
            long lastLostTime = mPrefsManager.getLastLostTime(mBluetoothDeviceAddress);

            if (lastLostTime != -1)
            {
                String descTime = getString(R.string.lost_at, Utils.convertTimeStampToLiteral(lastLostTime));
                Location location = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
                if (location != null)
                {
                    descTime += getString(R.string.disconnected_position_hint);
                }

                mTrackHintInfoView.setText(descTime);
            }
            else
            {
                mTrackHintInfoView.setText("");
            }
            mTrackHintInfoView.setTextColor(getResources().getColor(R.color.app_text_color));
        }
    }

    /**
     * Called by a fragment once its buttons exist, so their backgrounds and the declare text can
     * be applied.
     */
    @Override
    public void onFragementInited()
    {
        updateButtonStatus();
    }

    /**
     * true starts and false stops the service's repeated RSSI reads for this address. It does
     * nothing while unbound, and a failed request is only logged.
     */
    private void startReadRSSI(boolean start)
    {
        if (null != mBluetoothLeService)
        {
            if (!mBluetoothLeService.startReadRssiRepeat(start, mBluetoothDeviceAddress))
            {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + ":set read rssi repeat timer failed:" + start);
            }
            else
            {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":set read rssi repeat timer:" + start);
            }
        }
    }

    /**
     * Reads the device address, wires up the views and the pager, and starts binding the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mBluetoothDeviceAddress = getIntent().getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);

        // Calling finish in onCreate ends the activity without onStart or onResume, so none of the
        // setup below is needed.
        if (TextUtils.isEmpty(mBluetoothDeviceAddress))
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_track_rmain);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter is created here and is what every later getItem call in this class goes
        // through.
        mSectionsPagerAdapter = new DeviceSectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mPrefsManager = PrefsManager.singleInstance(getApplicationContext());
        findViewById(R.id.distanceLevel).setOnClickListener(this);
        findViewById(R.id.overlay).setOnClickListener(this);
        findViewById(R.id.alarmStatus).setOnClickListener(this);
        findViewById(R.id.helpButton).setOnClickListener(this);
        mTrackImage = (CustomImageButton) findViewById(R.id.track_r_photo);
        mDistanceImage = (ImageView) findViewById(R.id.distanceLevel);
        mTrackStatusView = (TextView) findViewById(R.id.distanceText);
        mTrackHintInfoView = (TextView) findViewById(R.id.textDetailInfo);
        mOverlayText = (TextView) findViewById(R.id.overlayText);
        mOverlayTrackr = (ImageView) findViewById(R.id.overlayiTrack);
        mOverlay = (CustomImageButton) findViewById(R.id.overlay);
        mAlarmStatus = (TextView) findViewById(R.id.alarmStatus);

        // Bind bluetooth service
        TrackRApplication.startBindBleServices(this, mServiceConnection);
        isRotating = false;

        // The keep-alive helper is built only when the application context is available.
        Context context = TrackRApplication.getAppContext();
        if (context != null)
        {
            mKeepAliveInst = new KeepAliveWithSrv(context);
        }
        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onCreate complete");
        // mTrack keeps the track model for the names used in the confireNotice dialogs.
        mTrack = mPrefsManager.getTrack(mBluetoothDeviceAddress);
        if (null != mTrack)
        {
            String pictureName = mPrefsManager.getPicFileName(mBluetoothDeviceAddress);
            if (null != pictureName)
            {
                Bitmap trackPic = CsstSHImageData.shareInstance().getIconBitmap(pictureName);
                if (null == trackPic)
                {
                    trackPic = BitmapFactory.decodeResource(getResources(), mTrack.getDefaultTrackDrawID());
                }

            }

        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // onCreate always binds, so the connection is unbound whether or not it delivered the
        // service. The try block covers unbindService throwing IllegalArgumentException when the
        // connection is not registered.
        try
        {
            this.unbindService(mServiceConnection);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + ":onDestroy complete");
    }

    /**
     * Refreshes the UI, registers for service broadcasts, schedules the RSSI start and recomputes
     * the alarm summary.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // A false result means the track no longer exists and finish has been called. Returning
        // here skips registering the receiver, and the flag then stops onPause from unregistering
        // it.
        if (!updateTrackStateUi())
        {
            return;
        }

        // register receiver
        if (!mRegisterBluetoothSrv)
        {
            // The flag keeps register and unregister paired. unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            // The service's broadcasts come from this app; other apps' broadcasts are shut out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                registerReceiver(mGattUpdateReceiver, makeBroadcastReceiverIntentFilter(),
                        BluetoothLeService.PERMISSION_PRIVATE_BROADCAST, null);
            }
            mRegisterBluetoothSrv = true;
        }

        // Gives the service a second to settle before MSG_DELAY_INIT checks the connection and
        // starts RSSI reads.
        mHandler.sendEmptyMessageDelayed(MSG_DELAY_INIT, 1000);

        mActiveInForground = true;

        // Sleep time and safe area can change while the screen is away, so the alarm flags are
        // read again on every resume.
        configureAlarmStatus();

        // check whether need resend keep alive with service
        mKeepAliveInst.checkKeepAliveWithSrv();
    }

    /**
     * Returns true and refreshes the title, photo, battery icon, buttons and hint when the stored
     * track exists. It returns false after calling finish when the track has been removed.
     */
    private boolean updateTrackStateUi()
    {
        TrackR track = mPrefsManager.getTrack(mBluetoothDeviceAddress);
        if (track != null)
        {
            setTitle(track.getTrackName());
            String fileName = mPrefsManager.getPicFileName(mBluetoothDeviceAddress);
            Bitmap bmp = null;
            int bmpSizePixel = getResources().getDimensionPixelOffset(R.dimen.track_r_photo_size);
            int imgPadding = getResources().getDimensionPixelOffset(R.dimen.track_icon_padding);
            // A stored file name with no cached icon falls back to the track's default drawable;
            // without a file name the current photo is left as it is.
            if (null != fileName)
            {
                bmp = CsstSHImageData.shareInstance().getIconBitmap(fileName);
                if (null == bmp)
                {
                    bmp = BitmapFactory.decodeResource(getResources(), track.getDefaultTrackDrawID());
                }

            }

            if (null != bmp)
            {
                mTrackImage.setImageBitmap(bmp);
            }
            updateBatteryIcon();
            updateButtonStatus();
            updateHintAndRssi();
            // While a manual scan runs, the scanning text replaces whatever status
            // updateHintAndRssi wrote.
            if (isRotating)
            {
                mTrackStatusView.setText(R.string.itrack_is_scaning);
                mTrackHintInfoView.setText("");
            }
            return true;
        }
        else
        {
            // the track no longer exists, close this activity
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + ": Detected track is not exist, now finish activity");
            finish();
            return false;
        }
    }

    private IntentFilter makeBroadcastReceiverIntentFilter()
    {
        // Only these eight actions reach mGattUpdateReceiver.
        final IntentFilter intentFilter = new IntentFilter(BluetoothLeService.ACTION_RSSI_READ);
        // These two actions are plain strings; the receiver handles them before the device-address
        // check.
        intentFilter.addAction("ACTION_NEED_LOGOUT_WITH_OLD");
        intentFilter.addAction("ACTION_NEED_UPDATE_APP");
        intentFilter.addAction(BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG);
        intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE);
        intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_STOP_RING_COMMAND_WRITE_DONE);
        intentFilter.addAction(BluetoothLeService.ACTION_BATTERY_LEVEL_READ);
        intentFilter.addAction(BluetoothLeService.ACTION_DEVICE_CLICKED);
        return intentFilter;
    }

    /**
     * Reverses onResume: stops timers, the receiver, RSSI reads and any manual scan.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Drops every pending message, including a ring reset and a scan stop; stopRotate below
        // still ends an active scan.
        mHandler.removeCallbacksAndMessages(null);

        if (mRegisterBluetoothSrv)
        {
            unregisterReceiver(mGattUpdateReceiver);
            mRegisterBluetoothSrv = false;
        }

        startReadRSSI(false);
        mActiveInForground = false;
        stopRotate();
    }

    /**
     * Tapping the distance image or the overlay starts or stops a manual scan; the alarm status
     * line and the help button both show the alarm explanation.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.distanceLevel:
            case R.id.overlay:
                if (isRotating)
                {
                    stopRotate();
                }
                else
                {
                    startRotate();
                }
                break;

            case R.id.alarmStatus:
            case R.id.helpButton:
            {
                showAlarmTip();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles the result of the permission request made in onPhotoClick.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case APP_NEED_TAKE_PHOTO_RSLT:
            {
                // An interrupted request comes back with empty arrays and grants nothing.
                if (grantResults.length == 0)
                {
                    break;
                }
                boolean grantRslt = true;
                int i = 0;
                // After the loop, i is the index of the first permission that was denied, and it
                // chooses the message below.
                for (i = 0; i < grantResults.length; i++)
                {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    {
                        grantRslt = false;
                        break;
                    }
                }

                if (grantRslt)
                {
                    startTakePhoto();
                }
                else
                {
                    // A denied camera permission gets the take-picture message; a denied storage
                    // permission gets the SD-card message.
                    if (permissions[i].equals(Manifest.permission.CAMERA))
                    {
                        Utils.toastShowLong(this, R.string.photo_need_take_pic_disallowed);
                    }
                    else
                    {
                        Utils.toastShowLong(this, R.string.photo_need_save_to_sd_card_disallowed);
                    }
                    TrackLog.e(LOG_TAG, "user not allowed take photo permission" + i);

                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts or stops the ring from the ring button. Both need a bound service and a connected
     * tracker; otherwise the call is only logged or a toast is shown.
     */
    private void toggleRing(View button)
    {
        if (mBluetoothLeService == null)
        {
            TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "service not connected...");
            return;
        }

        {
            if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
            {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "track not connected...");
                Utils.toastShow(TrackRMainActivity.this, R.string.TrackR_Err_Beep_Not_In_Connected);
                return;
            }
            // if not ringning, then try ring
            Boolean isRingning = mRingStateMap.get(mBluetoothDeviceAddress);

            if (isRingning == null)
            {
                isRingning = false;
            }

            // Stopping updates the button at once and cancels the 25 s reset, because no
            // write-done broadcast is awaited for a stop.
            if (isRingning)
            {
                if (sendSilentRingCommand())
                {
                    TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop success.");
                }
                else
                {
                    TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop failed.");
                }
                // remove reset ring state msg
                mHandler.removeMessages(MSG_RESET_RING_STATE);

                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write stop ring to iTrack done, show mTrack ring stop.");

                // show ring stop status
                showTrackRingStop(button);
            }
            else
            {
                // Starting only sends the command. The button turns green and the reset timer
                // starts when ACTION_DEVICE_RING_COMMAND_WRITE_DONE arrives.
                if (makeTrackRRing())
                {
                    TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click start ring, now start it success.");
                }
                else
                {
                    TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click start ring, now start it failed.");
                }
            }
        }
    }

    /**
     * Silences a ring this screen started; called from onStop, so a tracker does not keep ringing
     * after the screen is left.
     */
    private void turnOffRing()
    {
        if (mBluetoothLeService == null)
        {
            return;
        }

        if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
        {
            return;
        }

        Boolean isRingning = mRingStateMap.get(mBluetoothDeviceAddress);

        if (isRingning == null)
        {
            isRingning = false;
        }

        if (isRingning)
        {
            if (sendSilentRingCommand())
            {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop success.");
            }
            else
            {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop failed.");
            }
            // remove reset ring state msg
            mHandler.removeMessages(MSG_RESET_RING_STATE);

            TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write stop ring to iTrack done, show mTrack ring stop.");

            // get current device ring button
            TrackRFirstFragment trackRFirstFragment = (TrackRFirstFragment) mSectionsPagerAdapter.getItem(0);
            ImageButton ringBtn = null;
            if (trackRFirstFragment != null)
            {
                ringBtn = trackRFirstFragment.mRingButton;
            }

            // show ring stop status
            showTrackRingStop(ringBtn);
        }

    }

    /**
     * Starts a manual scan with a spinning photo. It needs a bound service and returns early when
     * the tracker is connected or connecting, since there is nothing to find then.
     */
    private void startRotate()
    {
        if (null == mBluetoothLeService)
        {
            return;
        }

        if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress) || mBluetoothLeService.isTrackConnecting(mBluetoothDeviceAddress))
        {
            return;
        }

        isRotating = true;
        // RELATIVE_TO_SELF, so the photo spins around its own centre.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // It repeats forever, one full turn every 12 s, until stopRotate or MSG_STOP_TRACK_SCAN
        // ends it.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        animation.setDuration(12000);
        mTrackImage.startAnimation(animation);

        // Asks the service for a user-triggered rescan, passing 1000 as the second argument.
        mBluetoothLeService.sendRescanMessage(BluetoothLeService.EUserRescanEvent.EScan_User_Manual, 1000);
        // Runs after isRotating is set, so the status line shows the scanning text.
        updateTrackStateUi();
        // Removing the old message first means a repeated start restarts the 25 s timeout instead
        // of queuing a second stop.
        mHandler.removeMessages(MSG_STOP_TRACK_SCAN);
        mHandler.sendEmptyMessageDelayed(MSG_STOP_TRACK_SCAN, TIME_RINGING_STATE_KEEP);
    }

    /**
     * Ends a manual scan. The isRotating guard makes repeated calls from onPause, the handler and
     * broadcasts harmless.
     */
    private void stopRotate()
    {
        if (!isRotating)
        {
            return;
        }

        isRotating = false;
        mHandler.removeMessages(MSG_STOP_TRACK_SCAN);
        // A short 500 ms animation replaces the infinite one on mTrackImage, so the photo stops
        // spinning.
        RotateAnimation animation = new RotateAnimation(mTrackImage.getRotation(), 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        mTrackImage.startAnimation(animation);
        mBluetoothLeService.stopPairedTrackScan();
        // isRotating is now false, so this refresh puts the real status back in place of the
        // scanning text.
        updateTrackStateUi();
    }

    /**
     * Records ringing for this address and tints the ring button green; with a null button only
     * the state is recorded.
     */
    private void showTrackRinging(View button)
    {
        mRingStateMap.put(mBluetoothDeviceAddress, true);
        if (button != null)
        {
            ImageButton ringbtn = (ImageButton) button;
            Drawable icon = ringbtn.getDrawable();
            Drawable genericIcon = Utils.tintDrawable(icon, ColorStateList.valueOf(Color.GREEN));
            ringbtn.setImageDrawable(genericIcon);
        }
    }

    /**
     * Records not ringing for this address and tints the ring button black; with a null button
     * only the state is recorded.
     */
    private void showTrackRingStop(View button)
    {
        mRingStateMap.put(mBluetoothDeviceAddress, false);
        if (button != null)
        {
            ImageButton ringbtn = (ImageButton) button;
            Drawable icon = ringbtn.getDrawable();
            Drawable genericIcon = Utils.tintDrawable(icon, ColorStateList.valueOf(Color.BLACK));
            ringbtn.setImageDrawable(genericIcon);
        }
    }

    /**
     * Returns false when the service is unbound or ringTrackR reports failure.
     */
    private boolean sendSilentRingCommand()
    {
        boolean rslt = false;

        if (null != mBluetoothLeService)
        {
            rslt = mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, false);
        }

        return rslt;
    }

    /**
     * Returns false when the service is unbound or ringTrackR reports failure.
     */
    private boolean makeTrackRRing()
    {
        boolean rslt = false;
        if (null != mBluetoothLeService)
        {
            rslt = mBluetoothLeService.ringTrackR(mBluetoothDeviceAddress, true);
        }

        return rslt;
    }

    /**
     * False while the service is unbound, so callers can use it before onServiceConnected.
     */
    private boolean isGattConnected()
    {
        boolean connected = (mBluetoothLeService != null) ?
                            mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress) : false;
        return connected;
    }

    /**
     * Whenever the screen becomes visible again, including after a camera screen started by
     * startTakePhoto, take-picture mode for this address is switched off if the service is bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (mBluetoothLeService != null)
        {
            mBluetoothLeService.setTakePictureMode(mBluetoothDeviceAddress, false);
        }

        TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":onStart complete");
    }

    /**
     * Stops RSSI reads and silences any ring started here before the activity stops.
     */
    @Override
    protected void onStop()
    {
        startReadRSSI(false);
        turnOffRing();
        super.onStop();
        TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + ":onStop complete");
    }

    /**
     * The summary reads on only when outside the sleep period, not in a safe area, and at least
     * one of the phone or device alarms is enabled. For example, with the phone alarm on and the
     * device alarm off but inside a safe area, it reads off.
     */
    private void configureAlarmStatus()
    {
        isOutsideSleepAlarmPeriod = !mPrefsManager.isCurrentInSleepTime();
        isPhoneAlarmOn = mPrefsManager.isPhoneAlert(mBluetoothDeviceAddress);
        isTrackrDevAlarmOn = mPrefsManager.getDeviceDisconnAlertCfg(mBluetoothDeviceAddress);
        isSafeWifiOff = !mPrefsManager.isCurrentInSafeArea();
        if (isOutsideSleepAlarmPeriod && isSafeWifiOff && (isPhoneAlarmOn || isTrackrDevAlarmOn))
        {
            mAlarmStatus.setText(getString(R.string.disconn_alert) + getString(R.string.on));
            mAlarmStatus.setTextColor(getResources().getColor(R.color.app_text_color));
        }
        else
        {
            mAlarmStatus.setText(getString(R.string.disconn_alert) + getString(R.string.off));
            mAlarmStatus.setTextColor(getResources().getColor(R.color.app_text_color));
        }
    }

    /**
     * Uses the flags from configureAlarmStatus. When alerts are on it lists which alarms are
     * active; when off it lists, for the phone and the device alarm separately, each condition
     * that blocks it.
     */
    private void showAlarmTip()
    {
        String title = "";
        String message = "";
        if (isOutsideSleepAlarmPeriod && isSafeWifiOff && (isPhoneAlarmOn || isTrackrDevAlarmOn))
        {
            title = getString(R.string.disconn_alert_title) + getString(R.string.on);
            String strPhone = isPhoneAlarmOn ? " \n+ " + getString(R.string.phone_disconn_alert_on_tip) : "";
            String strDevice = isTrackrDevAlarmOn ? "\n+ " + getString(R.string.track_disconn_alert_on_tip) : "";
            message = strPhone + strDevice;
        }
        else
        {
            title = getString(R.string.disconn_alert_title) + getString(R.string.off);
            // A block is added only for an alarm that is not fully active. Each "->" line names
            // one failing condition, such as the alarm being off, a safe area, or the sleep
            // period.
            if (!(isOutsideSleepAlarmPeriod && isSafeWifiOff && isPhoneAlarmOn))
            {
                message += "\n+ " + getString(R.string.phone_disconn_alert_off_tip) +
                           (!isPhoneAlarmOn ? " \n   -> " + getString(R.string.disconn_alert_phone) : "") +
                           (!isSafeWifiOff ? " \n   -> " + getString(R.string.disconn_alert_wifi) : "") +
                           (!isOutsideSleepAlarmPeriod ? " \n   -> " + getString(R.string.disconn_alert_sleep) : "") +
                           "\n";
            }

            if (!(isOutsideSleepAlarmPeriod && isSafeWifiOff && isTrackrDevAlarmOn))
            {
                message += "\n+ " + getString(R.string.device_disconn_alert_off_tip) +
                           (!isTrackrDevAlarmOn ? " \n   -> " + getString(R.string.disconn_alert_track) : "") +
                           (!isSafeWifiOff ? " \n   -> " + getString(R.string.disconn_alert_wifi) : "") +
                           (!isOutsideSleepAlarmPeriod ? " \n   -> " + getString(R.string.disconn_alert_sleep) : "") +
                           "\n";
            }
        }

        new AlertDialog.Builder((this), R.style.AppDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
    }

    /**
     * Shown when the service says the account logged in elsewhere. OK logs out, clears the
     * saved-password option and broadcasts ACTION_USER_LOGOUT.
     */
    private void showQuitLogoffDlg()
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AppDialogStyle);
        ab.setTitle(getString(R.string.notice));
        ab.setMessage(getString(R.string.warm_prompt_repeat_logoff));
        ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                mPrefsManager.logoutUser();
                mPrefsManager.setSavePasswordChecked(false);
                sendBroadcast(new Intent(BluetoothLeService.ACTION_USER_LOGOUT));
                // The login screen opens only when no valid login remains after the logout;
                // otherwise this screen stays and the case is just logged.
                if (!mPrefsManager.validUserLog())
                {
                    startActivity(new Intent(TrackRMainActivity.this, LoginActivity.class));
                    TrackRMainActivity.this.finish();
                }
                else
                {
                    TrackLog.v(LOG_TAG, "User logout during another phone login");
                }
            }
        });
        ab.show();
    }

    /**
     * Tells the user the app version is too low; the button only closes the dialog.
     */
    private void showUpdateVerDlg()
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AppDialogStyle);
        ab.setTitle(R.string.login_fail);
        ab.setMessage(getString(R.string.version_to_low));
        ab.setNegativeButton(R.string.ok, null);
        ab.show();
    }

    /**
     * Stores the new intent, so getIntent returns it, and takes over its device address. An empty
     * address closes the screen.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);
        mBluetoothDeviceAddress = intent.getStringExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY);
        if (TextUtils.isEmpty(mBluetoothDeviceAddress))
        {
            finish();
            return;
        }
    }

    /**
     * Registered only between onResume and onPause, so each update below runs while the screen is
     * in the foreground.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Account-level actions are handled before the device-address check.
            if ("ACTION_NEED_LOGOUT_WITH_OLD".equals(action))
            {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "Receive logout message, now quit.");
                showQuitLogoffDlg();
                return;
            }

            // check version to update
            if ("ACTION_NEED_UPDATE_APP".equals(action))
            {
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "Receive update app message, now hint.");
                showUpdateVerDlg();
                return;
            }
            final String devAddr = intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
            // Broadcasts for other trackers, or without an address, are dropped, so several detail
            // screens do not react to each other's devices.
            if (null == devAddr || !devAddr.equals(mBluetoothDeviceAddress))
            {
                TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive an unknown message from bluetooth server:" + action);
                return;
            }

            if (BluetoothLeService.ACTION_BATTERY_LEVEL_READ.equals(action))
            {
                // The level is only logged; the icon itself is worked out again from the service
                // in onPrepareOptionsMenu.
                final int batteryLevel = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
                TrackLog.v(LOG_TAG, mBluetoothDeviceAddress + ":receive battery response:" + batteryLevel);
                updateBatteryIcon();
            }
            else if (BluetoothLeService.ACTION_RSSI_READ.equals(action))
            {
                updateHintAndRssi();
            }
            else if (BluetoothLeService.ACTION_DEVICE_RING_COMMAND_WRITE_DONE.equals(action))
            {
                // The tracker accepted the ring command, so only now is the button shown as
                // ringing and the 25 s reset scheduled.
                TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write ring command to iTrack done, show mTrack ringing.");

                // get current device ring button
                TrackRFirstFragment trackRFirstFragment = (TrackRFirstFragment) mSectionsPagerAdapter.getItem(0);
                ImageButton ringBtn = null;
                if (trackRFirstFragment != null)
                {
                    ringBtn = trackRFirstFragment.mRingButton;
                }

                // show ring status
                showTrackRinging(ringBtn);

                // send delay msg to reset ring state if the track doesn't respond in time
                mHandler.sendEmptyMessageDelayed(MSG_RESET_RING_STATE, TIME_RINGING_STATE_KEEP);
            }
            else if (BluetoothLeService.ACTION_DEVICE_CLICKED.equals(action))
            {
                // A press on the tracker itself stops a ring that this screen started and does
                // nothing otherwise.
                Boolean isRingning = mRingStateMap.get(mBluetoothDeviceAddress);

                // if currently no clicked in activity
                if (isRingning == null)
                {
                    return;
                }

                // if currently is ringning
                if (isRingning)
                {
                    // send silent ring command
                    if (sendSilentRingCommand())
                    {
                        TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop success.");
                    }
                    else
                    {
                        TrackLog.e(LOG_TAG, mBluetoothDeviceAddress + "receive user click stop ring, now start stop failed.");
                    }

                    // remove reset ring state msg
                    mHandler.removeMessages(MSG_RESET_RING_STATE);

                    TrackLog.d(LOG_TAG, mBluetoothDeviceAddress + "write stop ring to iTrack done, show mTrack ring stop.");

                    // get current device ring button
                    TrackRFirstFragment trackRFirstFragment = (TrackRFirstFragment) mSectionsPagerAdapter.getItem(0);
                    ImageButton ringBtn = null;
                    if (trackRFirstFragment != null)
                    {
                        ringBtn = trackRFirstFragment.mRingButton;
                    }

                    // show ring stop status
                    showTrackRingStop(ringBtn);
                }
            }
            else if (BluetoothLeService.ACTION_TRACK_CONN_STATUS_CHG.equals(action))
            {
                // Connected or connecting ends a manual scan, but only while this screen is in the
                // foreground; only connected restarts periodic RSSI reads.
                int status = intent.getIntExtra(BluetoothLeService.INTENT_EXTRA_DATA, 0);
                if (mActiveInForground
                        && (status == TIBLEPerperal.EUser_Track_Connected
                        || status == TIBLEPerperal.EUser_Track_Connecting))
                {
                    stopRotate();
                    if (status == TIBLEPerperal.EUser_Track_Connected)
                    {
                        startReadRSSI(true);
                    }
                }

                TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + "receive conn changed:" + status);
                // A removed track closes the screen. Any other value refreshes the UI, including
                // the default 0 used when the extra is missing.
                if (status == TIBLEPerperal.EUser_Track_Removed)
                {
                    finish();
                }
                else
                {
                    updateTrackStateUi();
                    return;
                }
            }
        }
    };


    /**
     * Builds a confirm dialog for unbinding or for declaring or revoking lost, chosen by a view
     * id. Any other id returns without showing anything.
     */
    private void confireNotice(int id)
    {
        AlertDialog.Builder ab = new AlertDialog.Builder((this), R.style.AppDialogStyle);
        String title = "";
        String message = "";
        // A final copy so the OK listener below can switch on the id.
        final int viewId = id;
        switch (id)
        {
            case R.id.unbindTrackR:
                title = getResources().getString(R.string.unbind_track_r);
                message = getResources().getString(R.string.notice_delete_loser_tip_1) + mTrack.getTrackName() +
                          getResources().getString(R.string.notice_delete_loser_tip_2);
                break;

            case R.id.declared_lost:
                // The stored flag picks declare or revoke, whichever tag the button carried.
                if (!mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress))
                {
                    title = getResources().getString(R.string.declare_lost);
                    message = getResources().getString(R.string.notice_declare_loser_tip_1) + mTrack.getTrackName() +
                              getResources().getString(R.string.notice_declare_loser_tip_2);
                }
                else
                {
                    title = getResources().getString(R.string.revoke_statement);
                    message = getResources().getString(R.string.notice_revoke_declare_loser_tip_1) + mTrack.getTrackName() +
                              getResources().getString(R.string.notice_revoke_declare_loser_tip_2);
                }

                break;
            default:
                return;
        }

        ab.setTitle(title);
        ab.setMessage(message);
        ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The action runs only when OK is pressed; a successful unbind closes this screen.
                switch (viewId)
                {
                    case R.id.unbindTrackR:
                        if (mBluetoothLeService.unbindTrackR(mBluetoothDeviceAddress))
                        {
                            toast(getString(R.string.unbind_successfully));
                            finish();
                        }
                        else
                        {
                            toast(getString(R.string.unbind_failed));
                        }
                        break;
                    case R.id.declared_lost:
                        if (mPrefsManager.isDeclaredLost(mBluetoothDeviceAddress))
                        {
                            TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start revoke declare lost.");
                            mBluetoothLeService.startDeclareLost(false, mBluetoothDeviceAddress, TrackRMainActivity.this);
                        }
                        else
                        {
                            // The connection is checked again when OK is pressed, because the
                            // tracker may have reconnected while the dialog was open.
                            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
                            {
                                toast(getString(R.string.connect_not_allowed_declare_lost));
                            }
                            else
                            {
                                TrackLog.i(LOG_TAG, mBluetoothDeviceAddress + " user start declare lost.");
                                mBluetoothLeService.startDeclareLost(true, mBluetoothDeviceAddress, TrackRMainActivity.this);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        ab.show();

    }

    /**
     * Shorthand for a toast with this activity as context.
     */
    private void toast(String str)
    {
        Utils.toastShow(TrackRMainActivity.this, str);
    }

    /**
     * Ring button in the first fragment; the view is passed on so it can be tinted.
     */
    @Override
    public void onRingClick(View view)
    {
        toggleRing(view);
    }

    @Override
    public void onLocationClick(View view)
    {
        Location lastLostLocation = mPrefsManager.getLastLostLocation(mBluetoothDeviceAddress);
        // Location can be shown either live while connected or from a stored lost location.
        // The service may not be bound yet; a stored lost location is enough then.
        if ((mBluetoothLeService != null && mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
                || lastLostLocation != null)
        {
            // A connected tracker or a stored lost location is enough to open the location view;
            // otherwise a toast says there is no location data.
            LocUtils.viewLocation(this, mBluetoothDeviceAddress);
        }
        else
        {
            Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A remote photo needs a connected tracker. Missing permissions are requested, and the camera
     * opens from onRequestPermissionsResult once all are granted.
     */
    @Override
    public void onPhotoClick(View view)
    {
        if (!isGattConnected())
        {
            Utils.toastShow(this, R.string.disconnect_track_remote_snapshot_won_t_work);
            return;
        }

        // request take photo permissions
        if (!Utils.isGrantTakePhoto2Wr(this))
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    APP_NEED_TAKE_PHOTO_RSLT);
            // Checked after the request, so the explanation toast appears next to the system
            // prompt when the camera was refused before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            {
                Utils.toastShowLong(this, R.string.photo_need_save_to_sd_card);
            }
        }
        else
        {
            startTakePhoto();
        }
    }

    /**
     * When Utils.isQPhone returns true, CameraActivity is started instead of the library Camera
     * activity; both get the device address.
     */
    private void startTakePhoto()
    {
        if (!Utils.isQPhone())
        {
            Intent intent = new Intent(this, Camera.class);
            intent.putExtra(Camera.EXTRA_KEY_BLUETOOTH_ADDRESS, mBluetoothDeviceAddress);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra(Camera.EXTRA_KEY_BLUETOOTH_ADDRESS, mBluetoothDeviceAddress);
            startActivity(intent);
        }
    }

    /**
     * The setting is saved even during sleep time, with a toast saying no alert will sound then.
     * It always returns true.
     */
    @Override
    public boolean onPhoneAlertSwitch(boolean on)
    {
        if (mPrefsManager.isCurrentInSleepTime())
        {
            Utils.toastShow(this, getString(R.string.in_sleep_mode_phone_no_alert));
        }
        if (on)
        {
            Utils.toastShowLong(this, R.string.phone_alart_tip);
        }
        mPrefsManager.savePhoneAlert(mBluetoothDeviceAddress, on);
        configureAlarmStatus();
        return true;
    }

    /**
     * Returns false without saving when the tracker is disconnected or does not support the
     * disconnect alarm.
     */
    @Override
    public boolean onDeviceAlertSwitch(boolean on)
    {
        if (!mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
        {
            Utils.toastShow(this, getString(R.string.disconnect_not_allowed_action));
            return false;
        }
        if (!mBluetoothLeService.isDeviceSupportDisconnAlarm(mBluetoothDeviceAddress))
        {
            Utils.toastShowLong(this, getString(R.string.DEVICE_NOT_SUPPORT_DISCONN_ALARM));
            return false;
        }
        // The preference is saved before the command is sent to the device, then the alarm summary
        // is recomputed.
        mPrefsManager.saveDeviceDisconnAlertCfg(mBluetoothDeviceAddress, on);
        mBluetoothLeService.startCfgDisconnAlert(mBluetoothDeviceAddress, on);
        if (on)
        {
            Utils.toastShowLong(this, getString(R.string.Set_Track_Diconn_Alarm_Hint));
        }
        configureAlarmStatus();
        return true;
    }

    /**
     * Opens the edit screen for the same tracker.
     */
    @Override
    public void onSecondButtonClick(View view)
    {
        Intent intent = new Intent(this, TrackREditActivity.class);
        intent.putExtra(BLUETOOTH_ADDRESS_BUNDLE_KEY, mBluetoothDeviceAddress);
        startActivity(intent);
    }

    /**
     * Lets the fragments reach the service; returns null until the bind completes.
     */
    @Override
    public BluetoothLeService getBleSrv()
    {
        return mBluetoothLeService;
    }

    /**
     * Ignores views without a String tag. Both declare tags refuse while the tracker is connected
     * and otherwise open the same confirm dialog.
     */
    @Override
    public void onFirstButtonClick(View view)
    {
        if(!(view.getTag() instanceof String))
        {
            return;
        }

        String tag = (String)(view.getTag());
        if(tag.equals(DECLARE_LOST_TAG))
        {
            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
            {
                Utils.toastShow(this, getString(R.string.can_not_connected_declare_itrack));
                return;
            }

            confireNotice(R.id.declared_lost);
        }
        else if(tag.equals(REVOKE_DECLARE_LOST_TAG))
        {
            if (mBluetoothLeService.isTrackConnected(mBluetoothDeviceAddress))
            {
                Utils.toastShow(this, getString(R.string.can_not_connected_declare_itrack));
                return;
            }
            confireNotice(R.id.declared_lost);
        }
    }

    /**
     * Unbinding needs the service, so with no bound service only a warning is logged.
     */
    @Override
    public void onThirdButtonClick(View view)
    {
        if (mBluetoothLeService == null)
        {
            TrackLog.w(LOG_TAG, "mBluetoothLeService is null");
            return;
        }

        confireNotice(R.id.unbindTrackR);
    }

    @Override
    public boolean getPhoneAlertStatus()
    {
        return mPrefsManager.isPhoneAlert(mBluetoothDeviceAddress);
    }

    /**
     * Holds the two pages and creates each fragment once, so the activity's own getItem calls
     * return the instances it set up earlier.
     */
    private class DeviceSectionsPagerAdapter extends FragmentPagerAdapter
    {
        TrackRFirstFragment mTrackRFirstFragment;
        TrackRSecondFragment mTrackRSecondFragment;

        DeviceSectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    if (mTrackRFirstFragment == null)
                    {
                        mTrackRFirstFragment = TrackRFirstFragment.newInstance();
                    }
                    return mTrackRFirstFragment;

                case 1:
                    if (mTrackRSecondFragment == null)
                    {
                        mTrackRSecondFragment = TrackRSecondFragment.newInstance();
                        // The second fragment gets the device address once, when it is created.
                        mTrackRSecondFragment.mDeviceAddress = mBluetoothDeviceAddress;
                    }
                    return mTrackRSecondFragment;
            }
            return null;
        }

        @Override
        public int getCount()
        {
            // Two fixed pages; positions outside 0 and 1 get null from getItem.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // The pages have no titles.
            return null;
        }

    }
}
