/*
 * Lets the user edit two times of day, a start and an end, each kept in milliseconds since
 * midnight. Both are read from PrefsManager on creation and shown as HH:MM labels beside a single
 * 24-hour TimePicker. Tapping a row highlights it and loads its time into the picker, and
 * mModifyStartTime records which time the picker now edits. Each picker change writes into that
 * time and refreshes both labels. The edits stay in memory until the back key or the home action
 * saves both through saveSleepTime and finishes with RESULT_OK.
 */
package com.mivevex.trackfast.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivevex.trackfast.R;
import com.mivevex.trackfast.prefs.PrefsManager;

public class StartAndEndTimerPickerActivity extends AppBaseActivity implements
		View.OnClickListener, TimePicker.OnTimeChangedListener {

	private Button mBtnDone;
	private Button mBtnCancel;
	private RelativeLayout mStartTimeLayout;
	private RelativeLayout mEndTimeLayout;
	private TextView mStartTimeTxtView;
	private TextView mEndTimeTxtView;
	private TextView mTextViewTitle;

	private TimePicker mTimePicker;

	// Times are stored as milliseconds since midnight
	private long mNewStartTime;
	private long mNewEndTime;

	private PrefsManager mPrefs;

	/**
	 * Routes picker changes in onTimeChanged: true writes to mNewStartTime, false to mNewEndTime.
	 */
	private boolean mModifyStartTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_and_end_timer_picker);

		mStartTimeLayout = (RelativeLayout) findViewById(R.id.time_select_start_layout);
		mEndTimeLayout = (RelativeLayout) findViewById(R.id.time_select_end_layout);

		mStartTimeLayout.setOnClickListener(this);
		mEndTimeLayout.setOnClickListener(this);

		mStartTimeTxtView = (TextView) findViewById(R.id.start_time_pick_result);
		mEndTimeTxtView = (TextView) findViewById(R.id.textview_alert_tone_name);

		mTimePicker = (TimePicker) findViewById(R.id.startTimePicker);
		mTimePicker.setIs24HourView(true);

		mPrefs = PrefsManager.singleInstance(this);

		mTimePicker.setOnTimeChangedListener(this);

		mNewStartTime = mPrefs.getSleepTime(true);
		mNewEndTime = mPrefs.getSleepTime(false);

		updateStartAndEndTimeCell();

		// The flag is set before the picker is loaded, so any change callback from that load
		// writes into the start time.
		mModifyStartTime = true;
		mStartTimeLayout.setBackgroundResource(R.color.app_cell_select_color);
		mEndTimeLayout.setBackgroundResource(R.color.app_cell_bkg_color);
		updatePick2Time(mNewStartTime);
	}

	/**
	 * Splits a millisecond time into hours and minutes for the picker; for example, 30,600,000 ms
	 * gives 8 hours and 510 total minutes, and 510 % 60 = 30, so the picker shows 08:30.
	 */
	private void updatePick2Time(long sleepTime) {
		int totalHours = (int) sleepTime / (1000 * 60 * 60);
		int totalMiniuts = (int) (sleepTime / (1000 * 60));

		int hours = totalHours;
		int miniuts = totalMiniuts % 60;

		mTimePicker.setCurrentHour(hours);
		mTimePicker.setCurrentMinute(miniuts);

	}

	/**
	 * Formats both stored times with the same hour and minute split as updatePick2Time and
	 * zero-pads them, so 8:05 shows as "08:05".
	 */
	private void updateStartAndEndTimeCell() {
		long totalTime = mNewStartTime;

		int totalHours = (int) totalTime / (1000 * 60 * 60);
		int totalMiniuts = (int) (totalTime / (1000 * 60));

		int hours = totalHours;
		int miniuts = totalMiniuts % 60;

		String result = String.format("%02d:%02d", hours, miniuts);

		mStartTimeTxtView.setText(result);

		totalTime = mNewEndTime;

		totalHours = (int) totalTime / (1000 * 60 * 60);
		totalMiniuts = (int) (totalTime / (1000 * 60));

		hours = totalHours;
		miniuts = totalMiniuts % 60;

		result = String.format("%02d:%02d", hours, miniuts);

		mEndTimeTxtView.setText(result);

	}

	/**
	 * Persists both times together; the true and false flags match those used when reading them in
	 * onCreate.
	 */
	public void saveNewTime() {
		mPrefs.saveSleepTime(true, mNewStartTime);
		mPrefs.saveSleepTime(false, mNewEndTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time_select_start_layout:
			mModifyStartTime = true;
			mStartTimeLayout.setBackgroundResource(R.color.app_cell_select_color);
			mEndTimeLayout.setBackgroundResource(R.color.app_cell_bkg_color);
			updatePick2Time(mNewStartTime);
			break;

		case R.id.time_select_end_layout:
			mModifyStartTime = false;
			mStartTimeLayout.setBackgroundResource(R.color.app_cell_bkg_color);
			mEndTimeLayout.setBackgroundResource(R.color.app_cell_select_color);
			updatePick2Time(mNewEndTime);
			break;

		default:
			break;
		}

	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		switch (view.getId()) {
		case R.id.startTimePicker:
			int currentHour = mTimePicker.getCurrentHour();
			int currentMin = mTimePicker.getCurrentMinute();
			if (mModifyStartTime) {

				mNewStartTime = currentHour * 60 * 60 * 1000 + currentMin * 60
						* 1000;
			} else {

				mNewEndTime = currentHour * 60 * 60 * 1000 + currentMin * 60
						* 1000;

			}
			updateStartAndEndTimeCell();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Returns true, so the default back handling is skipped and the times are saved before the
		// activity finishes.
		case KeyEvent.KEYCODE_BACK:
			saveNewTime();
			setResult(RESULT_OK);
			finish();
			break;

		default:
			// other keys, volume among them, get their default handling
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button saves and closes the activity the same way the back key
		// does.
		case android.R.id.home:
			saveNewTime();
			setResult(RESULT_OK);
			finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

}
