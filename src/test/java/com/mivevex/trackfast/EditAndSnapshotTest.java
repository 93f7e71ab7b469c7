/*
 * Robolectric tests of editing a tracker and of the remote snapshot. Edits made in
 * TrackREditActivity are checked in prefs and then read back by the main screen's grid and a new
 * tracker screen. In the snapshot test, the tracker's button takes a picture while CameraActivity
 * is open, and after the camera closes a double press starts the alert instead. Real sleeps
 * separate the presses because the app times them by the wall clock.
 */
package com.mivevex.trackfast;

import static com.mivevex.trackfast.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.mivevex.cameralib.Util;
import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.activity.TrackREditActivity;
import com.mivevex.trackfast.activity.TrackRMainActivity;
import com.mivevex.trackfast.camera.CameraActivity;
import com.mivevex.trackfast.service.AlertPlayer;
import com.mivevex.trackfast.stubs.StandInTracker;
import com.mivevex.trackfast.util.CsstSHImageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 14 and 15: editing a tracker, and the remote snapshot. */
@RunWith(RobolectricTestRunner.class)
public class EditAndSnapshotTest {

    /**
     * A new instance is made for each test; its mac is the key for prefs and the screens.
     */
    private StandInTracker tracker;

    @Before
    public void setUp() {
        phoneReady();
        tracker = new StandInTracker("99:22:33:44:55:66", "Tracker", -55, 60);
    }

    /**
     * Gives the image of the grid's first cell; getChildAt(0) is null until the grid has laid out
     * a cell, so callers idle first.
     */
    private ImageView gridImage(MainActivity main) {
        GridView grid = main.findViewById(R.id.grideView);
        return grid.getChildAt(0).findViewById(R.id.deviceImage);
    }

    @Test
    public void editRenamesRetypesAndSetsAPhoto() throws Exception {
        saveTrack(tracker.mac, tracker.name);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        // The settings button is looked up after moving the pager to page index 1 and idling.
        screen.<ViewPager>findViewById(R.id.view_pager).setCurrentItem(1);
        idle();
        screen.findViewById(R.id.btnSettings).performClick();
        Intent intent = nextStarted(screen);
        assertEquals(TrackREditActivity.class.getName(), intent.getComponent().getClassName());
        TrackREditActivity edit = AppFixture.<TrackREditActivity>open(intent).get();

        edit.<EditText>findViewById(R.id.edit_name).setText("Car keys");
        // Type index 5 is expected to show the car drawable and to be stored as track type 5.
        edit.<Spinner>findViewById(R.id.edit_type).setSelection(5);
        idle();
        // getCreatedFromResId tells which drawable resource the image was loaded from.
        assertEquals(R.drawable.car, shadowOf(edit.<ImageView>findViewById(R.id.edit_image).getDrawable()).getCreatedFromResId());
        edit.findViewById(R.id.edit_save).performClick();
        assertEquals("Car keys", prefs().getTrackName(tracker.mac));
        assertEquals(5, prefs().getTrack(tracker.mac).getTrackType());

        // The main screen is built after the save, so its grid reads the new type from prefs.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        idle();
        assertEquals(R.drawable.car, shadowOf(gridImage(main).getDrawable()).getCreatedFromResId());

        // a photo picked from the gallery
        TrackREditActivity again = AppFixture.<TrackREditActivity>open(intent).get();
        // The photo button starts a picker for a result, with ACTION_GET_CONTENT.
        again.findViewById(R.id.edit_photo).performClick();
        Intent pick = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An 8x8 PNG is written to the cache so the picker result points at a real file that can
        // be decoded.
        File photo = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the result as if the user had picked that file; the activity stores the image
        // under the file name prefs holds for this tracker.
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertNotNull(CsstSHImageData.shareInstance().getIconImageUri(prefs().getPicFileName(tracker.mac)));

        // Pausing and resuming the earlier main screen makes its grid reload, so its first image
        // is no longer the car resource.
        mainScreen.pause().resume();
        idle();
        Drawable shown = gridImage(main).getDrawable();
        assertNotEquals(R.drawable.car, shadowOf(shown).getCreatedFromResId());
        TrackRMainActivity updated = trackerScreen(tracker.mac).get();
        assertEquals("Car keys", updated.getTitle().toString());
    }

    /**
     * Two presses with no sleep between them, then idle to run what the app posted.
     */
    private void doublePress() {
        tracker.pressButton();
        tracker.pressButton();
        idle();
    }

    @Test
    public void snapshotTakesAPictureOnTheTrackersClick() throws Exception {
        connect(tracker);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        screen.findViewById(R.id.photo_button).performClick();
        Intent intent = nextStarted(screen);
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CameraActivity> camera = AppFixture.open(intent);

        // while the camera is open a double press takes no call
        doublePress();
        assertFalse(AlertPlayer.singleInstance(app()).isPlaying());

        // the app times the presses by the wall clock: the click comes a second later
        int pictures = Util.getPictureDir().listFiles().length;
        // Sleeping over a second keeps this single press from pairing with the two presses before
        // it.
        Thread.sleep(1100);
        tracker.pressButton();
        idle();
        assertEquals(pictures + 1, Util.getPictureDir().listFiles().length);

        // The camera activity is ended in full before the double press is checked again, this time
        // expecting the alert.
        camera.pause().stop().destroy();
        idle();
        Thread.sleep(1100);
        doublePress();
        assertTrue(AlertPlayer.singleInstance(app()).isPlaying());
    }

    @Test
    public void disconnectedTrackerTakesNoSnapshot() {
        saveTrack(tracker.mac, tracker.name);
        TrackRMainActivity screen = trackerScreen(tracker.mac).get();
        screen.findViewById(R.id.photo_button).performClick();
        assertNull(nextStarted(screen));
        assertEquals(screen.getString(R.string.disconnect_track_remote_snapshot_won_t_work), ShadowToast.getTextOfLatestToast());
    }
}
