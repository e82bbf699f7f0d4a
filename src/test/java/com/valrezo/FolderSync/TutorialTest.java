/*
 * Robolectric tests of the tutorial opened from the first row of the help list. The tutorial runs
 * both as its own TutorialActivity and, on a large screen, as a pane of the dashboard. Each test
 * pages forward with the next button until it reads finish, checks captions through the
 * TextSwitcher helper, and then checks where finishing leads.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	@After
	public void tearDown() {
		// Clears what AppHost set up so the next test starts afresh.
		AppHost.uninstall();
	}

	/** The captions the switcher holds (Robolectric's switcher does not track which one shows). */
	private static String captions(View root) {
		TextSwitcher switcher = root.findViewById(R.id.text_switcher);
		StringBuilder texts = new StringBuilder();
		// Every child's text is joined with | after each one, for example intro|settings|. A test
		// can therefore only check that a caption is among them, not which one is on screen.
		for (int i = 0; i < switcher.getChildCount(); i++) {
			texts.append(((TextView) switcher.getChildAt(i)).getText()).append('|');
		}
		return texts.toString();
	}

	@Test
	public void pagesGoForwardAndBackAndFinishCloses() {
		HelpActivity help = HelpTest.openHelp();
		// Row 0 of the help list starts the tutorial, and AppHost.next builds it from the recorded
		// intent.
		HelpTest.clickRow(help.getListView(), 0);
		Activity tutorial = AppHost.next(help, TutorialActivity.class).get();
		Button previous = tutorial.findViewById(R.id.tutorial_previous);
		Button next = tutorial.findViewById(R.id.tutorial_next);
		// The first page hides the previous button and shows the title.
		assertEquals(View.GONE, previous.getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_title).getVisibility());

		next.performClick();
		assertEquals(View.VISIBLE, previous.getVisibility());
		assertTrue(captions(tutorial.getWindow().getDecorView()).contains(tutorial.getString(R.string.tutorial_introduction)));
		previous.performClick();
		assertEquals(View.GONE, previous.getVisibility());

		// From page 0, PAGE_COUNT - 1 clicks reach the last page. For example, with 5 pages there
		// are four clicks, each made while the button still reads next.
		for (int page = 1; page < TutorialPage.PAGE_COUNT; page++) {
			assertEquals(tutorial.getString(R.string.next), next.getText().toString());
			next.performClick();
		}
		assertTrue(captions(tutorial.getWindow().getDecorView()).contains(tutorial.getString(R.string.tutorial_settings)));
		assertEquals(tutorial.getString(R.string.finish), next.getText().toString());
		assertFalse(tutorial.isFinishing());
		// On the last page the button finishes the activity.
		next.performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void paneTutorialStillTurnsPagesAfterBackAndFinishReturnsToHelp() {
		Launcher launcher = AppHost.launch().get();
		HelpTest.clickRow(((HelpFragment) DashboardTest.pane(launcher)).getListView(), 0);
		// After one page forward, the settings button replaces the pane and back brings it back.
		// The tutorial is expected to still show its later page and still turn pages.
		DashboardTest.pane(launcher).getView().findViewById(R.id.tutorial_next).performClick();
		launcher.findViewById(R.id.home_btn_settings).performClick();
		DashboardTest.pane(launcher);
		launcher.onBackPressed();
		View tutorial = DashboardTest.pane(launcher).getView();
		assertTrue(captions(tutorial).contains(launcher.getString(R.string.tutorial_introduction)));

		for (int page = 1; page < TutorialPage.PAGE_COUNT; page++) {
			tutorial.findViewById(R.id.tutorial_next).performClick();
		}
		assertTrue(captions(tutorial).contains(launcher.getString(R.string.tutorial_settings)));
		tutorial.findViewById(R.id.tutorial_next).performClick();
		// Finishing in the pane is expected to return the pane to the help list rather than close
		// the launcher.
		assertTrue(DashboardTest.pane(launcher) instanceof HelpFragment);
	}
}
