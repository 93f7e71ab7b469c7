/*
 * Holds app-wide state and the start-up of BluetoothLeService. onCreate stores the application
 * context for the static getAppContext and sets up the crash handler. getBleServiceType decides
 * once, from the PrefsManager background-running setting, whether the service is started in the
 * foreground, and then keeps that answer. startBleService sends the start request at most once per
 * process. startBindBleServices is the shared entry for screens: it makes sure the service has
 * been started and then binds the caller's ServiceConnection to it.
 */
package com.mivevex.trackfast;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.mivevex.cameralib.Util;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.util.CrashHandler;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;

/**
 * Application 类
 *
 */
public class TrackRApplication extends Application {

    private static final String LOG_TAG = "Application";
    /**
     * Set in onCreate, so getAppContext returns null for anything that runs before the Application
     * is created.
     */
    private static Context mAppContext;
    public static boolean mAppFirstRun;

    public static final int DEF_CUSTOMER_ID = 1;     //内部customer id=1

    public static int CUSTOMER_ID = DEF_CUSTOMER_ID; //这个代表发布的客户代码, 重要字段

    public static int SRV_TYPE_INIT = 0;        //初始状态
    public static int SRV_TYPE_FORGROUND = 1;   //前台service状态
    public static int SRV_TYPE_DEFAULT = 2;     //普通service状态

    /**
     * Private and set true only by startBleService after the start request is sent. Nothing in
     * this class sets it back, so the service is requested once per process.
     */
    private boolean mBleSrvStart;
    /**
     * Cache for getBleServiceType. SRV_TYPE_INIT means not decided yet. After the first call, a
     * later change to the background-running preference does not change the value.
     */
    public int mCurrentServiceType = SRV_TYPE_INIT;

    public static Context getAppContext() {
        return mAppContext;
    }

    public TrackRApplication() {
        mBleSrvStart = false;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        //初始化第三方库
        Util.initialize(this);
        mAppContext = getApplicationContext();
        CrashHandler.getInstance().init(mAppContext);
    }

    //******************************确定服务属性类型********************************
    public int getBleServiceType() {
        //初始化过了, 直接返回结果
        if(mCurrentServiceType != SRV_TYPE_INIT)
            return mCurrentServiceType;

        //按照默认配置结果赋值给内部变量
        if( PrefsManager.singleInstance(getAppContext()).isAllowedBkgRunning() )
            mCurrentServiceType = SRV_TYPE_FORGROUND;
        else
            mCurrentServiceType = SRV_TYPE_DEFAULT;

        //返回结果
        return mCurrentServiceType;
    }

    public boolean isBleServiceStart() {
        return mBleSrvStart;
    }

    public void startBleService() {
        if(!mBleSrvStart) {
            Intent intent = new Intent(TrackRApplication.this, BluetoothLeService.class);
            // Uses startForegroundService only when the cached type is foreground and
            // Utils.isOPhone() holds. Every other case uses a plain startService.
            if( getBleServiceType() == SRV_TYPE_FORGROUND && Utils.isOPhone() )
                startForegroundService(intent);
            else
                startService(intent);
            TrackLog.v(LOG_TAG, "start global ble service");
            mBleSrvStart = true;
        }
    }

    public static void startBindBleServices(Context pCtx, ServiceConnection pConn) {
        // Assumes the application object is this class. Any other Application type makes the cast
        // throw ClassCastException.
        TrackRApplication pApp = (TrackRApplication)(pCtx.getApplicationContext());
        if(pApp != null) {
            if(!pApp.isBleServiceStart())
                pApp.startBleService();
        }

        Intent gattServiceIntent = new Intent(pCtx, BluetoothLeService.class);
        // Binds even when the start request was sent earlier. BIND_AUTO_CREATE also creates the
        // service if it is not running.
        pCtx.bindService(gattServiceIntent, pConn, BIND_AUTO_CREATE);

        TrackLog.v(LOG_TAG, "Main activiety on resume bind ble service.");
    }
}
