/*
 * Walks the app's first-run path in one Robolectric test. Each activity is built from the intent
 * the previous one started. When an activity started nothing, the test makes the tap that screen
 * waits for, and it fails if even the tap starts nothing. Native graphics mode lets each screen be
 * measured, drawn into a bitmap and written as a numbered PNG while its visible texts are printed.
 * mShot numbers the files in the order the screens appear.
 */
package com.mivevex.trackfast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.trackfast.activity.LauncherActivity;
import com.mivevex.trackfast.activity.LocationPermissionActivity;
import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.loginfisrt.ScrollLayoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone does when its icon is tapped: LauncherActivity, then every activity
 * that the current one starts, making the one tap a new user makes where a screen waits, until
 * MainActivity shows its three pages. Each screen is printed and saved to target/screens/.
 * Run it with `mvn -q -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Relative to the directory the test runs in.
     */
    private final File mScreens = new File("target/screens");
    /**
     * Pre-incremented in show(), so the first screen is numbered 01.
     */
    private int mShot = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone this app runs on has Bluetooth LE, switched on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The result of mkdirs is not checked. If the folder cannot be made, the first PNG write
        // fails instead.
        mScreens.mkdirs();

        // LauncherActivity is built with an explicit intent, as a launcher tap gives it one. The
        // loop then runs until the current activity is MainActivity.
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, new Intent(app, LauncherActivity.class)).setup().get();
        show(activity);
        while (!(activity instanceof MainActivity)) {
            Intent next = AppFixture.nextStarted(activity);
            if (next == null) {
                next = tap(activity);
            }
            if (next == null) {
                throw new AssertionError(activity.getClass().getSimpleName() + " started nothing");
            }
            // The class is loaded by the name in the intent's component, so only explicit intents
            // can be followed. asSubclass throws when that class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            AppFixture.idle();
            show(activity);
        }
        ViewPager pager = activity.findViewById(com.mivevex.trackfast.R.id.view_pager);
        // MainActivity's page 0 was already saved when the loop ended, so only pages 1 and 2 are
        // shown here.
        for (int page = 1; page < 3; page++) {
            pager.setCurrentItem(page);
            AppFixture.idle();
            show(activity);
        }
    }

    /** The one tap a new user makes on a screen that waits. */
    private Intent tap(Activity activity) {
        // Only the welcome screen and the location permission screen get a tap. Any other screen
        // just has its queued work run before its started intent is read again.
        if (activity instanceof ScrollLayoutActivity) {
            activity.findViewById(com.mivevex.trackfast.R.id.first_run_start).performClick();
        } else if (activity instanceof LocationPermissionActivity) {
            activity.findViewById(com.mivevex.trackfast.R.id.nextLocation).performClick();
            // the user allows each permission the screen asks for
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest request;
            ShadowActivity.PermissionsRequest answered = null;
            // Requests are answered one at a time. The loop stops when none is left or the last
            // one is the request already answered, so it cannot answer the same request forever.
            while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
                answered = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
                // every permission is reported granted.
                int[] granted = new int[request.requestedPermissions.length];
                // as the system's result dispatch does, the pending request ends before the result
                ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                // The screen may start the next activity straight from the result. If it does,
                // that intent is returned at once.
                Intent next = AppFixture.nextStarted(activity);
                if (next != null) {
                    return next;
                }
            }
        }
        AppFixture.idle();
        return AppFixture.nextStarted(activity);
    }


    /**
     * Prints the class, the title and the visible texts. It then measures and lays out the decor
     * view at its own size, or at 320 by 470 when it has no size yet, draws it into an ARGB_8888
     * bitmap and saves it as a PNG at quality 100.
     */
    private void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        System.out.println("== " + activity.getClass().getName() + " | title: " + activity.getTitle());
        System.out.println(texts.toString().trim());
        int width = decor.getWidth() > 0 ? decor.getWidth() : 320;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 470;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Names look like 03-MainActivity.png: the shot number padded to two digits, then the
        // class's simple name.
        File file = new File(mScreens, String.format("%02d-%s.png", ++mShot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    /**
     * Walks the view tree depth first, in child order. A view that is not VISIBLE is skipped
     * together with all its children. A TextView with empty text adds nothing, and every other
     * text goes on its own line, indented three spaces.
     */
    private void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
