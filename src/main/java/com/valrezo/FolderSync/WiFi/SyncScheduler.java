/*
 * Registers a repeating alarm that starts WiFiService with the startSync action, at the interval
 * stored in SyncSettings. Any earlier alarm is cancelled first, so each call replaces the
 * schedule, and an interval of -1 leaves no alarm at all.
 */
package com.valrezo.FolderSync.WiFi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SyncScheduler {
	
	public static void scheduleSync(Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent syncIntent = createSyncIntent(context);
		am.cancel(syncIntent);
		
		long millis = SyncSettings.getSyncIntervalMillis(context);
		if (-1 == millis)
			return;
		// Daily syncs fire at a set wall-clock time with RTC_WAKEUP, and the first trigger keeps
		// the current seconds and milliseconds; every other interval counts from now on the
		// elapsed-realtime clock.
		if (millis == AlarmManager.INTERVAL_DAY)
		{
			String time = SyncSettings.getSyncTime(context);
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(System.currentTimeMillis());
			Calendar firstAlarm = (Calendar) calendar.clone();
			firstAlarm.set(Calendar.HOUR_OF_DAY, SyncFileHelper.getHour(time));
			firstAlarm.set(Calendar.MINUTE, SyncFileHelper.getMinute(time));
			// Today's time has already passed, so start tomorrow.
			if (firstAlarm.getTimeInMillis() < calendar.getTimeInMillis())
			{
				// Example: if the stored time gives 07:30 and it is 09:00 now, the first alarm is
				// 07:30 tomorrow; at 06:00 it stays today.
				firstAlarm.add(Calendar.DAY_OF_YEAR, 1);
			}
			am.setRepeating(AlarmManager.RTC_WAKEUP, firstAlarm.getTimeInMillis(), millis, syncIntent);
		}
		else
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, millis, syncIntent);		
	}
	
	private static PendingIntent createSyncIntent(Context context) {		
		Intent syncIntent = new Intent();								
		ComponentName componentName = new ComponentName(context, WiFiService.class);		
		syncIntent.setAction("startSync");					
		syncIntent.setComponent(componentName);							
		// Built the same way on every call, so am.cancel matches the alarm set by an earlier call.
		return PendingIntent.getService(context, 0, syncIntent, 0); 	

	}
}
