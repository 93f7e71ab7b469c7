/*
 * Robolectric tests for a tracker's button and for the alert raised when a tracker goes out of
 * range. Each test connects MainActivity to one StandInTracker, then presses its button or takes
 * it away and moves time on with idleFor. The checks look at the shared AlertPlayer, the calling
 * dialog, and the notifications with ids 3 and 4. The foreground and background cases differ in
 * whether MainActivity was paused and stopped first. The last three tests save a setting that must
 * keep the alert silent.
 */
package com.mivevex.trackfast;

import static com.mivevex.trackfast.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.service.AlertPlayer;
import com.mivevex.trackfast.service.NotificationCancelReceiver;
import com.mivevex.trackfast.stubs.StandInTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;


/** Jobs 9 and 10: the tracker's button, and the alert when a tracker is left behind. */
@RunWith(RobolectricTestRunner.class)
public class TrackerButtonAndAlertTest {

    private StandInTracker tracker;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        phoneReady();
        // A new tracker is made for each test, so no button or range state carries over between
        // tests.
        tracker = new StandInTracker("33:22:33:44:55:66", "Bag", -55, 60);
    }

    private AlertPlayer player() {
        // The player is one instance for the app, so it is looked up on each use instead of being
        // held.
        return AlertPlayer.singleInstance(app());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean callingDialogShown() {
        // Counts only a dialog that is still showing and whose message holds the tracker-calling
        // string.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && shadowOf(dialog).getMessage().toString().contains(app().getString(R.string.TrackhasCalling));
    }

    private void doublePress() {
        // Two presses 300 ms apart in scheduler time, then 500 ms more so the work that follows a
        // double press has run.
        tracker.pressButton();
        idleFor(300);
        tracker.pressButton();
        idleFor(500);
    }

    @Test
    public void doublePressInForegroundShowsCallingDialogAndClickStopsTheSound() throws Exception {
        main = connect(tracker);
        doublePress();
        assertTrue(callingDialogShown());
        assertTrue(player().isPlaying());

        // the app times the presses by the wall clock: the next press comes a second later
        Thread.sleep(1100);
        tracker.pressButton();
        idle();
        // The single press made a second later stops the sound.
        assertFalse(player().isPlaying());
    }

    @Test
    public void doublePressInBackgroundNotifies() {
        main = connect(tracker);
        // With MainActivity paused and stopped, a double press shows no dialog but still plays the
        // sound and posts notification 4.
        main.pause().stop();
        doublePress();
        assertFalse(callingDialogShown());
        assertTrue(player().isPlaying());
        assertNotNull(notifications().getNotification(4));
    }

    @Test
    public void leftBehindInForegroundPlaysTheChosenToneAfterTheDelay() {
        // Tone index 3 is saved before connecting. The alert has not started 1000 ms after the
        // tracker leaves, has started by 5000 ms, and plays alert_tone_3.wav.
        prefs().saveAlertToneIndex(3);
        main = connect(tracker);
        tracker.goOutOfRange();
        idleFor(1000);
        assertFalse(player().isPlaying());
        idleFor(4000);
        assertTrue(player().isPlaying());
        assertEquals("alert_tone_3.wav", ReflectionHelpers.getField(player(), "mSoundFileName"));
    }

    @Test
    public void leftBehindInBackgroundAlertsAndNotifiesAndDismissStopsTheSound() {
        main = connect(tracker);
        main.pause().stop();
        tracker.goOutOfRange();
        // In the background the alert plays within 16 s of scheduler time, together with
        // notification 3.
        idleFor(16000);
        assertTrue(player().isPlaying());
        assertNotNull(notifications().getNotification(3));

        // The dismiss intent is built by hand with action notification_cancelled and NTF_TYPE 3
        // and passed straight to onReceive. This stops the sound and removes notification 3.
        Intent dismissed = new Intent(app(), NotificationCancelReceiver.class).setAction("notification_cancelled")
                .putExtra(NotificationCancelReceiver.NTF_TYPE, 3);
        new NotificationCancelReceiver().onReceive(app(), dismissed);
        idle();
        assertFalse(player().isPlaying());
        assertNull(notifications().getNotification(3));
    }

    @Test
    public void tappingTheAlertNotificationWhileMainLivesSilencesIt() throws Exception {
        main = connect(tracker);
        main.pause().stop();
        tracker.goOutOfRange();
        idleFor(16000);
        assertTrue(player().isPlaying());

        // a phone hands the tap to a new MainActivity only when its launch mode is the standard one
        Intent tap = shadowOf(notifications().getNotification(3).contentIntent).getSavedIntent();
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE,
                app().getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
        // Building the MainActivity from the tapped intent is enough to silence the player.
        open(tap);
        assertFalse(player().isPlaying());
    }

    @Test
    public void reconnectWithinTheDelayCancelsTheAlert() {
        main = connect(tracker);
        tracker.goOutOfRange();
        idleFor(1000);
        // The tracker returns and advertises 1 s after leaving. After 3.5 s more the service
        // reports status 6 for its MAC, and 10 s later nothing plays.
        tracker.comeBack();
        tracker.advertise();
        idleFor(3500);
        assertEquals(6, service(main.get()).getTrackStatus(tracker.mac));
        idleFor(10000);
        assertFalse(player().isPlaying());
    }

    private void assertSilentWhenLeftBehind() {
        // Shared body for the silent cases: each caller saves its setting before connect, then the
        // tracker leaves and 20 s pass with no sound.
        main = connect(tracker);
        tracker.goOutOfRange();
        idleFor(20000);
        assertFalse(player().isPlaying());
    }

    @Test
    public void phoneAlertOffStaysSilent() {
        prefs().savePhoneAlert(tracker.mac, false);
        assertSilentWhenLeftBehind();
    }

    @Test
    public void sleepTimeStaysSilent() {
        prefs().saveSleepMode(true);
        prefs().saveSleepTime(true, 0);
        // The range from 0 to 86,399,999 ms covers every time of day, so the test does not depend
        // on the clock.
        prefs().saveSleepTime(false, 24 * 60 * 60 * 1000L - 1);
        assertSilentWhenLeftBehind();
    }

    @Test
    public void safeZoneWifiStaysSilent() {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setSSID("HomeNet");
        prefs().saveSafeZoneEnable(true);
        // The saved home SSID is the value WifiManager reports, so it matches whatever form
        // getSSID returns.
        prefs().saveHomeWifiSsid(wifi.getConnectionInfo().getSSID(), true);
        assertSilentWhenLeftBehind();
    }
}
