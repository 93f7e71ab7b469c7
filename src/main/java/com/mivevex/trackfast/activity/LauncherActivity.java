/*
 * Routes each launch by comparing the installed version name with the one saved under lastVersion
 * in the private count preferences. When they differ, including the first run when nothing is
 * stored, it saves the new name, sets TrackRApplication.mAppFirstRun and opens
 * ScrollLayoutActivity. Otherwise it clears the flag and opens LoginActivity. The customer ID is
 * saved first, and the launcher finishes at once without a layout of its own.
 */
package com.mivevex.trackfast.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mivevex.trackfast.TrackRApplication;
import com.mivevex.trackfast.loginfisrt.ScrollLayoutActivity;
import com.mivevex.trackfast.prefs.PrefsManager;
import com.mivevex.trackfast.util.TrackLog;
import com.mivevex.trackfast.util.Utils;

public class LauncherActivity extends AppBaseActivity {

    private static String LOG_TAG = "LauncherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String versionFail = "VersionFailed";


        SharedPreferences preferences= getSharedPreferences("count", MODE_PRIVATE);
        // count is read only for the log line below, and this class never writes it.
        int count = preferences.getInt("count",0);
        String appPreLastVersionName = preferences.getString("lastVersion","");

        PrefsManager.singleInstance(this).saveCustomerID(TrackRApplication.CUSTOMER_ID);


        // This value is used only in the start-up log. Routing uses the versionName read from
        // PackageManager below.
        String appCurVersionName = Utils.getPacketVersion(this);
        if( appCurVersionName == null ){
            appCurVersionName = versionFail;
        }

        TrackLog.e(LOG_TAG, String.format("Application is start Launched(version:%s)", appCurVersionName));
        String version;
        try{
            version = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TrackLog.e(LOG_TAG, "Version is not found for this app" + e.getMessage());
            // If the lookup fails, 1.0 is used, so a stored lastVersion of 1.0 then counts as a
            // repeat launch.
            version= "1.0";
        }

        // An empty stored value never equals a real version name, so both a fresh install and an
        // upgrade from 1.0 to 1.1 take this branch.
        if(!appPreLastVersionName.equals(version)){

            SharedPreferences.Editor editor = preferences.edit();
            //存入数据
            editor.putString("lastVersion",version);
            //提交修改
            editor.apply();

            // Set before the next activity starts, so any code it runs sees the updated value.
            TrackRApplication.mAppFirstRun = true;
            Intent login = new Intent();
            login.setClass(getApplicationContext(), ScrollLayoutActivity.class);
            startActivity(login);
            // finish removes the launcher from the back stack, so Back from the next screen does
            // not return here.
            finish();
            TrackLog.e(LOG_TAG, "Application is start Launched for the first time");
        }
        else {
            TrackLog.e(LOG_TAG, String.format("Application has ever start Launched(%d)", count));
            TrackRApplication.mAppFirstRun = false;
            Intent login = new Intent();
            login.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(login);
            finish();
        }
    }


}
