/*
 * Preference that shows a TimePicker in its dialog and stores the chosen time as an "hour:minute"
 * string without zero padding, so 07:05 becomes "7:5". The picker starts from the persisted
 * string, or the default kept by setDefaultValue, with hour and minute read out by SyncFileHelper.
 * onTimeChanged keeps hour and minute in step with the picker. onDialogClosed persists them only
 * when the dialog ends with a positive result.
 */
package com.valrezo.FolderSync;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.valrezo.FolderSync.WiFi.SyncFileHelper;

public class TimePickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {
	private int hour = 0, minute = 0;
	private String defaultTime;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPersistence();
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPersistence();
	}

	private void initPersistence() {
		setPersistent(true);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult && isPersistent()) {
			persistString(hour + ":" + minute);
		}
	}

	@Override
	protected View onCreateDialogView() {
		TimePicker timePicker = new TimePicker(getContext());
		timePicker.setOnTimeChangedListener(this);
		
		int hour = getPersistedHour();
		int min = getPersistedMinute();

		// If either value is negative, the picker is left at its own initial time.
		if (!(hour < 0 || min < 0)) {
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(min);
		}
		// Setting the time it already shows calls no listener, so the shown time is taken here.
		onTimeChanged(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		return timePicker;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);

		// A default that doesn't match the pattern, such as "7pm", leaves defaultTime unchanged.
		// Note that the pattern also admits values like "29:59".
		if (defaultValue instanceof String && ((String) defaultValue).matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
			this.defaultTime = (String) defaultValue;
		}
	}

	private int getPersistedHour() {
		String time = getPersistedString(defaultTime);
		return SyncFileHelper.getHour(time);
	}

	private int getPersistedMinute() {
		String time = getPersistedString(defaultTime);
		return SyncFileHelper.getMinute(time);
	}
}
