/*
 * Checks the stored-password flow against a SyncHostStub that expects "secret". The test opens the
 * host's tasks through the shared FindHostsTest helpers. It then answers the rejection dialogs
 * twice: first with a wrong password, which must lead back to the same dialogs, then with the
 * right one. After that it waits for the task header and checks what was stored. changePassword
 * waits for the change_password dialog, moves to enter_password, types the text and presses OK.
 */
package com.valrezo.FolderSync.WiFi;

import static com.valrezo.FolderSync.WiFi.FindHostsTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.valrezo.SyncFolders.R;
import com.valrezo.hoststub.SyncHostStub;
import com.valrezo.tools.Md5Hasher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the stored host password is checked; a wrong one leads to dialogs 7 and 9. */
@RunWith(RobolectricTestRunner.class)
public class HostPasswordTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncHostStub stub;

	@After
	public void tearDown() {
		AppHost.uninstall();
		// stub is assigned only inside the test, so it can still be null if the test fails before
		// that line.
		if (stub != null) {
			stub.stop();
		}
	}

	/** Dialog 7 → edit password → dialog 9: types the password and presses OK. */
	private static void changePassword(String password) {
		AppHost.waitFor("invalid password dialog", 20000, () -> showsTitle(R.string.change_password));
		((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertTrue(showsTitle(R.string.enter_password));
		AlertDialog enter = (AlertDialog) shown();
		((EditText) enter.findViewById(R.id.password_edit)).setText(password);
		enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
	}

	@Test
	public void wrongStoredPasswordAsksForANewOneAndChecksIt() throws Exception {
		stub = new SyncHostStub(tmp.newFolder("share"), 0, "secret");
		stub.start();
		HostInfo host = new HostInfo(stub.getAnnouncement());
		SyncSettings.saveHost(AppHost.app(), host);

		TaskBrowserActivity tasks = openHostTasks();
		TextView header = tasks.findViewById(R.id.task_header);
		// "wrong" is rejected again, so the second changePassword call finds a fresh
		// change_password dialog waiting.
		changePassword("wrong");
		changePassword("secret");
		AppHost.waitFor("host's tasks", 20000, () -> host.describeAsString().equals(header.getText().toString()));
		// The stored value is the salted MD5 hash of the accepted password, not the typed text.
		assertEquals(Md5Hasher.hashWithSalt("secret"), SyncSettings.getPassword(host, tasks));
	}
}
