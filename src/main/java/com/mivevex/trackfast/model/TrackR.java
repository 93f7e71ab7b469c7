/*
 * Holds the state of one tracked device on the phone: its identity, name and type, declare and
 * close status, lost and found-by-other times and locations, and the switches and flags kept as
 * ints for storage. Setters that change business data (name, type, picture) also update the
 * matching sync flag, and isTrackSyncCmp combines both flags. Status moves between normal, closed
 * and removed, and once removed only setTrackStatus can move it back. Both locations are created
 * in the constructor and then changed in place, so callers holding a returned TrackLocation see
 * later updates.
 */
package com.mivevex.trackfast.model;

import com.mivevex.trackfast.R;

public class TrackR {

    public static final int TRACK_DECLARE_YES = 1;
    public static final int TRACK_DECLARE_NO  = 2;

    public static final int TRACK_STATUS_NORMAL = 0;
    public static final int TRACK_STATUS_CLOSE  = 1;
    public static final int TRACK_STATUS_RMVED  = 2;

    public static final int MAX_TRACK_TYPE_INDEX  = 7;

    /**
     * Eight entries, indexed by track type 0 to MAX_TRACK_TYPE_INDEX; getDefaultTrackDrawID reads
     * this with the raw mTrackType.
     */
    private static int[] DrawableIds = {
            R.drawable.key, R.drawable.wallet, R.drawable.bag,
            R.drawable.computer, R.drawable.pet, R.drawable.car,
            R.drawable.remote, R.drawable.other
    };

    private int mUserID = 0;

    public void setLostTime(long lostTime) {
        mLostTime = lostTime;
    }

    public long getLostTime() {
        return mLostTime;
    }

    public void setUserID(int userID) {
        mUserID = userID;
    }

    public int getUserID() {
        return mUserID;
    }

    public String getUserIDString() {
        return String.valueOf(mUserID);
    }

    private String mMacAddress = "";
    private String mTrackName  = "";
    private int    mTrackType  = 0;

    private int mPicID         = 0;

    /**
     * Starts at 0, which is neither TRACK_DECLARE_YES nor TRACK_DECLARE_NO, so isTrackDeclare is
     * false and getDeclareStatusInt returns 0 until setDeclareStatus is called.
     */
    private int mDeclareStatus = 0;

    private int mTrackVersion = 0;

    private int mTrackStatus  = 0;

    /**
     * -1 until set, as is mFoundByOtherTime.
     */
    private long mLostTime = -1;

    private long mFoundByOtherTime = -1;

    private TrackLocation mLostLocation;

    private TrackLocation mOtherFoundLocation;

    private boolean mInfoSyncToSrvCmp = true;
    private int mPicSyncToSrvCmp = 0; // 1 is synced

    /**
     * A separate switch from mDevDisconnAlert; each has its own getters and setters.
     */
    private int mDisconnAlertSW = 0; // 0 is Off; 1 is On
    int mDevDisconnAlert = 0; // 0 is Off; 1 is On


    public TrackR() {
        // Both locations start at (0, 0) with a null address, so their getters never return null
        // and the setters can update them in place.
        mLostLocation = new TrackLocation(0, 0, null);
        mOtherFoundLocation = new TrackLocation(0, 0, null);
    }

    public void setOtherFoundTime(long foundByOtherTime) {
        mFoundByOtherTime = foundByOtherTime;
    }

    public long getOtherFoundTime() {
        return mFoundByOtherTime;
    }

    /** setDeclareStatus
     * @param declare
     *          true: declared
     *          false: undeclared
     */
    public void setDeclareStatus(boolean declare) {
        mDeclareStatus = declare ? TRACK_DECLARE_YES :
                    TRACK_DECLARE_NO;
    }

    public boolean isTrackDeclare() {
        return mDeclareStatus == TRACK_DECLARE_YES;
    }

    public int getDeclareStatusInt() {
        return mDeclareStatus;
    }

    /** setTrackRmved
     * set the track removed, or self declared
     */
    public void setTrackRmved() {
        mTrackStatus = TRACK_STATUS_RMVED;
    }

    public void setTrackStatus(int status) {
        // Only values up to TRACK_STATUS_RMVED pass; for example 3 is ignored and the current
        // status is kept.
        if(status <= TRACK_STATUS_RMVED){
            mTrackStatus  = status;
        }
    }

    public int getTrackStatus() {
        return mTrackStatus;
    }

    public void setManualClose(boolean manualClose) {
        // A removed track stays removed: manual close or reopen is ignored until setTrackStatus
        // changes the status.
        if(mTrackStatus != TRACK_STATUS_RMVED) {
            if(manualClose) {
                mTrackStatus = TRACK_STATUS_CLOSE;
            }
            else {
               mTrackStatus = TRACK_STATUS_NORMAL;
            }
        }
    }

    public boolean isTrackManualClose() {
        return mTrackStatus == TRACK_STATUS_CLOSE;
    }

    public void setInfoSyncCmp(boolean cmpBool) {
    }

    public boolean getInfoSyncCmp() {
        return mInfoSyncToSrvCmp;
    }

    public int getInfoSyncCmpInt() {
        return mInfoSyncToSrvCmp ? 1 : 0;
    }

    public void setPicSyncSrvCmp(boolean picSyncCmp) {
        mPicSyncToSrvCmp = picSyncCmp ? 1 : 0;
    }

    public boolean getPicSyncSrvCmp() {
        return mPicSyncToSrvCmp == 1;
    }

    public int getPicSyncSrvCmpInt() {
        return mPicSyncToSrvCmp;
    }

    public void setDisConnAlmSW(boolean almSW) {
        mDisconnAlertSW = (almSW ? 1 : 0);
    }

    public boolean getDisConnAlmSW() {
        return mDisconnAlertSW == 1;
    }

    public boolean isTrackSyncCmp() {
        // True only when the info flag is true and the picture flag is exactly 1.
        if(mInfoSyncToSrvCmp && (mPicSyncToSrvCmp == 1)) {
            return true;
        }

        return false;
    }

    public int getDisConnAlmSWInt() {
        return mDisconnAlertSW;
    }

    public int getTrackVersionInt() {
        return mTrackVersion;
    }

    public void setTrackVersion(int ver) {
        mTrackVersion = ver;
    }

    public int getTrackType() {
        // Values above the range read as type 0; setTrackType already stores 0 for them.
        if(mTrackType > MAX_TRACK_TYPE_INDEX) {
            return 0;
        }

        return mTrackType;
    }

    public int getDefaultTrackDrawID() {
        return DrawableIds[mTrackType];
    }

    public void setMacAddress(String macAddress) {
        // Null or empty input is ignored and the previous address, initially "", is kept.
        if(macAddress == null || macAddress.equals("")) {
            return;
        }

        mMacAddress = macAddress;
    }

    public int getDevDisconnAlertCfg() {
        return mDevDisconnAlert;
    }

    public boolean getDevDisconnAlertCfgSW() { return mDevDisconnAlert == 1; }

    public void setDevDisconnAlertCfgSW(boolean sw) {
        mDevDisconnAlert = (sw ? 1 : 0);
    }

    /**
     * Stores any int as given, while getDevDisconnAlertCfgSW is true only for exactly 1; a stored
     * 2 reads as off.
     */
    public void setDevDisconnAlertCfg(int cfg) {
        mDevDisconnAlert = cfg;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    /** setTrackName: this is an business api, need to send to server
     *
     * @param name track name
     * @return true: success; false: fail
     */
    public boolean setTrackName(String name) {
        // Returns false for null or an unchanged name without touching the sync flag; for example
        // setting "Keys" twice returns true, then false.
        if(name == null || name.equals(mTrackName))
            return false;

        mTrackName = name;
        mInfoSyncToSrvCmp = true;

        return true;
    }

    public String getTrackName() {
        return mTrackName;
    }

    public void setPicID(int picID) {
        // An unchanged id returns early, leaving the picture sync flag as it was.
        if(mPicID == picID)
            return;

        mPicID = picID;
        mPicSyncToSrvCmp = 1;
    }

    public int getPicID() {
        return mPicID;
    }

    public void setTrackType(int type) {
        if(mTrackType == type)
            return;

        // An out-of-range type such as 9 is stored as 0, but the info flag is still set.
        if(type > MAX_TRACK_TYPE_INDEX) {
            mTrackType = 0;
        }
        else {
            mTrackType = type;
        }
        mInfoSyncToSrvCmp = true;
    }

    public TrackLocation getLostLocation() {
        return mLostLocation;
    }

    /**
     * Updates the shared object in place, so a TrackLocation fetched earlier reflects the new
     * values.
     */
    public void setLostLocation(double lng, double lat, String address) {
        mLostLocation.setLongtitude(lng);
        mLostLocation.setLatitude(lat);
        mLostLocation.setAddress(address);
    }

    public TrackLocation getOtherFoundLocation() {
        return mOtherFoundLocation;
    }

    /**
     * Only coordinates change; the stored address is kept.
     */
    public void setOtherFoundLocation(double lng, double lat) {
        mOtherFoundLocation.setLongtitude(lng);
        mOtherFoundLocation.setLatitude(lat);
    }

    public String getPicFileName() {
        // Colons become '&' and the user id is appended: address "AA:BB" with user 7 gives
        // "AA&BB7".
        return mMacAddress.replace(":", "&") + mUserID;
    }

    /**
     * Inner class, not static, so each instance belongs to a TrackR; its constructor is called
     * from the outer constructor.
     */
    public class TrackLocation {

        private double mLongtitude;  //经度
        private double mLatitude;  //纬度

        private String mAddress;

        public void setLongtitude(double newLong) {
            mLongtitude = newLong;
        }
        public void setLatitude(double newLati) {
            mLatitude = newLati;
        }

        public void setAddress(String add) {
            mAddress = add;
        }

        public double getLongtitude() {
            return mLongtitude;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public String getAddress() {
            return mAddress;
        }

        public TrackLocation(double newLong, double newLati, String address) {
            mLongtitude = newLong;
            mLatitude = newLati;
            mAddress = address;
        }

        public boolean equalLoction(TrackLocation location) {
            // Compares coordinates with exact double equality and ignores the address, so values
            // that differ only by rounding count as different locations.
            if(mLongtitude == location.mLongtitude &&
                    mLatitude == location.mLatitude) {
                return true;
            }
            else {
                return false;
            }
        }

        public boolean equalLoction(double lng, double lat) {
            if(mLongtitude == lng && mLatitude == lat) {
                return true;
            }
            else {
                return false;
            }
        }
    }
}
