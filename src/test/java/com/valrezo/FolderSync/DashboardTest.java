package com.valrezo.FolderSync;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		for (int id : new int[] { R.id.home_btn_installation, R.id.home_btn_task, R.id.home_btn_settings,
				R.id.home_btn_help, R.id.home_btn_music, R.id.home_btn_rate }) {
			assertEquals(View.VISIBLE, launcher.findViewById(id).getVisibility());
		}
		assertNull(launcher.findViewById(R.id.rightpane));
		TextView status = launcher.findViewById(R.id.syncstatus);
		assertEquals(SyncSettings.getSyncStatus(launcher), status.getText().toString());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsHelpInTheRightPane() {
		Launcher launcher = AppHost.launch().get();
		assertNotNull(launcher.findViewById(R.id.rightpane));
		assertTrue(launcher.getFragmentManager().findFragmentById(R.id.rightpane) instanceof HelpFragment);
	}
}
