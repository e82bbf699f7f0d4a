/*
 * Tests the help list. openHelp and clickRow are also used by FaqTest and NavigationBarTest. On a
 * normal screen, each of the seven rows starts an intent: the tutorial, the FAQ, three web pages,
 * a feedback email and a changelog view. On a large screen, the tutorial and FAQ rows replace the
 * help fragment in the dashboard's right pane and start no activity.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@After
	public void tearDown() {
		AppHost.uninstall();
	}

	/** Opens the help list from the dashboard, as a user does. */
	static HelpActivity openHelp() {
		Launcher launcher = AppHost.launch().get();
		launcher.findViewById(R.id.home_btn_help).performClick();
		return AppHost.next(launcher, HelpActivity.class).get();
	}

	static void clickRow(ListView list, int position) {
		// getChildAt takes an index among the visible rows, so the adapter position is shifted by
		// the first visible position. performItemClick then runs the list's item listener as a tap
		// would.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		AppHost.pump();
	}

	private static Intent clickAndGetIntent(Activity help, int position) {
		clickRow(help.findViewById(android.R.id.list), position);
		// Returns null if the row started nothing.
		return shadowOf(help).getNextStartedActivity();
	}

	@Test
	public void eachRowStartsItsIntent() {
		HelpActivity help = openHelp();
		assertEquals(7, help.getListView().getCount());
		assertEquals(TutorialActivity.class.getName(), clickAndGetIntent(help, 0).getComponent().getClassName());
		assertEquals(FAQActivity.class.getName(), clickAndGetIntent(help, 1).getComponent().getClassName());
		int[] urls = { R.string.online_faq_url, R.string.pc_firewall_guide, R.string.mac_firewall_guide };
		// Rows 2, 3 and 4 open the online FAQ, the PC firewall guide and the Mac firewall guide,
		// in that order.
		for (int i = 0; i < urls.length; i++) {
			Intent view = clickAndGetIntent(help, 2 + i);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(help.getString(urls[i]), view.getDataString());
		}
		Intent feedback = clickAndGetIntent(help, 5);
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertArrayEquals(new String[] { help.getString(R.string.support_email) },
				feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject must be the configured prefix followed by a space and the app's version.
		assertEquals(help.getString(R.string.helpEmailSubject) + " 1.1.0", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body must mention the device model.
		assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));
		Intent changelog = clickAndGetIntent(help, 6);
		assertEquals(Intent.ACTION_VIEW, changelog.getAction());
		assertEquals("changelog", changelog.getData().getLastPathSegment().toLowerCase());
	}

	@Test
	@Config(qualifiers = "large")
	public void tutorialAndFaqRowsOpenInTheRightPane() {
		Launcher launcher = AppHost.launch().get();
		clickRow(((HelpFragment) DashboardTest.pane(launcher)).getListView(), 0);
		assertTrue(DashboardTest.pane(launcher) instanceof TutorialFragment);
		// Back returns the pane to help, so the FAQ row is clicked on a fresh help list.
		launcher.onBackPressed();
		clickRow(((HelpFragment) DashboardTest.pane(launcher)).getListView(), 1);
		assertTrue(DashboardTest.pane(launcher) instanceof FAQFragment);
		assertEquals(6, ((ListView) DashboardTest.pane(launcher).getView().findViewById(android.R.id.list)).getCount());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}
}
