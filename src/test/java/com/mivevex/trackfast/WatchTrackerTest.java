package com.mivevex.trackfast;

import static com.mivevex.trackfast.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.receiver.Receiver;
import com.mivevex.trackfast.service.BluetoothLeService;
import com.mivevex.trackfast.stubs.StandInTracker;
import com.mivevex.trackfast.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Job 6: the service finds, connects and watches a saved tracker. */
@RunWith(RobolectricTestRunner.class)
public class WatchTrackerTest {

    @Before
    public void setUp() {
        phoneReady();
    }

    /**
     * Returns the resource id that the first grid tile's ring background was built from, so tests
     * can compare it with a drawable id.
     */
    private int ring(MainActivity main) {
        GridView grid = main.findViewById(R.id.grideView);
        return shadowOf(grid.getChildAt(0).findViewById(R.id.deviceImage).getBackground()).getCreatedFromResId();
    }

    @Test
    public void savedTrackerIsConnectedWatchedAndLost() {
        StandInTracker tracker = new StandInTracker("22:22:33:44:55:66", "Keys", -55, 50);
        MainActivity main = connect(tracker).get();
        BluetoothLeService service = service(main);

        assertTrue(tracker.isConnected());
        assertEquals(6, service.getTrackStatus(tracker.mac));
        assertTrue(broadcastStatuses(tracker.mac).contains(6));
        assertEquals(R.drawable.cycle_connected, ring(main));
        assertEquals(80, service.getBatteryLevel(tracker.mac));

        long before = System.currentTimeMillis();
        tracker.goOutOfRange();
        idleFor(1000);
        assertEquals(3, service.getTrackStatus(tracker.mac));
        // Only the newest broadcast counts here; the boxed value matches the Integer elements of
        // the list.
        assertEquals(Integer.valueOf(3), broadcastStatuses(tracker.mac).get(broadcastStatuses(tracker.mac).size() - 1));
        // The lost time may be stored rounded down to whole seconds, so the bound is truncated
        // too: a start time of 12345678 ms gives 12345000.
        assertTrue(prefs().getLastLostTime(tracker.mac) >= before / 1000 * 1000);
        assertEquals(R.drawable.cycle_disconnected, ring(main));
    }

    @Test
    public void aStartSoonAfterTheTimersRunKeepsTheTimerGoing() throws Exception {
        // Two start commands in a row, with start ids 1 and 2, stand for a restart soon after the
        // first start.
        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class,
                new Intent(app(), BluetoothLeService.class)).create().startCommand(0, 1);
        service.startCommand(0, 2);
        // the timer skips runs within 10 s of the last one by the phone's wall clock
        Thread.sleep(10500);
        // Drops earlier log lines so only timer runs after the wait are counted.
        ShadowLog.clear();
        idleFor(60000);
        boolean ticked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Srv.BlueSrv")) {
            // Stays true once any line from the service's log tag reports a timer run.
            ticked |= item.msg.startsWith("In repeatTimerCallback, timer:true");
        }
        assertTrue(ticked);
    }

    @Test
    public void receiverRestartsTheServiceOnBootAndOnItsRepeatAction() {
        Receiver receiver = new Receiver();
        receiver.onReceive(app(), new Intent(Receiver.REPEAT_BROADCAST_RECEIVER_ACTION));
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // on boot the app must have been set up by this version before
        app().getSharedPreferences("count", 0).edit()
                .putString("lastVersion", Utils.getPacketVersion(app())).commit();
        // With the version recorded, the boot broadcast must start the service just as the repeat
        // action does.
        receiver.onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
