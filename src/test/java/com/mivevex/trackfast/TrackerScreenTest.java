package com.mivevex.trackfast;

import static com.mivevex.trackfast.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;

import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.activity.TrackRMainActivity;
import com.mivevex.trackfast.stubs.StandInTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8, 11 and 13 on the tracker screen: ring, alert settings and removal. */
@RunWith(RobolectricTestRunner.class)
public class TrackerScreenTest {

    private StandInTracker tracker;

    @Before
    public void setUp() {
        phoneReady();
        tracker = new StandInTracker("44:22:33:44:55:66", "Wallet", -55, 60);
    }

    /**
     * Reads the tint straight out of the drawable's private state by reflection, because the
     * button exposes no getter for it; returns 0 when no tint has been set.
     */
    private int tint(ImageButton button) {
        Object state = ReflectionHelpers.getField(button.getDrawable(), "mBitmapState");
        ColorStateList tint = ReflectionHelpers.getField(state, "mTint");
        return tint == null ? 0 : tint.getDefaultColor();
    }

    /**
     * Answers the most recent dialog with OK, then idles so the work posted by the click runs
     * before any assertion.
     */
    private void clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses a checkbox as a finger does, so the screen takes it for the user's change. */
    private void press(CheckBox box) {
        // The pressed state is cleared again afterwards, so the next press starts from an
        // unpressed box.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        idle();
    }

    @Test
    public void ringButtonRingsAndStopsTheTracker() {
        connect(tracker);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        ImageButton ring = screen.findViewById(R.id.ring_button);

        ring.performClick();
        idle();
        assertEquals(2, tracker.lastAlertWrite());
        assertEquals(Color.GREEN, tint(ring));

        ring.performClick();
        idle();
        assertEquals(0, tracker.lastAlertWrite());
        assertEquals(Color.BLACK, tint(ring));
    }

    @Test
    public void disconnectedTrackerCannotRing() {
        saveTrack(tracker.mac, tracker.name);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        screen.findViewById(R.id.ring_button).performClick();
        assertEquals(screen.getString(R.string.TrackR_Err_Beep_Not_In_Connected), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, tracker.lastAlertWrite());
    }

    @Test
    public void alertSettingsAreSavedAndHandedToTheTracker() {
        connect(tracker);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        // The settings checkboxes are looked up only after the pager has moved to its second page.
        screen.<android.support.v4.view.ViewPager>findViewById(R.id.view_pager).setCurrentItem(1);
        idle();

        press(screen.findViewById(R.id.phone_alert_checkbox));
        assertFalse(prefs().isPhoneAlert(tracker.mac));

        // the connection wrote the alarm off; the first on + OK after it reaches the tracker
        assertEquals(4, tracker.lastAlertWrite());
        // Cancelling the confirmation dialog must leave the box unchecked and send nothing; only
        // OK checks it, saves the setting and writes 3.
        CheckBox device = screen.findViewById(R.id.track_disconn_alert_checkbox);
        press(device);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertFalse(device.isChecked());
        press(device);
        clickOk();
        assertTrue(device.isChecked());
        assertTrue(prefs().getDeviceDisconnAlertCfg(tracker.mac));
        assertEquals(3, tracker.lastAlertWrite());

        // Unchecking needs no dialog: the setting is cleared at once and 4 is written.
        press(device);
        assertFalse(prefs().getDeviceDisconnAlertCfg(tracker.mac));
        assertEquals(4, tracker.lastAlertWrite());
    }

    @Test
    public void deviceAlarmOfDisconnectedTrackerIsRefusedAndReverts() {
        saveTrack(tracker.mac, tracker.name);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        screen.<android.support.v4.view.ViewPager>findViewById(R.id.view_pager).setCurrentItem(1);
        idle();
        CheckBox device = screen.findViewById(R.id.track_disconn_alert_checkbox);
        // The press is refused, so the box, the saved setting and the toast all show the reverted
        // state.
        press(device);
        assertFalse(device.isChecked());
        assertFalse(prefs().getDeviceDisconnAlertCfg(tracker.mac));
        assertEquals(screen.getString(R.string.disconnect_not_allowed_action), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removedTrackerLeavesPrefsServiceAndGrid() {
        ActivityController<MainActivity> main = connect(tracker);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        screen.<android.support.v4.view.ViewPager>findViewById(R.id.view_pager).setCurrentItem(1);
        idle();
        screen.findViewById(R.id.unbindTrackR).performClick();
        clickOk();
        // Advances the clock three seconds so delayed removal work runs before the checks.
        idleFor(3000);

        assertTrue(screen.isFinishing());
        assertFalse(prefs().isTrackExist(tracker.mac));
        assertNotEquals(6, service(main.get()).getTrackStatus(tracker.mac));
        // Pausing and resuming the main screen makes it rebuild its grid, which must then be
        // empty.
        main.pause().resume();
        GridView grid = main.get().findViewById(R.id.grideView);
        assertEquals(0, grid.getAdapter().getCount());
    }
}
