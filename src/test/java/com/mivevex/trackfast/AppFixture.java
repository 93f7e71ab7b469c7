package com.mivevex.trackfast;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mivevex.trackfast.model.TrackR;
import com.mivevex.trackfast.prefs.PrefsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.activity.TrackRMainActivity;
import com.mivevex.trackfast.service.AlertPlayer;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.stubs.StandInTracker;
import com.mivevex.trackfast.service.TrackLocationMgr;
import com.mivevex.trackfast.util.WiFiManager;
import com.mivevex.trackfast.util.wheelview.AppBackgroundRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone the tests run on: Bluetooth LE on, permissions granted, a user logged in. */
final class AppFixture {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PrefsManager prefs() {
        return PrefsManager.singleInstance(app());
    }

    /** Each test is a new process: the app's singletons start empty, as after a fresh launch. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(PrefsManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AppBackgroundRecord.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AlertPlayer.class, "mSinglePlayer", null);
        ReflectionHelpers.setStaticField(WiFiManager.class, "mWifiManager", null);
        ReflectionHelpers.setStaticField(TrackLocationMgr.class, "sharedLocatioinMgr", null);
    }

    static void phoneReady() {
        newProcess();
        tonesPlayable();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs().loginDirectUser();
    }

    static void saveTrack(String mac, String name) {
        TrackR track = new TrackR();
        track.setMacAddress(mac);
        track.setTrackName(name);
        prefs().saveTrack(track);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Builds and shows the activity that the intent names. */
    static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** The next activity of this app that the screen started, past the system's permission dialogs. */
    static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** The service that the screen bound. */
    static BluetoothLeService service(Activity activity) {
        return ReflectionHelpers.getField(activity, "mBluetoothLeService");
    }

    /** Saves a tracker, opens the main screen and lets the service find and connect it. */
    static ActivityController<MainActivity> connect(StandInTracker tracker) {
        saveTrack(tracker.mac, tracker.name);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(2000);
        tracker.advertise();
        idleFor(10000);
        return main;
    }

    /** Opens the tracker screen of this tracker, with its service bound. */
    static ActivityController<TrackRMainActivity> trackerScreen(String mac) {
        Intent intent = new Intent(app(), TrackRMainActivity.class);
        intent.putExtra(TrackRMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, mac);
        ActivityController<TrackRMainActivity> screen = Robolectric.buildActivity(TrackRMainActivity.class, intent).setup();
        idleFor(1500);
        return screen;
    }

    /** MediaPlayer plays the app's tones as sounds a minute long, longer than any alert lasts. */
    static void tonesPlayable() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The statuses that the service broadcast for this tracker, in order. */
    static List<Integer> broadcastStatuses(String mac) {
        List<Integer> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG".equals(intent.getAction())
                    && mac.equals(intent.getStringExtra("EXTRA_KEY_BLUETOOTH_ADDRESS"))) {
                statuses.add(intent.getIntExtra("com.mivevex.bluetooth.le.EXTRA_DATA", 0));
            }
        }
        return statuses;
    }
}
