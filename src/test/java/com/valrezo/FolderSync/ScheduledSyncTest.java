/*
 * Tests how the interval and time settings arm the alarm manager. Interval index 1 gives an hourly
 * elapsed-realtime alarm, 2 gives every four hours, 4 gives a daily wall-clock alarm at the chosen
 * time, and 0 removes the alarms and disables the time row. One test fires the alarm and waits for
 * a real sync through SyncRig, a host and local folder pair in temporary storage. Another checks
 * that a boot broadcast re-arms the same pending intent.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.FolderSync.WiFi.SyncDirection;
import com.valrezo.FolderSync.WiFi.SyncRig;
import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduledSyncTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Only the sync test creates this; tearDown closes it when present.
	 */
	private SyncRig rig;

	@After
	public void tearDown() {
		if (rig != null)
			rig.close();
		AppHost.uninstall();
	}

	private AppSettingsActivity openSettings() {
		return SettingsTest.openSettings(AppHost.launch().get()).get();
	}

	/**
	 * Robolectric's shadow of the app's alarm service, which records the alarms that are set.
	 */
	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Depth-first search that returns the first view of the given type, counting the view itself,
	 * or null if none is found.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void intervalArmsAnAlarmThatStartsTheSync() throws Exception {
		rig = new SyncRig(tmp);
		// One host file and a host-to-Android task, so a successful run must copy the file into
		// the local folder.
		SyncRig.write(rig.hostDir, "a.txt", "hello");
		rig.task("Docs", SyncDirection.HostToAndroid);
		AppSettingsActivity settings = openSettings();
		SettingsTest.pick(settings, "synchronizationInterval", 1); // every hour
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

		// Fires the alarm's pending intent. The wait, limited to 60000 ms, ends once the stored
		// status begins with the success text and no sync hold remains.
		alarms().fireAlarm(alarm);
		String success = settings.getString(R.string.syncSuccess);
		AppHost.waitFor("the scheduled sync", 60000,
				() -> SyncSettings.getSyncStatus(settings).startsWith(success) && !SyncRig.syncHeld());
		assertEquals("hello", SyncRig.read(rig.localDir, "a.txt"));
	}

	@Test
	public void dailyTimeSetsTheAlarmTimeAndManualClearsIt() {
		AppSettingsActivity settings = openSettings();
		Preference time = settings.findPreference("synchronizationtime");
		// The time row stays disabled until the daily interval is chosen.
		assertFalse(time.isEnabled());
		SettingsTest.pick(settings, "synchronizationInterval", 4); // daily
		assertTrue(time.isEnabled());

		// Twelve hours from the current hour: at 9 it gives 21, and at 15 it gives 3, which falls
		// on the next day.
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24; // half a day away
		SettingsTest.tapRow(settings, "synchronizationtime");
		TimePicker picker = find(SettingsTest.latest().getWindow().getDecorView(), TimePicker.class);
		picker.setHour(hour);
		picker.setMinute(30);
		SettingsTest.latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		// The saved time has no zero padding, so 3 o'clock is stored as 3:30 rather than 03:30.
		assertEquals(hour + ":30", SyncSettings.getSyncTime(settings));
		List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
		assertEquals(1, armed.size());
		assertEquals(AlarmManager.RTC_WAKEUP, armed.get(0).getType());
		assertEquals(AlarmManager.INTERVAL_DAY, armed.get(0).getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(armed.get(0).getTriggerAtMs());
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// The trigger must be the next occurrence: later than now and at most one day ahead.
		long ahead = armed.get(0).getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);

		SettingsTest.pick(settings, "synchronizationInterval", 0); // only manually
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertFalse(time.isEnabled());
	}

	@Test
	public void okSavesTheTimeTheDialogShows() {
		Calendar now = Calendar.getInstance(); // saved earlier, and it is that time now
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
				.putString("synchronizationtime", now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE)).commit();
		// The saved time is written before the screen opens, so the dialog starts from it; OK must
		// then store exactly what the picker shows.
		AppSettingsActivity settings = openSettings();
		SettingsTest.pick(settings, "synchronizationInterval", 4); // daily
		SettingsTest.tapRow(settings, "synchronizationtime");
		TimePicker picker = find(SettingsTest.latest().getWindow().getDecorView(), TimePicker.class);
		String shown = picker.getHour() + ":" + picker.getMinute();
		SettingsTest.latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertEquals(shown, SyncSettings.getSyncTime(settings));
	}

	@Test
	public void bootReArmsTheAlarm() {
		AppSettingsActivity settings = openSettings();
		SettingsTest.pick(settings, "synchronizationInterval", 2); // every 4 hours
		ScheduledAlarm armed = alarms().getNextScheduledAlarm(); // a reboot clears the alarms
		// getNextScheduledAlarm takes the alarm out of the shadow's list, leaving none armed.
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		AppHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<ScheduledAlarm> rearmed = alarms().getScheduledAlarms();
		assertEquals(1, rearmed.size());
		// Four hours, matching interval index 2.
		assertEquals(4 * AlarmManager.INTERVAL_HOUR, rearmed.get(0).getIntervalMs());
		// The re-armed alarm must fire the same pending intent as the one set from the settings
		// screen.
		assertEquals(armed.operation, rearmed.get(0).operation);
	}
}
