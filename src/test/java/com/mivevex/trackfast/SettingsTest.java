/*
 * Robolectric tests for the settings page. Before every test MainActivity is built with one saved
 * tracker and its ViewPager is moved to the third page. A test then clicks a settings row, takes
 * the intent MainActivity started, checks the target class, and builds that activity from the same
 * intent. Results are read back from prefs() and, after MainActivity is paused and resumed, from
 * the row's text. The sleep-range test and the picker's Up test work on the preferences or on a
 * picker built on its own, not through a settings row.
 */
package com.mivevex.trackfast;

import static com.mivevex.trackfast.AppFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivevex.trackfast.activity.CfgBgRunActivity;
import com.mivevex.trackfast.activity.HelpActivity;
import com.mivevex.trackfast.activity.HelpWebView;
import com.mivevex.trackfast.activity.MainActivity;
import com.mivevex.trackfast.activity.SafeZonewifiActivity;
import com.mivevex.trackfast.activity.SoundSelActivity;
import com.mivevex.trackfast.activity.StartAndEndTimerPickerActivity;
import com.mivevex.trackfast.service.AlertPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** Jobs 20 to 24: the settings page and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * One hour in milliseconds. Sleep times are saved and compared as milliseconds since midnight,
     * so 23:15 is 23 * HOUR + 15 * 60,000 = 83,700,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Built again in each setUp. The helpers below read its fragments and started intents, and
     * back() pauses and resumes it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        phoneReady();
        saveTrack("88:22:33:44:55:66", "Keys");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Page index 2 is the page that settings() reads as fragment 2. idle() follows each step
        // so the work queued by that step runs before any view is looked up.
        main.get().<ViewPager>findViewById(R.id.view_pager).setCurrentItem(2);
        idle();
    }

    private View settings() {
        // The view is looked up again on every call. This relies on the fragment at index 2 of the
        // support FragmentManager being the settings page.
        Fragment page = main.get().getSupportFragmentManager().getFragments().get(2);
        return page.getView();
    }

    private String settingText(int id) {
        // Reads the live view, so a call made after back() sees whatever text the page shows by
        // then.
        return ((TextView) settings().findViewById(id)).getText().toString();
    }

    /** Opens the screen that a settings row starts. */
    private <T extends android.app.Activity> T openRow(int id, Class<T> expected) throws Exception {
        settings().findViewById(id).performClick();
        // The class-name check fails with a plain message when the row opens a different screen,
        // before anything is built. That check is also what makes the unchecked cast to T hold.
        Intent intent = nextStarted(main.get());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from the started intent itself, so it gets the extras the app put
        // in it.
        return AppFixture.<T>open(intent).get();
    }

    /** The user comes back to the settings page. */
    private void back() {
        // Pausing and then resuming MainActivity is how the tests return from a row's screen
        // before they check the refreshed row texts.
        main.pause().resume();
        idle();
    }

    @Test
    public void pickedToneIsSavedPlayedAndShown() throws Exception {
        SoundSelActivity tones = openRow(R.id.rluser_alert_tone, SoundSelActivity.class);
        ListView list = tones.findViewById(R.id.list);
        // The tone list has 10 rows. Row 4 is bound with no convert view, and its radio button is
        // clicked.
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(4, null, list);
        ((RadioButton) row.findViewById(R.id.radio_sound_btn)).performClick();
        idle();
        // The saved index is the row position. The player is playing the file named after that
        // index, read from its private field mSoundFileName.
        assertEquals(4, prefs().getAlertToneIndex());
        assertTrue(AlertPlayer.singleInstance(app()).isPlaying());
        assertEquals("alert_tone_4.wav", ReflectionHelpers.getField(AlertPlayer.singleInstance(app()), "mSoundFileName"));
        back();
        // Back on the settings page, the row shows app_sound_name4, the name string for index 4.
        assertEquals(app().getString(R.string.app_sound_name4), settingText(R.id.textview_alert_tone_name));
    }

    @Test
    public void safeZoneIsSwitchedOnWithTheCurrentWifi() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // The shadow WifiManager reports HomeNet before the screen opens, so the screen's wifi
        // list can show it in row 0.
        shadowOf(wifi.getConnectionInfo()).setSSID("HomeNet");
        assertFalse(prefs().isCurrentInSafeArea());
        SafeZonewifiActivity zone = openRow(R.id.rluser_safezone, SafeZonewifiActivity.class);
        ((CheckBox) zone.findViewById(R.id.safe_zone_switch)).performClick();
        zone.findViewById(R.id.safe_zone_office).performClick();
        ListView list = zone.findViewById(R.id.safe_zone_wifi_list);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tvwifiname)).getText().toString().contains("HomeNet"));
        CheckBox pick = row.findViewById(R.id.checkBoxWifiSelect);
        // The box is pressed before the click, as a finger leaves it. The background-run test
        // shows that a check made from code does not save.
        pick.setPressed(true);
        pick.performClick();
        // the row bound again shows the tick
        assertTrue(((CheckBox) list.getAdapter().getView(0, row, list).findViewById(R.id.checkBoxWifiSelect)).isChecked());

        assertTrue(prefs().getSafeZoneEnable());
        // The comparison uses getSSID()'s own value rather than the literal, so it holds whatever
        // form that value takes.
        assertTrue(prefs().getSafeZoneSsids(2).contains(wifi.getConnectionInfo().getSSID()));
        assertTrue(prefs().isCurrentInSafeArea());
        // After the reported network changes, the answer changes too, so isCurrentInSafeArea
        // checks the current connection on each call.
        shadowOf(wifi.getConnectionInfo()).setSSID("Cafe");
        assertFalse(prefs().isCurrentInSafeArea());
        back();
        assertEquals(app().getString(R.string.on), settingText(R.id.wifiSafeSW));
    }

    @Test
    public void sleepTimeIsSwitchedOnAndPicked() throws Exception {
        CheckBox sleep = settings().findViewById(R.id.sleepModeSwitch);
        // The time row stays hidden while sleep mode is off. One click saves sleep mode and makes
        // the row visible.
        assertEquals(View.GONE, settings().findViewById(R.id.sleepModeLayout).getVisibility());
        sleep.performClick();
        assertTrue(prefs().getSleepMode());
        assertEquals(View.VISIBLE, settings().findViewById(R.id.sleepModeLayout).getVisibility());

        settings().findViewById(R.id.sleepModeLayout).performClick();
        // The picker is started for a result, so its intent is read from the record of activities
        // started for a result.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(StartAndEndTimerPickerActivity.class.getName(), intent.getComponent().getClassName());
        StartAndEndTimerPickerActivity picker = AppFixture.<StartAndEndTimerPickerActivity>open(intent).get();
        // Start and end times use the same TimePicker, and clicking the end layout moves it to the
        // end time. Swapping these steps would put the values in the wrong places.
        TimePicker time = picker.findViewById(R.id.startTimePicker);
        time.setHour(23);
        time.setMinute(15);
        picker.findViewById(R.id.time_select_end_layout).performClick();
        time.setHour(6);
        time.setMinute(45);
        // Back saves both times: 23:15 becomes 83,700,000 ms, and 06:45 becomes 6 * 3,600,000 + 45
        // * 60,000 = 24,300,000 ms.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(23 * HOUR + 15 * 60 * 1000L, prefs().getSleepTime(true));
        assertEquals(6 * HOUR + 45 * 60 * 1000L, prefs().getSleepTime(false));

        // The result is handed back to MainActivity by hand as RESULT_OK with no data. The rows
        // then show the times as two-digit hours and minutes.
        shadowOf(main.get()).receiveResult(intent, android.app.Activity.RESULT_OK, null);
        assertEquals("23:15", settingText(R.id.startTimeText));
        assertEquals("06:45", settingText(R.id.endTimeText));
    }

    @Test
    public void pickerSavesOnUpToo() throws Exception {
        // Built on its own, the picker saves the start time on the Up (home) item too, 21 * HOUR =
        // 75,600,000 ms, and then finishes.
        StartAndEndTimerPickerActivity picker = Robolectric.buildActivity(StartAndEndTimerPickerActivity.class).setup().get();
        TimePicker time = picker.findViewById(R.id.startTimePicker);
        time.setHour(21);
        time.setMinute(0);
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertEquals(21 * HOUR, prefs().getSleepTime(true));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void sleepTimeHoldsInsideItsRangeAcrossMidnightToo() {
        Calendar now = Calendar.getInstance();
        // Only hours and minutes of the current time are used, as milliseconds since midnight.
        long time = now.get(Calendar.HOUR_OF_DAY) * HOUR + now.get(Calendar.MINUTE) * 60 * 1000L;
        long day = 24 * HOUR;
        prefs().saveSleepMode(true);
        // a range from two hours ahead round to one hour ahead holds now, and passes midnight
        prefs().saveSleepTime(true, (time + 2 * HOUR) % day);
        prefs().saveSleepTime(false, (time + HOUR) % day);
        assertTrue(prefs().isCurrentInSleepTime());
        // Swapped, the range runs from one hour ahead to two hours ahead, so it does not hold now.
        prefs().saveSleepTime(true, (time + HOUR) % day);
        prefs().saveSleepTime(false, (time + 2 * HOUR) % day);
        assertFalse(prefs().isCurrentInSleepTime());
        // From one hour ago to one hour ahead holds now. Adding a day before % keeps the start
        // non-negative: at 00:30 it is (1,800,000 + 86,400,000 - 3,600,000) % day = 84,600,000,
        // which is 23:30.
        prefs().saveSleepTime(true, (time + day - HOUR) % day);
        prefs().saveSleepTime(false, (time + HOUR) % day);
        assertTrue(prefs().isCurrentInSleepTime());
        // Once sleep mode is off, a range that holds now no longer counts.
        prefs().saveSleepMode(false);
        assertFalse(prefs().isCurrentInSleepTime());
    }

    @Test
    public void backgroundRunningIsSavedOnlyOnTheUsersTap() throws Exception {
        CfgBgRunActivity screen = openRow(R.id.rlvEnableBackgroundRun, CfgBgRunActivity.class);
        CheckBox box = screen.findViewById(R.id.enable_bkg_run_checkbox);
        // Checking the box from code leaves the saved flag off.
        box.setChecked(true);
        assertFalse(prefs().isAllowedBkgRunning());
        // The two clicks move the pressed box from checked to unchecked and back. After them the
        // saved flag reads on.
        box.setPressed(true);
        box.performClick();
        box.performClick();
        assertTrue(prefs().isAllowedBkgRunning());
    }

    @Test
    public void settingsScreensLeaveTheVolumeKeysToThePhone() throws Exception {
        // On each of the three screens dispatchKeyEvent returns false for volume up, so the event
        // is left unconsumed and the system can handle it.
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(openRow(R.id.rlvEnableBackgroundRun, CfgBgRunActivity.class).dispatchKeyEvent(volume));
        assertFalse(openRow(R.id.rluser_helep, HelpActivity.class).dispatchKeyEvent(volume));
        assertFalse(Robolectric.buildActivity(StartAndEndTimerPickerActivity.class).setup().get().dispatchKeyEvent(volume));
    }

    @Test
    public void helpRowsOpenTheirPagesAndCheckUpdateFailsWithoutTheStore() throws Exception {
        HelpActivity help = openRow(R.id.rluser_helep, HelpActivity.class);
        help.findViewById(R.id.rlhelp_use).performClick();
        // The how-to row starts HelpWebView with its asset page in the URL extra. The built view
        // shows the help title and loads exactly that URL.
        Intent use = nextStarted(help);
        assertEquals(HelpWebView.class.getName(), use.getComponent().getClassName());
        assertEquals("file:///android_asset/thome1.html", use.getStringExtra("URL"));
        HelpWebView page = AppFixture.<HelpWebView>open(use).get();
        assertEquals(app().getString(R.string.help_title), page.getTitle().toString());
        assertEquals("file:///android_asset/thome1.html",
                shadowOf(page.<android.webkit.WebView>findViewById(R.id.help_web_view)).getLastLoadedUrl());

        // The privacy row uses the same extra with a different asset page.
        help.findViewById(R.id.rlhelp_privacity).performClick();
        assertEquals("file:///android_asset/tfprivacy.html", nextStarted(help).getStringExtra("URL"));

        // With no store in the test environment, checking for an update shows a dialog titled with
        // the failure string.
        help.findViewById(R.id.rcheck_update).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.check_update_fail), shadowOf(dialog).getTitle().toString());
    }
}
