package com.mivevex.cameralib;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The camera screens' setup: the Application hands its context here once, and pictures are saved
 * in the app's own picture folder.
 */
public class Util {

    private static Context mAppContext;

    public static void initialize(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static File getPictureDir() {
        File dir = mAppContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(mAppContext.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        return dir;
    }
}
