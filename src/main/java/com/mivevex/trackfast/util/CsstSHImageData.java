package com.mivevex.trackfast.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.mivevex.trackfast.TrackRApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The trackers' pictures, one PNG file each in the app's files folder, named by
 * PrefsManager.getPicFileName.
 */
public class CsstSHImageData {

    private static final String LOG_TAG = "CsstSHImageData";
    private static CsstSHImageData mInstance;

    public static synchronized CsstSHImageData shareInstance() {
        if (mInstance == null) {
            mInstance = new CsstSHImageData();
        }
        return mInstance;
    }

    private File iconFile(String name) {
        return new File(TrackRApplication.getAppContext().getFilesDir(), name + ".png");
    }

    public boolean saveIcon(String name, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(iconFile(name))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            TrackLog.e(LOG_TAG, "save icon failed: " + e.getMessage());
            return false;
        }
    }

    public void removeIcon(String name) {
        iconFile(name).delete();
    }

    /** @return the picture's file Uri, or null when the tracker has no picture */
    public Uri getIconImageUri(String name) {
        File file = iconFile(name);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /** @return the path of the picture's file, or null when the tracker has no picture */
    public String getIconImageString(String name) {
        File file = iconFile(name);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public Bitmap getIconBitmap(String name) {
        String path = getIconImageString(name);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /** @return the picture at this path with rounded corners, or null when it does not decode */
    public static Bitmap toRoundCorner(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
