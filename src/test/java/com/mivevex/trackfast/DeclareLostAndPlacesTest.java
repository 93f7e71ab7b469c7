/*
 * Robolectric tests that drive the real activities and BluetoothLeService through the AppFixture
 * helpers and a StandInTracker. They cover declaring a tracker lost and revoking that, the map
 * screen's marker, map types and camera, the locations page, pushes saying others found a tracker,
 * and saving the phone's fix as a lost tracker's place. setUp opens static mocks of the two Maps
 * factories and tearDown closes them, because Mockito allows only one live static mock per class
 * on a thread. Tests that depend on timing mix idle() on the main looper with real sleeps, since
 * parts of the app run on wall-clock timers and other threads.
 */
package com.mivevex.trackfast;

import static com.mivevex.trackfast.AppFixture.*;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivevex.trackfast.activity.FoundByOthersActivity;
import com.mivevex.trackfast.activity.GoogleMapActivity;
import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.activity.TrackRMainActivity;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.stubs.StandInTracker;
import com.mivevex.trackfast.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12, 16, 17, 18 and 19: declare lost, where a tracker is, found by others, lost place. */
@RunWith(RobolectricTestRunner.class)
public class DeclareLostAndPlacesTest {

    /**
     * A new instance is made for each test; its mac and name are the keys the tests pass to prefs
     * and the screens.
     */
    private StandInTracker tracker;
    /**
     * Kept in a field so tearDown can close it; the cameras mock is also used to verify the zoom
     * call in the map test.
     */
    private MockedStatic<BitmapDescriptorFactory> icons;
    private MockedStatic<CameraUpdateFactory> cameras;

    @Before
    public void setUp() {
        phoneReady();
        tracker = new StandInTracker("55:22:33:44:55:66", "Car keys", -55, 60);
        // the Play services map renderer that these machines lack: a mocked map and its factories
        icons = mockStatic(BitmapDescriptorFactory.class);
        cameras = mockStatic(CameraUpdateFactory.class);
    }

    @After
    public void tearDown() {
        // Closing releases the static registration; if it stayed open, the next test's mockStatic
        // on the same thread would throw.
        icons.close();
        cameras.close();
    }

    /**
     * Selects page index 1 of the tracker screen's pager and idles so that page's views exist
     * before a test looks up its buttons.
     */
    private TrackRMainActivity secondPage(TrackRMainActivity screen) {
        screen.<ViewPager>findViewById(R.id.view_pager).setCurrentItem(1);
        idle();
        return screen;
    }

    /**
     * Presses OK on the most recently shown AlertDialog; if no dialog was shown,
     * getLatestAlertDialog gives null and the test fails with an exception here.
     */
    private void clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so prefs and views are updated before the caller
        // asserts.
        idle();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void disconnectedTrackerIsDeclaredLostAndRevoked() {
        saveTrack(tracker.mac, tracker.name);
        TrackRMainActivity screen = secondPage(trackerScreen(tracker.mac).get());
        BluetoothLeService service = service(screen);
        Button declare = screen.findViewById(R.id.declared_lost);
        assertEquals(screen.getString(R.string.declare_lost), declare.getText().toString());

        // The click only opens a confirmation dialog; nothing changes until clickOk presses OK.
        declare.performClick();
        clickOk();
        assertTrue(prefs().isDeclaredLost(tracker.mac));
        // The service reports status 2 for this tracker after declaring, and 3 after revoking.
        assertEquals(2, service.getTrackStatus(tracker.mac));
        assertTrue(broadcastStatuses(tracker.mac).contains(2));
        // While the tracker is declared, the distance text shows the declare_lost string in red,
        // and the button's label changes to the revoke text.
        assertEquals(screen.getString(R.string.declare_lost), text(screen, R.id.distanceText));
        assertEquals(screen.getColor(R.color.red), ((TextView) screen.findViewById(R.id.distanceText)).getCurrentTextColor());
        assertEquals(screen.getString(R.string.revoke_statement), declare.getText().toString());

        // The same button now revokes, and after OK its label goes back to declare_lost.
        declare.performClick();
        clickOk();
        assertFalse(prefs().isDeclaredLost(tracker.mac));
        assertEquals(3, service.getTrackStatus(tracker.mac));
        assertEquals(screen.getString(R.string.declare_lost), declare.getText().toString());
    }

    @Test
    public void connectedTrackerCannotBeDeclaredLost() {
        // With the tracker connected, the click is refused with a toast and no dialog, so clickOk
        // is not used and the stored flag stays false.
        connect(tracker);
        TrackRMainActivity screen = secondPage(trackerScreen(tracker.mac).get());
        screen.findViewById(R.id.declared_lost).performClick();
        assertEquals(screen.getString(R.string.can_not_connected_declare_itrack), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().isDeclaredLost(tracker.mac));
    }

    @Test
    public void declaredTrackerThatReconnectsIsRevoked() {
        saveTrack(tracker.mac, tracker.name);
        // The lost flag is stored before any screen exists, so the only thing that can clear it is
        // the connection made below.
        prefs().saveDeclareLost(tracker.mac, true);
        MainActivity main = connect(tracker).get();
        // After the connection the service reports status 6, and the stored flag has been cleared.
        assertEquals(6, service(main).getTrackStatus(tracker.mac));
        assertFalse(prefs().isDeclaredLost(tracker.mac));
    }

    @Test
    public void locationButtonOpensTheMapWhichMarksTheLostPlace() {
        saveTrack(tracker.mac, tracker.name);
        // saveLastLostInfo takes longitude before latitude: 13.4 comes back as the marker's
        // longitude and 52.5 as its latitude below.
        prefs().saveLastLostInfo(tracker.mac, 1700000000000L, 13.4, 52.5, null);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        screen.findViewById(R.id.location_button).performClick();
        Intent map = nextStarted(screen);
        assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(tracker.mac, map.getStringExtra("device_address"));

        // The map screen is built from the intent the tracker screen started, so it gets the same
        // device_address extra.
        GoogleMapActivity mapScreen = Robolectric.buildActivity(GoogleMapActivity.class, map).setup().get();
        // the map-type switch waits for the map
        mapScreen.findViewById(R.id.buttonSatellite).performClick();
        // A mocked GoogleMap stands in for the map; onMapReady is called by hand because no map
        // renderer runs here.
        GoogleMap googleMap = mock(GoogleMap.class);
        mapScreen.onMapReady(googleMap);
        ArgumentCaptor<MarkerOptions> marker = ArgumentCaptor.forClass(MarkerOptions.class);
        // verify with no count expects exactly one marker, and the captor holds its options.
        verify(googleMap).addMarker(marker.capture());
        assertEquals(52.5, marker.getValue().getPosition().latitude, 1e-9);
        assertEquals(13.4, marker.getValue().getPosition().longitude, 1e-9);
        // The marker title is the tracker name, a colon, then the saved time turned into text by
        // Utils.
        assertEquals(tracker.name + ":" + Utils.convertTimeStampToLiteral(1700000000000L), marker.getValue().getTitle());

        mapScreen.findViewById(R.id.buttonStandard).performClick();
        // By this point two NORMAL calls are expected and the standard button made one, so setup
        // produced the other; SATELLITE is expected exactly once, so the click made before the map
        // was ready left no pending satellite call.
        verify(googleMap, times(2)).setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapScreen.findViewById(R.id.buttonSatellite).performClick();
        verify(googleMap).setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(48.85);
        phone.setLongitude(2.35);
        // The my-location button reads the map's own location, which the mock gives as this fix.
        when(googleMap.getMyLocation()).thenReturn(phone);
        mapScreen.findViewById(R.id.map_button_phone).performClick();
        // CameraUpdateFactory is mocked, so the call is checked through the static mock: LatLng
        // compares by value, and the zoom must be exactly 15.
        cameras.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(48.85, 2.35), 15f));
    }

    @Test
    public void whileConnectedThePhoneFixBecomesTheTrackersPlace() {
        connect(tracker);
        Intent intent = new Intent(app(), GoogleMapActivity.class).putExtra("device_address", tracker.mac);
        GoogleMapActivity mapScreen = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        // a fix that comes before the map waits for it
        mapScreen.onLocationChanged(fix);
        // Only the second fix, sent once the map exists, is asserted; it is saved as the tracker's
        // last lost location even though the tracker is connected.
        mapScreen.onMapReady(mock(GoogleMap.class));
        mapScreen.onLocationChanged(fix);
        Location saved = prefs().getLastLostLocation(tracker.mac);
        assertEquals(48.85, saved.getLatitude(), 1e-9);
        assertEquals(2.35, saved.getLongitude(), 1e-9);
    }

    @Test
    public void withNoPlaceAndNoConnectionThereIsNoLocation() {
        saveTrack(tracker.mac, tracker.name);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        screen.findViewById(R.id.location_button).performClick();
        // nextStarted gives null here, so the button started no activity and only showed a toast.
        assertNull(nextStarted(screen));
        assertEquals(screen.getString(R.string.no_location_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationsPageListsTrackersAndOpensTheirMap() {
        saveTrack(tracker.mac, tracker.name);
        // the service saves "" when the geocoder gives no address
        prefs().saveLastLostInfo(tracker.mac, 1700000000000L, 13.4, 52.5, "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.<ViewPager>findViewById(R.id.view_pager).setCurrentItem(1);
        idle();
        // Fragment index 1 is taken to be the locations page, and its root view is the ListView
        // itself.
        ListView list = (ListView) main.getSupportFragmentManager().getFragments().get(1).getView();
        String row = (String) list.getAdapter().getItem(0);
        assertTrue(row.contains(tracker.name));
        // The place is written latitude first, with five decimals: 52.5 and 13.4 become "52.50000,
        // 13.40000".
        assertTrue(row.contains("52.50000, 13.40000"));
        assertTrue(row.contains(Utils.convertTimeStampToLiteral(1700000000000L)));

        // The click passes a null view and id 0; position 0 selects the row, and the map then
        // opens for that row's tracker.
        list.performItemClick(null, 0, 0);
        Intent map = nextStarted(main);
        assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(tracker.mac, map.getStringExtra("device_address"));
    }

    /**
     * Builds the found-by-others broadcast: DATA1 carries the longitude, DATA2 the latitude (both
     * as floats), and DATA the found time.
     */
    private Intent foundPush(String mac, long time) {
        return new Intent(BluetoothLeService.ACTION_RCV_OTH_FOUND_NTF)
                .putExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, mac)
                .putExtra(BluetoothLeService.INTENT_EXTRA_DATA1, 2.35f)
                .putExtra(BluetoothLeService.INTENT_EXTRA_DATA2, 48.85f)
                .putExtra(BluetoothLeService.INTENT_EXTRA_DATA, time);
    }

    @Test
    public void foundByOthersSavesThePlaceNotifiesAndOffersTheMap() throws Exception {
        saveTrack(tracker.mac, tracker.name);
        prefs().saveDeclareLost(tracker.mac, true);
        // The main screen is set up and given a second of looper time before the broadcast, and
        // another second after it so the receivers can finish.
        Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(1000);
        app().sendBroadcast(foundPush(tracker.mac, 1700000000000L));
        idleFor(1000);

        assertEquals(1700000000000L, prefs().getLastTimeFoundByOthers(tracker.mac));
        // The delta is 1e-5 because the latitude travels as a float: 48.85f is about 48.8499985,
        // roughly 1.5e-6 away from 48.85.
        assertEquals(48.85, prefs().getLastLostLocation(tracker.mac).getLatitude(), 1e-5);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the notification under id 2; its content PendingIntent is unwrapped to
        // check what it starts.
        android.app.Notification notification = shadowOf(manager).getNotification(2);
        Intent details = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FoundByOthersActivity.class.getName(), details.getComponent().getClassName());

        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        // The detail text is the found_by_others_at_format string, a colon, the found time as
        // text, then the other_found_position_hint string.
        assertEquals(screen.getString(R.string.found_by_others_at_format) + ":" + Utils.convertTimeStampToLiteral(1700000000000L)
                + screen.getString(R.string.other_found_position_hint), text(screen, R.id.textDetailInfo));

        // The activity is built from the notification's own intent; pressing OK on its dialog
        // starts the map screen.
        FoundByOthersActivity found = Robolectric.buildActivity(FoundByOthersActivity.class, details).setup().get();
        clickOk();
        Intent map = nextStarted(found);
        assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
    }

    @Test
    public void foundPushForATrackerNotDeclaredOrWithoutTimeIsIgnored() {
        saveTrack(tracker.mac, tracker.name);
        Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(1000);
        app().sendBroadcast(foundPush(tracker.mac, 1700000000000L));
        idleFor(1000);
        // The tracker is declared only after the first push has been handled, so that push is
        // checked against the undeclared state.
        prefs().saveDeclareLost(tracker.mac, true);
        app().sendBroadcast(foundPush(tracker.mac, -1));
        idleFor(1000);
        // -1 is what prefs gives when no found time was saved, so neither push stored anything,
        // and no notification exists under id 2.
        assertEquals(-1, prefs().getLastTimeFoundByOthers(tracker.mac));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(2));
    }

    private boolean locationStatusBroadcast() {
        // Scans every broadcast sent so far in the test for a location-status change for this
        // tracker's mac.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (BluetoothLeService.ACTION_TRACK_LOCATION_STATUS_CHG.equals(intent.getAction())
                    && tracker.mac.equals(intent.getStringExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS))) {
                return true;
            }
        }
        return false;
    }

    /** The fixes that the app took from AMap so far, as its location manager logs them. */
    private int fixesTaken() {
        int taken = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Srv.LocMgr")) {
            // The count only grows, so callers take it before feeding a fix and wait for it to
            // rise.
            taken += item.msg.startsWith("Awps get the location") ? 1 : 0;
        }
        return taken;
    }

    @Test
    public void lostTrackerGetsThePhonesFixAsItsLostPlace() throws Exception {
        connect(tracker);
        ActivityController<TrackRMainActivity> controller = trackerScreen(tracker.mac);
        TrackRMainActivity screen = controller.get();
        tracker.goOutOfRange();
        idle();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(5);
        // AMap registers its GPS listener from its own thread, then takes several fixes: wait for
        // it, and feed fixes within the app's 30 s location timeout until the place is saved
        for (int i = 0; i < 300 && shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        // Each round moves the main looper 2 s, so 14 rounds use 28 s of app time, which stays
        // inside the 30 s location timeout; the loop stops early once a place is saved.
        for (int i = 0; i < 14 && prefs().getLastLostLocation(tracker.mac) == null; i++) {
            int taken = fixesTaken();
            // The same Location object is fed every round, so its wall-clock and elapsed-realtime
            // stamps are renewed to the moment it is sent.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            idle();
            // Advances the main looper's clock by 2 s, so the app's timers see time pass between
            // fixes.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            // AMap hands each fix on from its own thread, later on a busy machine: wait for it
            // before the app's clock moves on, so the app's 6 s limit between fixes holds
            Thread.sleep(1000);
            // Waits up to 40 rounds of 100 ms, 4 s, for the location manager to log that it took
            // this fix.
            for (int j = 0; j < 40 && fixesTaken() == taken; j++) {
                Thread.sleep(100);
                idle();
            }
            idle();
        }
        Location saved = prefs().getLastLostLocation(tracker.mac);
        assertEquals(48.85, saved.getLatitude(), 1e-4);
        assertEquals(2.35, saved.getLongitude(), 1e-4);
        assertTrue(locationStatusBroadcast());
        // Pausing and resuming the screen makes it show its detail text again, now from the saved
        // lost time.
        controller.pause().resume();
        String lostAt = screen.getString(R.string.lost_at,
                Utils.convertTimeStampToLiteral(prefs().getLastLostTime(tracker.mac)));
        assertEquals(lostAt + screen.getString(R.string.disconnected_position_hint), text(screen, R.id.textDetailInfo));
    }

    @Test
    public void withoutAFixTheLostTimeIsStillShown() {
        connect(tracker);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        tracker.goOutOfRange();
        idleFor(40000);
        assertNull(prefs().getLastLostLocation(tracker.mac));
        assertEquals(screen.getString(R.string.lost_at,
                Utils.convertTimeStampToLiteral(prefs().getLastLostTime(tracker.mac))), text(screen, R.id.textDetailInfo));
    }
}
