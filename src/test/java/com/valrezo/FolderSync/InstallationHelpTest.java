/*
 * Tests the installation button's dialog. openDialog taps the button and checks that the dialog is
 * showing with the right title. The positive button must then start an email intent carrying the
 * host download link and close the dialog. The negative button must start nothing and also close
 * it.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.SyncFolders.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallationHelpTest {
	@After
	public void tearDown() {
		AppHost.uninstall();
	}

	private static AlertDialog openDialog(Launcher launcher) {
		launcher.findViewById(R.id.home_btn_installation).performClick();
		// Robolectric keeps the most recently shown alert dialog, which here is the one the click
		// just opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(launcher.getString(R.string.need_to_send_email_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void sendEmailMailsTheHostDownloadLink() {
		Launcher launcher = AppHost.launch().get();
		AlertDialog dialog = openDialog(launcher);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets any work the button posted run before the started intent is read.
		AppHost.pump();
		Intent email = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(launcher.getString(R.string.email_link_to_download_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/folder-sync/download"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void notNowSendsNothing() {
		Launcher launcher = AppHost.launch().get();
		AlertDialog dialog = openDialog(launcher);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.pump();
		// Declining must not leave any started intent behind.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertFalse(dialog.isShowing());
	}
}
