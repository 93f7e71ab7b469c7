/*
 * Installs one shared handler as the JVM-wide default for uncaught exceptions; it logs the thread
 * name and stack trace through TrackLog, then passes the exception on to whatever default handler
 * init found.
 */
package com.mivevex.trackfast.util;

import android.content.Context;

/**
 * Logs an uncaught exception before handing it on to the default handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Skipped when already installed, so a second init cannot record this handler as its own
        // successor and loop forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        TrackLog.e(LOG_TAG, "uncaught exception in " + thread.getName() + ": " + android.util.Log.getStackTraceString(ex));
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
