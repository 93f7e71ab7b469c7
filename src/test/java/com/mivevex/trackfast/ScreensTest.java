/*
 * Robolectric tests of the permission screen, the main screen's pager, bottom bar, title and
 * options menu, its hint bar, the grid page's receiver, and the tracker screen's RSSI, battery,
 * loss, alarm text and manual rescan. Broadcasts sent through the application stand in for the
 * Bluetooth state and the service's events, and menus are built and prepared by hand with
 * RoboMenu. The GPS provider is reported enabled for every test.
 */
package com.mivevex.trackfast;

import static com.mivevex.trackfast.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mivevex.trackfast.activity.LocationPermissionActivity;
import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.activity.PrepareScanActivity;
import com.mivevex.trackfast.activity.TrackRMainActivity;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.stubs.StandInTracker;
import com.mivevex.trackfast.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3, 4 and 7: permissions, the main screen, its hint bar and the tracker screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        phoneReady();
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void permissionScreenAsksScanThenLocationAndOpensMain() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        LocationPermissionActivity screen = Robolectric.buildActivity(LocationPermissionActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.nextLocation).performClick();
        ShadowActivity.PermissionsRequest scan = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                scan.requestedPermissions);

        // the user allows it; the system ends the request before it answers
        shadowOf(app()).grantPermissions(scan.requestedPermissions);
        // The direct call below does not clear the flag Activity keeps for a pending request, so
        // it is cleared by hand before the next request.
        ReflectionHelpers.setField(Activity.class, screen, "mHasCurrentPermissionsRequest", false);
        // new int[2] is two zeros, which read as PERMISSION_GRANTED for both permissions.
        screen.onRequestPermissionsResult(scan.requestCode, scan.requestedPermissions, new int[2]);
        ShadowActivity.PermissionsRequest location = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                location.requestedPermissions);

        shadowOf(app()).grantPermissions(location.requestedPermissions);
        ReflectionHelpers.setField(Activity.class, screen, "mHasCurrentPermissionsRequest", false);
        screen.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, new int[2]);
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mainScreenKeepsPagerTitleBarAndAddItemInStep() {
        saveTrack("66:22:33:44:55:66", "Keys");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        AHBottomNavigation bar = main.findViewById(R.id.bottom_nav);
        assertNull(nextStarted(main));
        // The pager has three pages; the title and whether menu item 0 shows follow the page that
        // is selected.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.my_track_list), main.getTitle().toString());

        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible());

        // Selecting a tab in the bottom bar moves the pager, and moving the pager moves the bar
        // back again.
        bar.setCurrentItem(2);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(main.getString(R.string.setting), main.getTitle().toString());
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isVisible());

        // without location the page still shows, after a toast that asks for it
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location denied, moving to page 1 shows the toast but the switch still happens: the
        // bar, title and menu all follow.
        pager.setCurrentItem(1);
        idle();
        assertEquals(main.getString(R.string.location_permit_needed_for_dis), ShadowToast.getTextOfLatestToast());
        assertEquals(1, bar.getCurrentItem());
        assertEquals(main.getString(R.string.loc), main.getTitle().toString());
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isVisible());
    }

    @Test
    public void emptyTrackerListOpensTheAddFlow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PrepareScanActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    private View hintBar(MainActivity main) {
        return main.findViewById(R.id.noLocationProviderAlertLayout);
    }

    @Test
    public void hintBarOffersToTurnBluetoothOnAndHidesWhenAllIsWell() {
        saveTrack("66:22:33:44:55:66", "Keys");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, hintBar(main).getVisibility());
        assertEquals(main.getString(R.string.no_bluetooth_srv_available), text(main, R.id.hintTextViewBar));

        hintBar(main).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.bluethoot_disabled), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(adapter).setEnabled(true);
        // The state-change broadcast with STATE_ON, sent once the adapter is enabled, hides the
        // bar.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(View.GONE, hintBar(main).getVisibility());
    }

    @Test
    public void trackerErrorBroadcastShowsItsRestartHint() {
        saveTrack("66:22:33:44:55:66", "Keys");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, hintBar(main).getVisibility());
        // an error of a tracker that is not saved shows the bar with no hint to act on
        app().sendBroadcast(new Intent(BluetoothLeService.ACTION_NEED_RESTART_DEAD_BLUETOOTH)
                .putExtra(BluetoothLeService.INTENT_EXTRA_DATA, 1)
                .putExtra(BluetoothLeService.INTENT_EXTRA_DATA2, "66:22:33:44:55:99"));
        idle();
        // assertSame shows that clicking the bar opened no new dialog for the unsaved tracker's
        // error.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        hintBar(main).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        app().sendBroadcast(new Intent(BluetoothLeService.ACTION_NEED_RESTART_DEAD_BLUETOOTH)
                .putExtra(BluetoothLeService.INTENT_EXTRA_DATA, 1)
                .putExtra(BluetoothLeService.INTENT_EXTRA_DATA2, "66:22:33:44:55:66"));
        idle();
        assertEquals(View.VISIBLE, hintBar(main).getVisibility());
        // For a saved tracker, the hint joins two strings around the tracker name in quotes, with
        // a space on each side.
        assertEquals(main.getString(R.string.bluetooth_sr_err_need_restart1) + " \"Keys\" "
                + main.getString(R.string.bluetooth_sr_err_need_restart2), text(main, R.id.hintTextViewBar));
    }

    private int listReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            // Matches by class-name suffix, counting every registered receiver of that class.
            count += wrapper.broadcastReceiver.getClass().getName().endsWith("MainTrackListReceiver") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void trackerGridPageMadeAgainKeepsOneReceiver() {
        saveTrack("66:22:33:44:55:66", "Keys");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // the settings page puts the grid's view out of the pager, and the way back makes it again
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false);
        idle();
        pager.setCurrentItem(0, false);
        idle();
        // Exactly one receiver is expected, so making the grid's view again must not leave the old
        // receiver registered.
        assertEquals(1, listReceivers());
    }

    @Test
    public void mainScreenMadeAgainRefreshesThePagesItShows() {
        saveTrack("66:22:33:44:55:66", "Keys");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The place is saved only after recreate, so the new activity's locations page must read
        // prefs when it is shown.
        controller.recreate();
        idle();
        prefs().saveLastLostInfo("66:22:33:44:55:66", 1700000000000L, 13.4, 52.5, null);
        MainActivity main = controller.get();
        main.<ViewPager>findViewById(R.id.view_pager).setCurrentItem(1);
        idle();
        ListView list = (ListView) main.getSupportFragmentManager().getFragments().get(1).getView();
        assertTrue(((String) list.getAdapter().getItem(0)).contains("52.50000, 13.40000"));
    }

    @Test
    public void trackerScreenFollowsRssiBatteryAndLoss() throws Exception {
        StandInTracker tracker = new StandInTracker("77:22:33:44:55:66", "Pet", -80, 50);
        connect(tracker);
        ActivityController<TrackRMainActivity> controller = trackerScreen(tracker.mac);
        TrackRMainActivity screen = controller.get();
        // the app reads the RSSI from a wall-clock timer
        String close = "The tracker is close";
        // Polls for up to 50 rounds of 100 ms, 5 s, because the RSSI read runs on a timer.
        for (int i = 0; i < 50 && !close.equals(text(screen, R.id.textDetailInfo)); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(screen.getString(R.string.connected), text(screen, R.id.distanceText));
        assertEquals(close, text(screen, R.id.textDetailInfo));
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertEquals(R.drawable.battery_3, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());

        tracker.goOutOfRange();
        // One second of looper time after the loss is enough for the screen to show the
        // disconnected state.
        idleFor(1000);
        assertEquals(screen.getString(R.string.disconnected), text(screen, R.id.distanceText));
        assertEquals(screen.getString(R.string.lost_at,
                Utils.convertTimeStampToLiteral(prefs().getLastLostTime(tracker.mac))), text(screen, R.id.textDetailInfo));
        screen.onPrepareOptionsMenu(menu);
        assertEquals(R.drawable.battery_dis_3, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());
    }

    @Test
    public void alarmStatusAndItsTipAgree() {
        saveTrack("66:22:33:44:55:66", "Keys");
        TrackRMainActivity screen = trackerScreen("66:22:33:44:55:66").get();
        // The literal texts depend on the test's string resources; the status and the title of the
        // dialog it opens must agree.
        assertEquals("Disconnect alert: On", text(screen, R.id.alarmStatus));
        screen.findViewById(R.id.alarmStatus).performClick();
        assertEquals("Disconnect alert On", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With the phone alert off, the status and the help tip are built from the off string, and
        // the tip's message holds the disconn_alert_phone text.
        prefs().savePhoneAlert("66:22:33:44:55:66", false);
        TrackRMainActivity off = trackerScreen("66:22:33:44:55:66").get();
        assertEquals(off.getString(R.string.disconn_alert) + off.getString(R.string.off), text(off, R.id.alarmStatus));
        off.findViewById(R.id.helpButton).performClick();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(off.getString(R.string.disconn_alert_title) + off.getString(R.string.off), shadowOf(tip).getTitle().toString());
        assertTrue(shadowOf(tip).getMessage().toString().contains(off.getString(R.string.disconn_alert_phone)));
    }

    @Test
    public void trackerScreenTakenForAnotherTrackerShowsThatOne() {
        saveTrack("66:22:33:44:55:66", "Keys");
        saveTrack("66:22:33:44:55:67", "Bag");
        ActivityController<TrackRMainActivity> screen = trackerScreen("66:22:33:44:55:66");
        // The screen is paused, given a new intent for the second tracker, then resumed; it must
        // then show that tracker's name as its title.
        screen.pause().newIntent(new Intent(app(), TrackRMainActivity.class)
                .putExtra(TrackRMainActivity.BLUETOOTH_ADDRESS_BUNDLE_KEY, "66:22:33:44:55:67")).resume();
        assertEquals("Bag", screen.get().getTitle().toString());
    }

    @Test
    public void tappingTheDistanceImageStartsAndStopsAManualRescan() {
        saveTrack("66:22:33:44:55:66", "Keys");
        TrackRMainActivity screen = trackerScreen("66:22:33:44:55:66").get();
        // The first tap starts a scan, which sets the scanning text and an animation on the
        // tracker photo; the second tap stops it, and the disconnected text comes back.
        screen.findViewById(R.id.distanceLevel).performClick();
        assertEquals(screen.getString(R.string.itrack_is_scaning), text(screen, R.id.distanceText));
        assertNotNull(screen.findViewById(R.id.track_r_photo).getAnimation());

        screen.findViewById(R.id.distanceLevel).performClick();
        assertEquals(screen.getString(R.string.disconnected), text(screen, R.id.distanceText));
    }
}
