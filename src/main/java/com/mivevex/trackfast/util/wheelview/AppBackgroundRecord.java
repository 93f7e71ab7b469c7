/*
 * Tracks which activities are started, in start order, so the app can tell foreground from
 * background and find the top activity. Callers push an activity as it starts and pop it as it
 * stops. Only the change from zero started activities to one, and from one to zero, broadcasts the
 * matching action to the whole app.
 */
package com.mivevex.trackfast.util.wheelview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the app's started activities. The first one to start broadcasts that the app came to the
 * foreground, the last one to stop that it went to the background.
 */
public class AppBackgroundRecord {

    public static final String ACTION_ENTER_FORE_GROUND = "com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_FORE_GROUND";
    public static final String ACTION_ENTER_BACK_GROUND = "com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_BACK_GROUND";
    public static final String ACTION_ON_USER_INTERACTION = "com.mivevex.le.AppBackgroundRecord.ACTION_ON_USER_INTERACTION";

    private static AppBackgroundRecord mInstance;
    private final Context mAppContext;
    /** Started activities, the most recently started last. */
    private final List<Activity> mStarted = new ArrayList<Activity>();

    private AppBackgroundRecord(Context context) {
        // The application context is kept so the singleton never holds the first activity that
        // asked for it.
        mAppContext = context.getApplicationContext();
    }

    public static synchronized AppBackgroundRecord shareInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppBackgroundRecord(context);
        }
        return mInstance;
    }

    public void pushForeground(Activity activity) {
        // Removing first keeps each activity in the list once and moves a restarted one to the
        // end, so only the start that makes the list one long broadcasts.
        mStarted.remove(activity);
        mStarted.add(activity);
        if (mStarted.size() == 1) {
            mAppContext.sendBroadcast(new Intent(ACTION_ENTER_FORE_GROUND));
        }
    }

    public void popForeground(Activity activity) {
        // An activity that was never pushed is ignored, so a stray pop cannot broadcast
        // background.
        if (mStarted.remove(activity) && mStarted.isEmpty()) {
            mAppContext.sendBroadcast(new Intent(ACTION_ENTER_BACK_GROUND));
        }
    }

    public void OnUserInteraction() {
        mAppContext.sendBroadcast(new Intent(ACTION_ON_USER_INTERACTION));
    }

    public boolean isAppInBackGround() {
        return mStarted.isEmpty();
    }

    public boolean isActivityInTop(Class<?> cls) {
        return !mStarted.isEmpty() && cls.isInstance(mStarted.get(mStarted.size() - 1));
    }

    public Activity getTopContext() {
        return mStarted.isEmpty() ? null : mStarted.get(mStarted.size() - 1);
    }
}
