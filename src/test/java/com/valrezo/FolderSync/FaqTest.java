/*
 * Checks the FAQ screen opened from the second help row. Its expandable list shows six questions,
 * and tapping a question toggles its answer in as one extra row directly below it, so the count
 * goes from 6 to 7 and back.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;

import android.os.Looper;
import android.text.Html;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {
	@After
	public void tearDown() {
		AppHost.uninstall();
	}

	@Test
	public void questionsExpandToTheirAnswers() {
		HelpActivity help = HelpTest.openHelp();
		HelpTest.clickRow(help.getListView(), 1);
		FAQActivity faq = AppHost.next(help, FAQActivity.class).get();
		ExpandableListView list = faq.getExpandableListView();
		assertEquals(6, list.getCount());
		assertEquals(faq.getString(R.string.faq_question_2), ((TextView) list.getChildAt(1)).getText().toString());

		HelpTest.clickRow(list, 1);
		assertTrue(list.isGroupExpanded(1));
		assertEquals(7, list.getCount());
		// Runs pending main-looper work so the new answer row exists as a child view before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		TextView answer = (TextView) list.getChildAt(2);
		// The answer string holds HTML, so the comparison uses its rendered plain text rather than
		// the raw resource.
		assertEquals(Html.fromHtml(faq.getString(R.string.faq_answer_2)).toString(), answer.getText().toString());

		HelpTest.clickRow(list, 1);
		assertFalse(list.isGroupExpanded(1));
		assertEquals(6, list.getCount());
	}
}
