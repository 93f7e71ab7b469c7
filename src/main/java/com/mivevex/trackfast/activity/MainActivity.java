/*
 * Hosts the main screen: a ViewPager of fragment pages kept in step with a bottom navigation bar,
 * plus a bound Bluetooth LE service handed to the pager adapter and to each attached
 * MainFragmentBase fragment. onCreate checks login and stored track ids, builds the pager, and
 * asks for location permission and, where the helper reports Android 12, Bluetooth scan
 * permission. It then starts and binds the service once scan permission is held. The
 * ServiceConnection callbacks and onResume all route through updateBluetoothService, so fragments
 * learn of each connect and disconnect. Permission results are split by request code between the
 * fragments and this activity.
 */
package com.mivevex.trackfast.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.adapter.MainSectionsPagerAdapter;
import com.mivevex.trackfast.fragment.MainFragmentBase;
import com.mivevex.trackfast.fragment.TrackRListFragment;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.AlertPlayer;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.service.TrackLocationMgr;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;
import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;
import java.util.Set;

public class MainActivity extends AppBaseActivity implements
        ViewPager.OnPageChangeListener, AHBottomNavigation.OnTabSelectedListener {
    private static final String LOG_TAG = "MainActivity";
    private MainSectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private AHBottomNavigation mBottomNavigationItemView;
    /**
     * Set by the ServiceConnection on connect and cleared on disconnect; null also means no bind
     * has completed yet, which is what startBluetoothSrv and onResume test before binding again.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Request codes this activity handles itself in onActivityRequestPermissionsResult;
     * PrepareScanActivity uses the same numbers, but each activity receives only the results of
     * its own requests.
     */
    private static final int ACTIVITY_NEED_LOCATION_POS = 18;
    private static final int ACTIVITY_NEED_BLE_SCAN = 19;
    /**
     * Request code given to the Google Play services error dialog in onCreate.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    TrackLocationMgr mLocationMgr;

    /**
     * Both callbacks run on the main thread and go through updateBluetoothService, so the adapter
     * and fragments hold the current service, or null after a disconnect.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            TrackLog.v(LOG_TAG, "main activity bluetooth service connected");
            updateBluetoothService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            TrackLog.v(LOG_TAG, "main activity bluetooth service disconnected");
            updateBluetoothService();
        }
    };

    /**
     * Pushes the current service, possibly null, first to the pager adapter and then to each
     * fragment the support fragment manager already holds that extends MainFragmentBase; fragments
     * of other types are skipped. It dereferences mSectionsPagerAdapter, which onCreate creates
     * before any binding is requested.
     */
    private void updateBluetoothService(){
        //update sectionsPagerAdapter with connected bluetooth service.
        mSectionsPagerAdapter.setBleService(mBluetoothLeService);
        //update fragment with connected bluetooth service
        List<Fragment> fragList = getSupportFragmentManager().getFragments();
        // A null list is treated as no fragments to notify; the adapter has already been updated
        // at this point.
        if(fragList == null) {
            TrackLog.v(LOG_TAG, "getSupportFragmentManager is null");
            return;
        }

        // 获取当前fragment
        for(Fragment fragment: fragList) {
            if (fragment instanceof MainFragmentBase) {
                ((MainFragmentBase) fragment).OnBleSrvConnected(mBluetoothLeService);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An Intent carrying an int extra "type" other than -1 stops an alert that is sounding; an
        // intent without the extra reads -1 and leaves any alert playing.
        Intent intent = getIntent();
        if(intent != null) {
            int type = intent.getIntExtra("type", -1);
            if(type != -1) {
                AlertPlayer alertPlayer = AlertPlayer.singleInstance(this);
                if (alertPlayer.isPlaying()) { //如果已经开始按响报警，这里就停止发声
                    alertPlayer.stopPlay();
                }
            }
        }

        // login user and track ids valid check
        PrefsManager prefsManager = PrefsManager.singleInstance(this);
        // Finishing here returns before setContentView, so no view, adapter or service binding
        // exists; onDestroy's unbind then throws, which it catches.
        if(!prefsManager.validUserLog()) {
            TrackLog.e(LOG_TAG, "User not login in, now quit.");
            this.finish();
            return;
        }

        Set<String> tracks = prefsManager.getTrackIds();
        // A null id set ends the activity with a toast, while an empty set is valid and leads to
        // addNewTrackDevice near the end of onCreate.
        if(tracks == null) {
            Utils.showShortToast(MainActivity.this, "Unknown error");
            this.finish();
            return;
        }

        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mBottomNavigationItemView = (AHBottomNavigation) findViewById(R.id.bottom_nav);

        // The tabs come from the bottom_nav menu resource, with titles hidden; tab taps reach
        // onTabSelected, and onPageSelected mirrors swipes back to the bar, so either control
        // moves the other.
        AHBottomNavigationAdapter navigationAdapter = new AHBottomNavigationAdapter(this, R.menu.bottom_nav);
        navigationAdapter.setupWithBottomNavigation(mBottomNavigationItemView);
        this.mBottomNavigationItemView.setTitleState(AHBottomNavigation.TitleState.ALWAYS_HIDE);
        mBottomNavigationItemView.setOnTabSelectedListener(this);

        mBottomNavigationItemView.setAccentColor(getResources().getColor(R.color.app_bar_item_select_color));
        mBottomNavigationItemView.setInactiveColor(getResources().getColor(R.color.app_bar_item_not_select_color));
        mBottomNavigationItemView.setDefaultBackgroundColor(getResources().getColor(R.color.app_bar_bkg_color));

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new MainSectionsPagerAdapter(
                getSupportFragmentManager(), this, null);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        // Page 0 is shown first, so its title becomes the starting activity title.
        setTitle(mSectionsPagerAdapter.getPageTitle(0));

        // Play services trouble never stops the activity. Only a user-resolvable error on a device
        // where Utils.isZh is false shows the resolution dialog, and any non-success code is
        // logged.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if(googleAPI != null){
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                if (!Utils.isZh(this) && googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(this, result,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();

                    TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable hint"+ result);
                }

                TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable is failed"+ result);
            }else{
                TrackLog.i(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable success");
            }
        }

        mLocationMgr = TrackLocationMgr.shareMgr(this);

        //check for location service
        if(!Utils.isLocationPermission(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    ACTIVITY_NEED_LOCATION_POS);
        }

        if(Utils.isAndroid12Phone() && !Utils.isBlueScanPermission(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    },
                    ACTIVITY_NEED_BLE_SCAN);
        }

        //check bluetooth valid.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without an adapter only gets a long toast: the activity stays open, and the
        // check below keeps the service from starting.
        if (bluetoothAdapter == null) {
            Utils.toastShowLong(this,"iTrack app found you phone that not support bluetooth4.0, now quit.");
        }

        // Without scan permission here, the service start waits for the ACTIVITY_NEED_BLE_SCAN
        // grant, whose handler calls startBluetoothSrv.
        if(bluetoothAdapter != null && Utils.isBlueScanPermission(this)) {
            TrackLog.v(LOG_TAG, "start bluetooth server");
            startBluetoothSrv();
        }

        //check track ids.

        if (tracks.isEmpty()) { //add first iTrack
            addNewTrackDevice();
        }
        TrackLog.v(LOG_TAG, "main activity on create complete");
    }

    /**
     * Starts the service in the foreground only when the application reports SRV_TYPE_FORGROUND
     * and Utils.isOPhone holds, otherwise as a plain started service. It binds only if no service
     * reference is held yet. Because the service is started as well as bound, it keeps running
     * after the unbind in onDestroy.
     */
    public void startBluetoothSrv() {
        Intent blueSrvIntent = new Intent(this, BluetoothLeService.class);
        int srvType = ((TrackRApplication) getApplicationContext()).getBleServiceType();

        if(srvType == TrackRApplication.SRV_TYPE_FORGROUND && Utils.isOPhone()) { //startForegroundService
            startForegroundService(blueSrvIntent);
        } else {
            startService(blueSrvIntent);
        }

        if(mBluetoothLeService == null) {
            TrackRApplication.startBindBleServices(this, mServiceConnection);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //call back when App requestPermission result.
        // the fragments' location request code is forwarded to them
        if(requestCode == TrackRListFragment.FRAG_REQUEST_LOCATION_RSLT) {
            List<Fragment> fragList = getSupportFragmentManager().getFragments();
            if(fragList == null)
                return;

            // 获取当前fragment
            for(Fragment fragment: fragList) {
                if(fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }else {
            onActivityRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only grantResults[0] is tested, so for the location pair a granted coarse permission counts
     * as success. A location grant broadcasts ACTION_ENTER_FORE_GROUND and a scan grant starts and
     * binds the service; a denial shows a toast and nothing is asked again.
     */
    public void onActivityRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == ACTIVITY_NEED_LOCATION_POS){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //Permission Denied
                Utils.toastShowLong(this, R.string.location_permit_needed_for_dis);
            } else {
                // permission granted
                Intent intent = new Intent(AppBackgroundRecord.ACTION_ENTER_FORE_GROUND);
                sendBroadcast(intent);
            }
        }else if(requestCode == ACTIVITY_NEED_BLE_SCAN) { // Android 12 permission check.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Utils.toastShowLong(this, R.string.android_12_ble_scanning);
            }else{
                startBluetoothSrv();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike the early exit in onCreate, a failed login check here opens LoginActivity before
        // finishing.
        if(!PrefsManager.singleInstance(this).validUserLog()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            TrackLog.e(LOG_TAG, "User not login in, now quit.");
            this.finish();
        }
        // With no service yet, a bind is requested and the connection callback does the update;
        // with one held, the adapter and attached fragments are refreshed directly.
        if(mBluetoothLeService == null) {
            TrackRApplication.startBindBleServices(this, mServiceConnection);
        }else{
            updateBluetoothService();
            TrackLog.v(LOG_TAG, "Main activiety on resume update ble service.");
        }

    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting page 1 repeats the location warning each time while permission is missing. The
        // menu is invalidated so onPrepareOptionsMenu can hide the add item on that page.
        if (position == 1 && !Utils.isLocationPermission(this)) {
            Utils.toastShowLong(this, R.string.location_permit_needed_for_dis);
        }

        mBottomNavigationItemView.setCurrentItem(position);
        invalidateOptionsMenu();
        setTitle(mSectionsPagerAdapter.getPageTitle(position));
        mSectionsPagerAdapter.onItemSelected(position);
    }

    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        mViewPager.setCurrentItem(position);
        invalidateOptionsMenu();
        setTitle(mSectionsPagerAdapter.getPageTitle(position));
        // onItemSelected runs here only for a re-tap of the tab already shown; a tab change
        // reaches it through onPageSelected once the pager moves.
        if(wasSelected)
            mSectionsPagerAdapter.onItemSelected(position);
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // The add item, index 0 of menu_add, is hidden on pages 1 and 2 and shown on any other
        // page.
        if(mViewPager.getCurrentItem() == 2 || mViewPager.getCurrentItem() == 1) {
            menu.getItem(0).setVisible(false);
        } else {
            menu.getItem(0).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_add) {
            addNewTrackDevice();
        }

        return super.onOptionsItemSelected(item);
    }

    private void addNewTrackDevice() {
        PrefsManager prefsManager = PrefsManager.singleInstance(this);
        Set<String> trackIds  = prefsManager.getTrackIds();
        // Caps the device count at five: with five or more stored ids a toast appears instead of
        // PrepareScanActivity; four ids still allow a fifth to be added.
        if (trackIds.size() >= 5) {
            Utils.toastShow(this, R.string.max_device_limit_reached);
        } else{
            Intent intent = new Intent(this, PrepareScanActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbound whether or not the service came, since the binding may still be pending.
        try {
            MainActivity.this.unbindService(mServiceConnection);
        }catch (Exception e){
            e.printStackTrace();
        }

        TrackLog.v(LOG_TAG, "MainActive onDestroy and unbind");
    }
}
