/*
 * Map screen for one track, chosen by the device_address extra. It binds BluetoothLeService and
 * reads the track's last lost location and times from PrefsManager. Once the map is ready it
 * places a marker there and asks the fused client for the phone's last location. Each fix is
 * passed to onLocationChanged. While the track is connected, the phone's fix is taken as the
 * track's place, saved and followed by the camera. Otherwise the camera is fitted once around both
 * the phone and the lost spot. Flags set in onPause and onResume gate location handling, and start
 * and stop are reported to AppBackgroundRecord as in AppBaseActivity.
 */
package com.mivevex.trackfast.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.util.Utils;
import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import info.hoang8f.android.segmented.SegmentedGroup;

public class GoogleMapActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, OnMapReadyCallback, LocationListener, View.OnClickListener {

    /**
     * Zoom level used for every single-point camera move on this screen.
     */
    private static final int MAP_SCALE_FACTOR = 15;
    /**
     * Padding in pixels around the bounds when the camera is fitted to the phone and the lost
     * spot.
     */
    private static final int SCALE_BOUND_SPACE = 100;
    protected ActionBar mActionBar;

    /**
     * Null until onServiceConnected and again after a disconnect. onLocationChanged drops fixes
     * while it is null.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private Marker mTrackLocationMarker;
    /**
     * Last known track position. It is loaded from PrefsManager, may be null, and is replaced by
     * each saved fix while the track is connected.
     */
    private Location mLostLocation;
    private GoogleMap mGoogleMap;
    private MapFragment mMapFragment;
    private PrefsManager mPrefsManager;

    /**
     * Set after the one camera fit in onLocationChanged. Nothing clears it, so the fit happens at
     * most once per activity instance.
     */
    private boolean mHasScaleAfterLocation = false;
    /**
     * Ensures each resume requests the last location once. onPause clears it.
     */
    private boolean mLocationStarted = false;
    /**
     * True between onPause and onResume. onLocationChanged ignores fixes while it is set.
     */
    private boolean mHasStoped = false;
    private static final int MAX_LOCATION_TIMES = 5;

    SegmentedGroup segMapTypeSW;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }

    };
    FusedLocationProviderClient mFusedLocationClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.activity_google_map);
        // Goes through the application so the service is started before it is bound.
        TrackRApplication.startBindBleServices(this,mServiceConnection);

        // FragmentActivity has no support action bar, so this is the platform action bar, styled
        // with a white background and a light grey split bar.
        this.mActionBar = getActionBar();
        if (this.mActionBar != null) {
            this.mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
            this.mActionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#cccccc")));
            this.mActionBar.setDisplayHomeAsUpEnabled(true);
            this.mActionBar.setDisplayShowHomeEnabled(false);
        }

        mPrefsManager = PrefsManager.singleInstance(this);
        mDeviceAddress = getIntent().getStringExtra("device_address");
        // Null when no lost location is stored for the address.
        mLostLocation = mPrefsManager.getLastLostLocation(mDeviceAddress);

        mMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.googlemap));
        // The map arrives later in onMapReady. mGoogleMap stays null until then, and the handlers
        // check for that.
        mMapFragment.getMapAsync(this);
        segMapTypeSW = (SegmentedGroup) findViewById(R.id.segmentedMapType);
        segMapTypeSW.setOnCheckedChangeListener(this);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);


    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Before onMapReady there is no map to switch; onMapReady shows the standard type.
        if (mGoogleMap == null) {
            return;
        }
        switch (checkedId) {
            case R.id.buttonStandard:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.buttonSatellite:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setBuildingsEnabled(false);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The my-location layer is turned on only with location permission. Without it,
        // centerMapOnPhone has no my-location fix and shows the toast.
        if(Utils.isLocationPermission(this))
            mGoogleMap.setMyLocationEnabled(true);

        // The result comes through the task listener after this method returns, so the
        // lost-location marker below already exists when it arrives.
        getLastLocation();

        // With no stored lost location there is no marker and no camera move until a fix arrives
        // while the track is connected.
        if(mLostLocation != null) {
            LatLng latLng = new LatLng(mLostLocation.getLatitude(),mLostLocation.getLongitude());
            mTrackLocationMarker = addTrackMarker(latLng);
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, MAP_SCALE_FACTOR);
            mGoogleMap.moveCamera(update);
        }
    }

    private void getLastLocation(){
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            Location mLastLocation = task.getResult();
                            onLocationChanged(mLastLocation);
                        }
                    }
                });
    }

    private Marker addTrackMarker(LatLng latLng) {
        long findTime = mPrefsManager.getLastLostTime(mDeviceAddress);
        long foundByOthersTime = mPrefsManager.getLastTimeFoundByOthers(mDeviceAddress);
        String trackName = mPrefsManager.getTrackName(mDeviceAddress);
        String message = trackName;
        // -1 means no time is stored. A found-by-others time wins when it is set and not older
        // than the lost time. For example, lost 1000 and found 1500 gives
        // "name:<found_by_others_at_format>:<1500 as text>". Found -1 and lost 1000 gives
        // "name:<1000 as text>".
        if(-1L != foundByOthersTime && foundByOthersTime >= findTime) {
            String findFormatTime = Utils.convertTimeStampToLiteral(foundByOthersTime);
            message += (":"+getString(R.string.found_by_others_at_format)+":"+findFormatTime);
        } else if (-1L != findTime) {
            message += (":"+Utils.convertTimeStampToLiteral(findTime));
        }
        MarkerOptions options = new MarkerOptions().title(message);
        options.position(latLng);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.itrackpro));
        return mGoogleMap.addMarker(options);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that Utils.isLocationValid rejects, and any fix that arrives while paused, are
        // dropped.
        if (!Utils.isLocationValid(location) || mHasStoped) {
            return;
        }

        LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());

        // Fixes before onMapReady are dropped: onMapReady asks for the last location again.
        if(mBluetoothLeService == null || mGoogleMap == null)
            return;

        // While the track is connected, the phone's position stands for the track's. The marker is
        // created on first use and then moved.
        if(mBluetoothLeService.isTrackConnected(mDeviceAddress)) {
            if (mTrackLocationMarker == null) {
                mTrackLocationMarker = addTrackMarker(latLng);
            } else {
                mTrackLocationMarker.setPosition(latLng);
            }

            // The fix is saved as the new lost info only when Utils.isPositionSimlar says it
            // differs at tolerance 1e-7. That info is the current time, then longitude before
            // latitude. The camera moves only in that case.
            if(!Utils.isPositionSimlar(location,mLostLocation,1e-7)) {
                mPrefsManager.saveLastLostInfo(mDeviceAddress, System.currentTimeMillis(),location.getLongitude(), location.getLatitude(),null);
                mLostLocation = location;
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, MAP_SCALE_FACTOR);
                mGoogleMap.moveCamera(update);
            }
        } else {
            // While the track is not connected, the camera is fitted once around the phone and the
            // stored lost spot. If Utils.isBoundLargeThan rejects the bounds at 0.005, the flag
            // stays false and a later fix tries again. The camera then stays where onMapReady put
            // it.
            if(!mHasScaleAfterLocation && mLostLocation != null) {
                LatLng lostLatLng = new LatLng(mLostLocation.getLatitude(),mLostLocation.getLongitude());
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(latLng);
                builder.include(lostLatLng);
                LatLngBounds bounds = builder.build();
                if(Utils.isBoundLargeThan(bounds,0.005)) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, SCALE_BOUND_SPACE);
                    mGoogleMap.animateCamera(update);
                    mHasScaleAfterLocation = true;
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_button_itrack:
                centerMapOnItrack();
                break;
            case R.id.map_button_phone:
                centerMapOnPhone();
                break;
            // The cancel button closes the screen just as the up arrow does.
            case R.id.mBtnCancel:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLocationStarted) {
            mLocationStarted = false;
        }
        // onCreate always binds, so the connection is unbound whether or not the service came.
        // unbindService throws when the connection is not registered, hence the catch.
        try {
            // Unbinding also releases the bound service for this screen.
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void centerMapOnItrack() {
        // Centering on the track needs both a marker and a stored location. Otherwise the user
        // gets the no-data toast.
        if (mTrackLocationMarker != null && mLostLocation != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(mLostLocation.getLatitude(),mLostLocation.getLongitude()), MAP_SCALE_FACTOR);
            mGoogleMap.animateCamera(update);
        } else {
            Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
        }
    }

    private void centerMapOnPhone() {
        // The phone's place is the one the map's my-location layer shows.
        Location phone = (mGoogleMap != null) ? mGoogleMap.getMyLocation() : null;
        if (phone != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(phone.getLatitude(),phone.getLongitude()), MAP_SCALE_FACTOR);
            mGoogleMap.animateCamera(update);
        } else {
            Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fixes that arrive after this point are ignored until the next onResume.
        mHasStoped = true;
        if(mLocationStarted) {
            mLocationStarted = false;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // onPause clears the flag, so every resume asks for a fresh last location.
        if(!mLocationStarted) {
            getLastLocation();
            mLocationStarted = true;
        }
        mHasStoped = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // This screen does not extend AppBaseActivity, so it repeats the same push and pop pairing
        // with AppBackgroundRecord.
        AppBackgroundRecord.shareInstance(this).pushForeground(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppBackgroundRecord.shareInstance(this).popForeground(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes the map instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
}
