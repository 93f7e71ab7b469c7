/*
 * Robolectric tests of adding a tracker from the main screen. Each test walks from MainActivity to
 * PrepareScanActivity to ScanTrackActivity through the intents each screen starts. It then makes
 * StandInTracker devices advertise or forces every scan callback to fail, and checks what
 * PrefsManager saved, which screen opened next, the scan status text and the toast. Time passes
 * only as the fixture's idle and idleFor run the main looper, so timeouts of tens of seconds run
 * at once.
 */
package com.mivevex.trackfast;

import static com.mivevex.trackfast.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.activity.PrepareScanActivity;
import com.mivevex.trackfast.activity.ScanTrackActivity;
import com.mivevex.trackfast.activity.TrackRMainActivity;
import com.mivevex.trackfast.stubs.StandInTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Job 5: adding a tracker from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AddTrackerTest {

    @Before
    public void setUp() {
        // Resets the app's singletons and readies Bluetooth, permissions and a logged-in user
        // before each test.
        phoneReady();
    }

    /** MainActivity with no tracker opens the add flow; returns the scan screen it leads to. */
    private ScanTrackActivity openScan() throws Exception {
        return openScanScreen().get();
    }

    private ActivityController<ScanTrackActivity> openScanScreen() throws Exception {
        // With no saved tracker, MainActivity starts PrepareScanActivity by itself; nextStarted
        // skips permission dialogs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent prepare = nextStarted(main);
        assertEquals(PrepareScanActivity.class.getName(), prepare.getComponent().getClassName());
        Activity prepareScan = open(prepare).get();
        prepareScan.findViewById(R.id.next).performClick();
        Intent scan = nextStarted(prepareScan);
        assertEquals(ScanTrackActivity.class.getName(), scan.getComponent().getClassName());
        ActivityController<ScanTrackActivity> activity = AppFixture.<ScanTrackActivity>open(scan);
        // Gives the scan screen a second of looper time to begin scanning before a tracker
        // advertises.
        idleFor(1000);
        return activity;
    }

    private void failScans() {
        // The list is copied first, so callbacks that stop scanning while reporting the failure do
        // not change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    private String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.scan_status)).getText().toString();
    }

    @Test
    public void nearTrackerIsPairedSavedAndShown() throws Exception {
        StandInTracker tracker = new StandInTracker("11:22:33:44:55:66", "Tracker", -50, 80);
        ScanTrackActivity scan = openScan();
        tracker.advertise();
        idleFor(10000);

        assertTrue(prefs().isTrackExist(tracker.mac));
        Intent shown = nextStarted(scan);
        assertEquals(TrackRMainActivity.class.getName(), shown.getComponent().getClassName());
        // The new tracker screen receives the tracker's MAC under BLUETOOTH_ADDRESS_BUNDLE_KEY.
        assertEquals(tracker.mac, shown.getStringExtra(TrackRMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY));
        assertTrue(tracker.isConnected());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        GridView grid = main.findViewById(R.id.grideView);
        // A fresh main screen reads the saved tracker back, with one grid cell for it.
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void strongestNearTrackerWins() throws Exception {
        StandInTracker near = new StandInTracker("11:22:33:44:55:69", "Near", -55, 80);
        // -45 dBm is stronger than -55, so only Nearest is saved even though both advertise in the
        // same scan.
        StandInTracker nearest = new StandInTracker("11:22:33:44:55:6A", "Nearest", -45, 80);
        openScan();
        near.advertise();
        nearest.advertise();
        idleFor(10000);
        assertTrue(prefs().isTrackExist(nearest.mac));
        assertFalse(prefs().isTrackExist(near.mac));
    }

    @Test
    public void farTrackerIsNotTaken() throws Exception {
        StandInTracker tracker = new StandInTracker("11:22:33:44:55:67", "Tracker", -70, 80);
        ScanTrackActivity scan = openScan();
        tracker.advertise();
        // At -70 dBm, weaker than the -50 and -55 accepted above, the tracker stays unpaired
        // through 40 s of scanning and the screen reports failure.
        idleFor(40000);

        assertFalse(prefs().isTrackExist(tracker.mac));
        assertFalse(tracker.isConnected());
        assertEquals(scan.getString(R.string.scan_failed), status(scan));
    }

    @Test
    public void scanFailureShowsFailure() throws Exception {
        ScanTrackActivity scan = openScan();
        failScans();
        idleFor(1000);
        assertEquals(scan.getString(R.string.scan_failed), status(scan));
    }

    @Test
    public void scanFailureJustAfterTheUserWentBackIsDropped() throws Exception {
        ActivityController<ScanTrackActivity> scan = openScanScreen();
        failScans();
        // The failure is reported before Back and destroy, and the looper runs only afterwards;
        // the test passes when that queued work runs without throwing on the destroyed screen.
        scan.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        scan.pause().stop().destroy();
        idleFor(1000);
        assertTrue(scan.get().isFinishing());
    }

    @Test
    public void trackerThatDoesNotAnswerTheConnectionFails() throws Exception {
        StandInTracker tracker = new StandInTracker("11:22:33:44:55:68", "Tracker", -50, 80);
        ScanTrackActivity scan = openScan();
        tracker.advertise();
        // Dropping out just after advertising leaves the connection unanswered; 60 s lets the
        // attempt give up.
        tracker.goOutOfRange();
        idleFor(60000);

        assertFalse(prefs().isTrackExist(tracker.mac));
        assertEquals(scan.getString(R.string.scan_failed), status(scan));
    }

    @Test
    public void sixthTrackerIsRefused() {
        for (int i = 0; i < 5; i++) {
            // Five saved trackers, with MACs ending 70 to 74, reach the limit that the add menu
            // checks.
            saveTrack("11:22:33:44:55:7" + i, "T" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        // No activity of the app starts; a toast gives the limit instead.
        assertNull(nextStarted(main));
        assertEquals(main.getString(R.string.max_device_limit_reached), ShadowToast.getTextOfLatestToast());
    }
}
