/*
 * Shows one square tile for each tracker id stored in PrefsManager, with a name, an image and a
 * background ring for its Bluetooth state. The id list is loaded only in updateData, which
 * setBleServices also calls, so the list is empty until one of them runs. bindView sizes the tile
 * from the screen width measured once in the constructor and picks the name from the saved track
 * or a default type name. It prefers a stored custom icon over the track's default drawable and
 * reads the live status from BluetoothLeService. Tapping the image opens TrackRMainActivity for
 * that id.
 */
package com.mivevex.trackfast.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.activity.TrackRMainActivity;
import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.service.TIBLEPerperal;
import com.mivevex.trackfast.util.CsstSHImageData;
import com.mivevex.trackfast.util.CustomImageButton;
import com.mivevex.trackfast.util.TrackLog;

import java.util.ArrayList;

public class TrackRListAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String LOG_TAG = "TrackRListAdapter";
    private final Context mContext;
    private final Activity mActivity;
    /**
     * Fallback used when the WINDOW_SERVICE lookup returns null; otherwise the constructor
     * replaces it with the display width in pixels.
     */
    private int mScreenWidth = 300;
    private final PrefsManager mPrefs;
    /**
     * Null until updateData runs; getCount treats null as no rows.
     */
    private ArrayList<String> mIds;
    private BluetoothLeService mBleServices;

    public TrackRListAdapter(Activity ctx, PrefsManager prefs,
            BluetoothLeService bleSrv) {
        mContext = ctx;
        mActivity = ctx;
        mPrefs = prefs;
        mBleServices = bleSrv;
        Point size = new Point();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
            mScreenWidth = size.x;
        }
    }

    /**
     * Storing the new service and reloading the ids lets every tile redraw its ring from the new
     * status.
     */
    public void setBleServices(BluetoothLeService bleSrv) {
        mBleServices = bleSrv;
        updateData();
        TrackLog.v(LOG_TAG, "update beacon list in UI");
    }

    @Override
    public int getCount() {
        if (mIds == null) {
            return 0;
        } else {
            return mIds.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.track_r_listview_item_layout, parent, false);
        }
        bindView(convertView, position);
        return convertView;
    }

    private void bindView(View v, int pos) {
        RelativeLayout lyLayout = (RelativeLayout) v.findViewById(R.id.deviceLayout);
        CustomImageButton deviceImage = (CustomImageButton) v
                .findViewById(R.id.deviceImage);
        TextView textDeviceName = (TextView) v.findViewById(R.id.textDeviceName);
        RelativeLayout.LayoutParams lpDeviceLayout = (RelativeLayout.LayoutParams) lyLayout
                .getLayoutParams();
        // Tiles are square and half the screen wide. On a 1080-pixel screen the tile is 540 by
        // 540, and the image is 540 * 2 / 3 = 360 on each side.
        lpDeviceLayout.height = mScreenWidth / 2;
        lpDeviceLayout.width = mScreenWidth / 2;
        lyLayout.setLayoutParams(lpDeviceLayout);

        RelativeLayout.LayoutParams lpDeviceImage = (RelativeLayout.LayoutParams) deviceImage
                .getLayoutParams();
        lpDeviceImage.height = lpDeviceLayout.width * 2 / 3;
        lpDeviceImage.width = lpDeviceLayout.width * 2 / 3;
        deviceImage.setLayoutParams(lpDeviceImage);
        String deviceid = mIds.get(pos);
        // An id with no saved track binds a new TrackR, so the row still gets a default name and
        // drawable.
        TrackR track = mPrefs.getTrack(deviceid);
        if (track == null) {
            track = new TrackR();
        }
        // The id in the tag is what onClick passes to TrackRMainActivity.
        deviceImage.setTag(deviceid);
        deviceImage.setOnClickListener(this);
        if (!TextUtils.isEmpty(track.getTrackName())) {
            textDeviceName.setText(track.getTrackName());
        } else {
            String[] defName = v.getResources().getStringArray(R.array.default_type_names);
            // A type index past the end of default_type_names leaves the text as it was.
            if (track.getTrackType() < defName.length) {
                textDeviceName.setText(defName[track.getTrackType()]);
            }
        }
        CsstSHImageData imgData = CsstSHImageData.shareInstance();
        Uri imageUri = imgData.getIconImageUri(mPrefs.getPicFileName(deviceid));
        // Stays false unless both the icon string and the rounded bitmap are non-null, so a
        // failure at either step falls back to the track's default drawable.
        boolean picSet = false;
        if (imageUri != null) {
            Log.d(LOG_TAG, "user custom track icon");
            String imgDataString = imgData.getIconImageString(mPrefs.getPicFileName(deviceid));
            if (imgDataString != null) {
                Bitmap bitmap;
                bitmap = CsstSHImageData.toRoundCorner(imgDataString);
                if (bitmap != null) {
                    deviceImage.setImageBitmap(bitmap);
                    picSet = true;
                }
            }
        }
        if (!picSet) {
            deviceImage.setImageResource(track.getDefaultTrackDrawID());
        }

        // Without a service, every tile shows the disconnected ring.
        if (mBleServices != null) {
            // Track status codes from BluetoothLeService
            switch (mBleServices.getTrackStatus(deviceid)) {
                // Closed, declared lost, disconnected and reconnecting show the disconnected ring.
                // Any other code leaves whatever background the view already had.
                case TIBLEPerperal.EUser_Track_Closed:
                case TIBLEPerperal.EUser_Track_DeclareLost:
                case TIBLEPerperal.EUser_Track_Disconnected:
                case TIBLEPerperal.EUser_Track_ReConnecting:
                    deviceImage.setBackgroundResource(R.drawable.cycle_disconnected);
                    break;
                case TIBLEPerperal.EUser_Track_Connecting:
                    deviceImage.setBackgroundResource(R.drawable.cycel_connecting);
                    TrackLog.v(LOG_TAG, "device is connecting in trackr list");
                    break;
                case TIBLEPerperal.EUser_Track_Connected:
                    deviceImage.setBackgroundResource(R.drawable.cycle_connected);
                    TrackLog.v(LOG_TAG, "device is connected in trackr list");
                    break;
                default:
                    break;
            }
        } else {
            TrackLog.v(LOG_TAG, "bindView BLE services is null");
            deviceImage.setBackgroundResource(R.drawable.cycle_disconnected);
        }
    }

    public void updateData() {
        // Copies the ids into a new list, so later changes in PrefsManager show only after the
        // next updateData.
        mIds = new ArrayList<String>(mPrefs.getTrackIds());
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        String strBdAddr;
        // The tag holds the device id set in bindView, which is passed to the activity under
        // BLUETOOTH_ADDRESS_BUNDLE_KEY.
        strBdAddr = (String) view.getTag();
        Intent intent = new Intent(mActivity, TrackRMainActivity.class);
        intent.putExtra(TrackRMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, strBdAddr);
        mActivity.startActivity(intent);
        TrackLog.i(LOG_TAG, strBdAddr + ":TrackRListAdapter receive user onlick, now enter goods view");
    }

}
