/*
 * Checks the three navigation-bar icons on the help screen. Home, sync and jobs each start their
 * own activity, and this is read back from the intent recorded for that click.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.FolderSync.WiFi.SyncStatusActivity;
import com.valrezo.FolderSync.WiFi.TaskBrowserActivity;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {
	@After
	public void tearDown() {
		AppHost.uninstall();
	}

	@Test
	public void iconsOpenHomeSyncStatusAndTaskList() {
		HelpActivity help = HelpTest.openHelp();
		int[] icons = { R.id.iv_home, R.id.iv_sync, R.id.iv_jobs };
		Class<?>[] screens = { Launcher.class, SyncStatusActivity.class, TaskBrowserActivity.class };
		for (int i = 0; i < icons.length; i++) {
			help.findViewById(icons[i]).performClick();
			// Each read removes the recorded intent, so the next pass sees only its own click.
			Intent started = shadowOf(help).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}
}
