/*
 * Robolectric tests of the launcher dashboard. Each test launches through AppHost, and tearDown
 * uninstalls it, so every test starts fresh. On a normal screen, the four section buttons each
 * start another activity. With the "large" qualifier, the layout has a right pane that shows help
 * first, and the same buttons swap fragments into it without starting any activity. Back must
 * return to help even after the activity is recreated.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.FolderSync.WiFi.SyncStatusActivity;
import com.valrezo.FolderSync.WiFi.SyncStatusFragment;
import com.valrezo.FolderSync.WiFi.TaskBrowserActivity;
import com.valrezo.FolderSync.WiFi.TaskBrowserFragment;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@After
	public void tearDown() {
		AppHost.uninstall();
	}

	@Test
	public void startShowsDashboardWithLastSyncStatus() {
		Launcher launcher = AppHost.launch().get();
		// All six home buttons must be visible, including installation and rate, which are not in
		// SECTION_BUTTONS.
		for (int id : new int[] { R.id.home_btn_installation, R.id.home_btn_task, R.id.home_btn_settings,
				R.id.home_btn_help, R.id.home_btn_music, R.id.home_btn_rate }) {
			assertEquals(View.VISIBLE, launcher.findViewById(id).getVisibility());
		}
		// A normal-size screen has no right pane at all.
		assertNull(launcher.findViewById(R.id.rightpane));
		TextView status = launcher.findViewById(R.id.syncstatus);
		// The status line must show exactly the stored sync status.
		assertEquals(SyncSettings.getSyncStatus(launcher), status.getText().toString());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsHelpInTheRightPane() {
		Launcher launcher = AppHost.launch().get();
		assertNotNull(launcher.findViewById(R.id.rightpane));
		assertTrue(launcher.getFragmentManager().findFragmentById(R.id.rightpane) instanceof HelpFragment);
	}

	/**
	 * The order matters: index i here pairs with screens[i] and panes[i] in the tests below.
	 */
	private static final int[] SECTION_BUTTONS = { R.id.home_btn_task, R.id.home_btn_settings, R.id.home_btn_help,
			R.id.home_btn_music };

	@Test
	public void eachButtonOpensItsScreen() {
		Launcher launcher = AppHost.launch().get();
		Class<?>[] screens = { TaskBrowserActivity.class, AppSettingsActivity.class, HelpActivity.class,
				SyncStatusActivity.class };
		for (int i = 0; i < SECTION_BUTTONS.length; i++) {
			launcher.findViewById(SECTION_BUTTONS[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each loop pass sees only
			// the click it just made.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void eachButtonShowsItsFragmentInTheRightPane() {
		Launcher launcher = AppHost.launch().get();
		Class<?>[] panes = { TaskBrowserFragment.class, AppSettingsFragment.class, HelpFragment.class,
				SyncStatusFragment.class };
		for (int i = 0; i < SECTION_BUTTONS.length; i++) {
			launcher.findViewById(SECTION_BUTTONS[i]).performClick();
			assertEquals(panes[i], pane(launcher).getClass());
		}
		// No click on the large screen may have started an activity.
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "large")
	public void afterBackTheSameButtonShowsItsFragmentAgain() {
		ActivityController<Launcher> screen = AppHost.launch();
		Launcher launcher = screen.get();
		launcher.findViewById(R.id.home_btn_settings).performClick();
		assertTrue(pane(launcher) instanceof AppSettingsFragment);
		// Back pops the settings fragment and brings help back into the pane.
		launcher.onBackPressed();
		assertTrue(pane(launcher) instanceof HelpFragment);
		launcher.findViewById(R.id.home_btn_settings).performClick();
		assertTrue(pane(launcher) instanceof AppSettingsFragment);

		launcher = screen.recreate().get(); // turned while settings shows: the same again
		// After recreation, the back stack must still hold help beneath settings.
		launcher.onBackPressed();
		assertTrue(pane(launcher) instanceof HelpFragment);
		launcher.findViewById(R.id.home_btn_settings).performClick();
		assertTrue(pane(launcher) instanceof AppSettingsFragment);
	}

	/**
	 * Shared with HelpTest. A click commits fragment transactions that are not applied at once, so
	 * this runs AppHost.pump and the pending transactions first, then returns whatever fragment
	 * the right pane holds.
	 */
	static Fragment pane(Launcher launcher) {
		AppHost.pump();
		launcher.getFragmentManager().executePendingTransactions();
		return launcher.getFragmentManager().findFragmentById(R.id.rightpane);
	}
}
