/*
 * Checks the status-bar notifications a sync posts, using a shadow NotificationManager that
 * records every posted notification in one static list. setUp empties that list, then builds a rig
 * with one host file and one host-to-Android task named "Docs". Each test opens sync status, runs
 * a sync and reads the recorded ticker texts or fires the first notification's content intent to
 * see which screen a tap starts. The large-screen test expects Launcher instead of
 * SyncStatusActivity, and the last test checks that turning the setting off leaves the list empty.
 */
package com.valrezo.FolderSync.WiFi;

import static com.valrezo.FolderSync.WiFi.SyncRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valrezo.FolderSync.Launcher;
import com.valrezo.SyncFolders.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 16: a sync's status-bar notifications, when the notifications setting is on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncNotificationTest.PostedNotifications.class)
public class SyncNotificationTest {
	/** Keeps every notification posted, also those cancelled since. */
	@Implements(NotificationManager.class)
	public static class PostedNotifications extends ShadowNotificationManager {
		/**
		 * Static, so it outlives the shadow instances Robolectric creates, and synchronized
		 * because notify and the test's reads can run on different threads; it keeps growing
		 * across tests until setUp clears it.
		 */
		static final List<Notification> posted = Collections.synchronizedList(new ArrayList<Notification>());

		@Implementation
		@Override
		protected void notify(int id, Notification notification) {
			// Recording comes before delegating, so a notification later replaced under the same
			// id or cancelled still shows up here; the super call keeps the shadow's own list of
			// active notifications, which the first test reads at its end.
			posted.add(notification);
			super.notify(id, notification);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncRig rig;

	@Before
	public void setUp() throws Exception {
		// This must run before the rig starts anything, or notifications left from an earlier test
		// in the same run would be counted.
		PostedNotifications.posted.clear();
		rig = new SyncRig(tmp);
		write(rig.hostDir, "a.txt", "alpha");
		// The task name "Docs" is what the task_started and task_finished texts are checked
		// against below.
		rig.task("Docs", SyncDirection.HostToAndroid);
	}

	@After
	public void tearDown() {
		rig.close();
	}

	private List<String> texts() {
		List<String> texts = new ArrayList<String>();
		// Iterates over a copy so a late add from the sync can't disturb the loop; a notification
		// posted without ticker text would end the test with a NullPointerException here.
		for (Notification n : new ArrayList<Notification>(PostedNotifications.posted)) {
			texts.add(n.tickerText.toString());
		}
		return texts;
	}

	@Test
	public void syncPostsItsProgressAndTappingOneOpensSyncStatus() throws Exception {
		rig.openStatus();
		rig.sync();

		List<String> texts = texts();
		Activity screen = rig.screen();
		String host = rig.host.describeAsString();
		// Only the sync-started text is checked by position; the others use contains because their
		// order is not asserted.
		assertEquals(screen.getString(R.string.sync_started), texts.get(0));
		assertTrue(texts.toString(), texts.contains(screen.getString(R.string.host_started, host)));
		assertTrue(texts.toString(), texts.contains(screen.getString(R.string.task_started, "Docs")));
		assertTrue(texts.toString(), texts.contains(screen.getString(R.string.task_finished, "Docs")));
		assertTrue(texts.toString(), texts.contains(screen.getString(R.string.sync_finished)));

		// Sending the first notification's PendingIntent records the started activity on the
		// shadow application, where getNextStartedActivity reads it back.
		PostedNotifications.posted.get(0).contentIntent.send();
		Intent tapped = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(SyncStatusActivity.class.getName(), tapped.getComponent().getClassName());
		// The activity is built from the tapped intent itself, so this proves that intent alone is
		// enough to list the task; it is torn down right after.
		ActivityController<SyncStatusActivity> opened = Robolectric.buildActivity(SyncStatusActivity.class, tapped).setup();
		AppHost.waitFor("sync status with the task", 20000, () -> opened.get().getListView().getCount() > 0);
		opened.pause().stop().destroy();

		AppHost.service.onDestroy(); // the service ends after the sync: the finished notice stays, dismissable
		AppHost.service = null;
		// Unlike the recorded list, getAllNotifications returns only what is still active after
		// onDestroy; a result of 0 from the AND with FLAG_ONGOING_EVENT means the flag is cleared.
		List<Notification> left = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, left.size());
		assertEquals(screen.getString(R.string.sync_finished), left.get(0).tickerText.toString());
		assertEquals(0, left.get(0).flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTappingOneOpensSyncStatusInTheDashboard() throws Exception {
		rig.openStatus();
		rig.sync();
		// The launcher is destroyed first, so the notification has to bring up a fresh Launcher
		// that shows status on its own.
		rig.launcher.pause().stop().destroy(); // the app was left

		PostedNotifications.posted.get(0).contentIntent.send();
		Intent tapped = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Launcher.class.getName(), tapped.getComponent().getClassName());
		rig.launcher = Robolectric.buildActivity(Launcher.class, tapped).setup();
		assertTrue(rig.launcher.get().getFragmentManager().findFragmentById(R.id.rightpane) instanceof SyncStatusFragment);
		AppHost.waitFor("sync status with the task", 20000, () -> rig.list().getCount() > 0);
	}

	@Test
	public void noNotificationWhenTheSettingIsOff() throws Exception {
		// The setting is stored before the app starts; the a.txt check proves the sync still ran,
		// so the empty text list comes from the setting.
		prefs().edit().putBoolean("notificationsonoff", false).commit();
		rig.openStatus();
		rig.sync();

		assertEquals("alpha", read(rig.localDir, "a.txt"));
		assertEquals(Collections.emptyList(), texts());
	}
}
