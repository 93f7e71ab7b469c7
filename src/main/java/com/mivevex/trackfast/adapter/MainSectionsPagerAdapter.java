/*
 * Supplies the three pages of a ViewPager: a device list, a location page built on
 * GoogleMapListFragment and a user profile page, each titled from a string resource. Each page
 * fragment is created on its first getItem call and kept in a field. instantiateItem overwrites
 * that field with whatever the FragmentManager returns, so after the activity is recreated the
 * fields point at the restored fragments. Each getItem call that yields a fragment also hands it
 * the current BluetoothLeService when one is set. onItemSelected looks the page up through
 * getItem, tells the previously selected fragment it lost the tab, and then tells the new one it
 * gained it.
 */
package com.mivevex.trackfast.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.fragment.GoogleMapListFragment;
import com.mivevex.trackfast.fragment.MainFragmentBase;
import com.mivevex.trackfast.fragment.TrackRListFragment;
import com.mivevex.trackfast.fragment.UserProfileFragment;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class MainSectionsPagerAdapter extends FragmentPagerAdapter {

    private final static String LOG_TAG = "MainSectionsPagerAdapter";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * Handed to each page in getItem; while it is null, pages get no OnBleSrvConnected call.
     */
    BluetoothLeService mBleSrv;

    MainFragmentBase mDeviceListFrag;
    MainFragmentBase mLocationListFrag;
    MainFragmentBase mSettingListFrag;

    /**
     * Page most recently passed to onItemSelected, so the next selection can send it
     * OnPageTabSelected(false); it is null before the first selection.
     */
    private MainFragmentBase mLastSelectedFragement = null;

    Activity mContext;

    public MainSectionsPagerAdapter(FragmentManager fm, Activity context,
            BluetoothLeService bleSrv) {
        super(fm);
        this.mContext = context;
        this.mBleSrv = bleSrv;
    }

    /**
     * Only stores the service; fragments that already exist receive it the next time getItem
     * returns them, for example through onItemSelected.
     */
    public void setBleService(BluetoothLeService bleSrv) {
        this.mBleSrv = bleSrv;
    }

    /**
     * The old page is deselected before the new one is selected, so selecting the same position
     * twice sends false and then true to one fragment. A position outside 0 to 2 gives a null
     * frag, which is still stored, so the next call deselects nothing.
     */
    public void onItemSelected(int position) {
        MainFragmentBase frag = (MainFragmentBase) this.getItem(position);
        if (mLastSelectedFragement != null) {
            mLastSelectedFragement.OnPageTabSelected(false);
        }
        if (frag != null) {
            frag.OnPageTabSelected(true);
        }
        mLastSelectedFragement = frag;
    }

    @Override
    public Fragment getItem(int position) {
        MainFragmentBase frag = null;
        // Positions outside 0 to 2 match no case, and the method returns null.
        switch (position) {
            case 0:
                if (mDeviceListFrag == null) {
                    mDeviceListFrag = TrackRListFragment.newInstance(mContext);
                    TrackLog.v(LOG_TAG, "create device list adapter");
                }
                frag = mDeviceListFrag;
                break;
            case 1:
                if (mLocationListFrag == null) {
                    boolean canUseMap = false;
                    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                    if (null != googleAPI) {
                        int result = googleAPI.isGooglePlayServicesAvailable(mContext);
                        // For any result other than SUCCESS, a resolution dialog is shown only
                        // when Utils.isZh(mContext) is false and the error is user-resolvable; the
                        // failure is logged in every case.
                        if (result != ConnectionResult.SUCCESS) {
                            if (!Utils.isZh(mContext)) {
                                if (googleAPI.isUserResolvableError(result)) {
                                    googleAPI.getErrorDialog(mContext, result,
                                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                                    TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable hint" + result);
                                }
                            }
                            TrackLog.e(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable is failed" + result);
                        } else {
                            canUseMap = true;
                            TrackLog.i(LOG_TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable success");
                        }
                    }
                    // Both branches build a GoogleMapListFragment; when the check did not succeed,
                    // a toast is shown first.
                    if (canUseMap) {
                        mLocationListFrag = GoogleMapListFragment
                                .newInstance(mContext);
                    } else {
                        Utils.toastShow(mContext, "The app need google map.");
                        mLocationListFrag = GoogleMapListFragment
                                .newInstance(mContext);
                    }
                    TrackLog.v(LOG_TAG, "create location list adapter");
                }
                frag = mLocationListFrag;
                break;
            case 2:
                if (mSettingListFrag == null) {
                    mSettingListFrag = UserProfileFragment.newInstance();
                    TrackLog.v(LOG_TAG, "create setting list adapter");
                }
                frag = mSettingListFrag;
                break;
        }
        // This runs on every call, not only when a fragment is created, so a cached fragment gets
        // OnBleSrvConnected again each time it is fetched.
        if ((mBleSrv != null) && (frag != null)) {
            frag.OnBleSrvConnected(mBleSrv);
        }
        return frag;
    }

    /**
     * After the activity is made again, the pager takes the fragments that the FragmentManager
     * restored rather than calling getItem. They are kept here too, so that onItemSelected reaches
     * the pages that show.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MainFragmentBase frag = (MainFragmentBase) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                mDeviceListFrag = frag;
                break;
            case 1:
                mLocationListFrag = frag;
                break;
            case 2:
                mSettingListFrag = frag;
                break;
        }
        return frag;
    }

    @Override
    public int getCount() {
        // Fixed at three, matching the cases handled in getItem, instantiateItem and getPageTitle.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.my_track_list);
            case 1:
                return mContext.getString(R.string.loc);
            case 2:
                return mContext.getString(R.string.setting);
        }
        return null;
    }

}
