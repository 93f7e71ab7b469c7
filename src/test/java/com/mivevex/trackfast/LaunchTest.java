/*
 * Robolectric tests of the launch path, from LauncherActivity through ScrollLayoutActivity and
 * LoginActivity to LocationPermissionActivity or MainActivity, depending on which permissions are
 * granted. Each step builds the next activity from the intent the previous one started, and next()
 * also checks that the previous activity finished itself. In two of the tests a first launch is
 * built and thrown away, so the launch under test is not the first, and it goes straight to login.
 */
package com.mivevex.trackfast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mivevex.trackfast.activity.LauncherActivity;
import com.mivevex.trackfast.activity.LocationPermissionActivity;
import com.mivevex.trackfast.activity.LoginActivity;
import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.loginfisrt.ScrollLayoutActivity;
import com.mivevex.trackfast.prefs.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 1: the launch path through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Taken in setUp, after newProcess, so every test uses the application that is current then.
     */
    private Application app;

    @Before
    public void setUp() {
        AppFixture.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Every test runs with the shadow package manager reporting Bluetooth LE as present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private Intent next(Activity activity) {
        // Returns null if nothing was started; the assertOpens call that follows would then fail
        // with a NullPointerException.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        return next;
    }

    private Activity open(Intent intent) throws Exception {
        // Builds whatever activity the intent names, by reflection; asSubclass throws if the named
        // class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void assertOpens(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void newInstallShowsFirstRunThenLogsInAndAsksPermissions() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent firstRun = next(launcher);
        assertOpens(ScrollLayoutActivity.class, firstRun);

        Activity scroll = open(firstRun);
        scroll.findViewById(R.id.first_run_start).performClick();
        Intent login = next(scroll);
        assertOpens(LoginActivity.class, login);

        // The login screen moves on without any input, and afterwards prefs reports a valid user
        // login.
        Intent afterLogin = next(open(login));
        assertTrue(PrefsManager.singleInstance(app).validUserLog());
        assertOpens(LocationPermissionActivity.class, afterLogin);
    }

    @Test
    public void sameVersionSkipsFirstRunAndGrantedPermissionsOpenMain() throws Exception {
        // This build is thrown away; it only makes the next launch not the first.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // With all four location and nearby-device permissions granted, login goes straight to
        // MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);

        Intent login = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertOpens(LoginActivity.class, login);
        assertOpens(MainActivity.class, next(open(login)));
    }

    @Test
    public void locationAllowedAsksNearbyDevicesThenOpensMain() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Only location is granted, so login leads to the permission screen, which asks for scan
        // and connect.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent login = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        Intent permissions = next(open(login));
        assertOpens(LocationPermissionActivity.class, permissions);

        Activity screen = open(permissions);
        screen.findViewById(R.id.nextLocation).performClick();
        ShadowActivity.PermissionsRequest scan = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                scan.requestedPermissions);
        shadowOf(app).grantPermissions(scan.requestedPermissions);
        // new int[2] holds two zeros, and PERMISSION_GRANTED is 0, so both results read as
        // granted.
        screen.onRequestPermissionsResult(scan.requestCode, scan.requestedPermissions, new int[2]);
        assertOpens(MainActivity.class, AppFixture.nextStarted(screen));
        assertTrue(screen.isFinishing());
    }
}
