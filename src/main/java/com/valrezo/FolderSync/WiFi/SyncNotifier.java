/*
 * Posts and clears status bar notices for the sync service, each gated by the user's notification
 * setting except cancellation. Progress messages share id 1 with the ongoing flag, so each new
 * message replaces the last one and the notice can't be swiped away. The finish notice uses id 2
 * with auto-cancel. Every notice is built the same way: a text-only custom layout with the app
 * icon and message, the message as ticker, and a content intent that opens the sync status screen.
 */
package com.valrezo.FolderSync.WiFi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.valrezo.FolderSync.Launcher;
import com.valrezo.SyncFolders.R;

@SuppressWarnings("deprecation")
public class SyncNotifier {
	private static int notificationId = -1;
	private static String notificationText = "";
	/**
	 * Parsed once, when the class loads, from the string form of the API level.
	 */
	public static final Float sdkVersion = Float.valueOf(Build.VERSION.SDK);

	public static void notifyStatus(WiFiService service, String message, HostInfo host)
	{
		if (SyncSettings.isNotificationsEnabled(service))
			showNotification(service, host, message, 1, Notification.FLAG_ONGOING_EVENT);
	}
	
	public static void notifyStarted(WiFiService service) {
		if (SyncSettings.isNotificationsEnabled(service)) {
			showNotification(service, null, service.getString(R.string.sync_started), 1, Notification.FLAG_ONGOING_EVENT);
		}
	}

	/**
	 * Removes the ongoing progress notice; the finished notice has its own id and can be dismissed,
	 * so it stays after the service stops.
	 */
	public static void notifyFinished(WiFiService service) {
		cancelNotifications(service);
		if (SyncSettings.isNotificationsEnabled(service)) {
			showNotification(service, null,service.getString(R.string.sync_finished), 2, Notification.FLAG_AUTO_CANCEL);
		}
	}
	/**
	 * Runs regardless of the notification setting, so turning notifications off doesn't leave a
	 * stale ongoing notice.
	 */
	public static void cancelNotifications(WiFiService service) {
		NotificationManager nm = (NotificationManager) service
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
	}

	
	/**
	 * The id decides which posted notice is replaced: posting again with the same id updates that
	 * notice in place.
	 */
	private static void showNotification(WiFiService service, HostInfo host, String message, int id, int flags) {
		Notification notification = new Notification();
		
		RemoteViews contentView = new RemoteViews(service.getPackageName(), R.layout.status_notification_text_only);
		contentView.setImageViewResource(R.id.icon, R.drawable.icon);
		contentView.setTextViewText(R.id.title, message);
		
		configureNotification(service, host, notification, contentView, message, flags);
		postNotification(service, notification, id);
	}

	private static PendingIntent createContentIntent(WiFiService service, HostInfo host) {
		
		PendingIntent pending;
		// With fragment support, Launcher opens on the status fragment; otherwise
		// SyncStatusActivity opens directly. CLEAR_TOP with SINGLE_TOP reuses an instance already
		// on top of the task instead of stacking a new one.
		if (SyncSettings.hasFragments(service))
		{
			Intent intent = new Intent(service, Launcher.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("whichfragment", "syncStatusFragment");
			
			// FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
			// intent's extras, so the fragment name is delivered.
			pending = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			Intent intent = new Intent(service, SyncStatusActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pending = PendingIntent.getActivity(service, 0, intent, 0);
		}
		return pending;
	}

	private static void configureNotification(WiFiService service, HostInfo host, 
			Notification notification, RemoteViews contentView, String ticker, int flags) {
		notification.tickerText = ticker;
		notification.icon = R.drawable.notif;
		notification.contentView = contentView;
		notification.contentIntent = createContentIntent(service, host);
		// Overwrites all flags, so only the flag passed in applies.
		notification.flags = flags;
	}

	private static void postNotification(WiFiService service, Notification notification, int id) {
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);		
		nm.notify(id, notification);
	}
}
