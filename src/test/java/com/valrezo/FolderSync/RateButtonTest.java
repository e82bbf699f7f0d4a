/*
 * Tapping rate must start a view intent for the store's developer page. The check looks at the
 * URI's host and path only.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateButtonTest {
	@After
	public void tearDown() {
		AppHost.uninstall();
	}

	@Test
	public void rateOpensTheStorePage() {
		Launcher launcher = AppHost.launch().get();
		launcher.findViewById(R.id.home_btn_rate).performClick();
		Intent store = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Only the host and the path are compared, so anything else in the URI is left unchecked.
		assertEquals("play.google.com", store.getData().getHost());
		assertEquals("/store/apps/dev", store.getData().getPath());
	}
}
