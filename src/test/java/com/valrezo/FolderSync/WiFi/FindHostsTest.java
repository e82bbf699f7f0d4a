/*
 * Drives the task list's host scan end to end under Robolectric, against a SyncHostStub that
 * serves a temporary folder. setUp starts the stub on a free port and builds a HostInfo from its
 * announcement. tearDown uninstalls the app and stops the stub, so no app state or listener
 * carries over between tests. The static helpers are imported by the other test classes to reach
 * the same dialogs. They depend on order: openTasks must run before hostPicker, because the picker
 * only appears after the scan's progress dialog.
 */
package com.valrezo.FolderSync.WiFi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.valrezo.FolderSync.Launcher;
import com.valrezo.SyncFolders.R;
import com.valrezo.hoststub.SyncHostStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;

/** Job 3: the task list scans for hosts, lists those that answer IdentifyHost, and one is picked. */
@RunWith(RobolectricTestRunner.class)
public class FindHostsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File share;
	private SyncHostStub stub;
	private HostInfo host;

	@Before
	public void setUp() throws Exception {
		share = tmp.newFolder("share");
		// Port 0 lets the stub bind any free port. host, built from its announcement, records the
		// actual port, which the no-hosts test reuses to restart the stub on the same address.
		stub = new SyncHostStub(share, 0, "Password");
		stub.start();
		host = new HostInfo(stub.getAnnouncement());
	}

	@After
	public void tearDown() {
		AppHost.uninstall();
		stub.stop();
	}

	/** The dialog on screen, or null. */
	static Dialog shown() {
		// getLatestDialog can return a dialog that has already closed, so the isShowing check is
		// what makes a dismissed dialog count as none.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static boolean showsTitle(int title) {
		Dialog d = shown();
		// Resolves the title resource through the dialog's own context and compares the text. It
		// is false when no dialog is showing.
		return d != null && shadowOf(d).getTitle().toString().equals(d.getContext().getString(title));
	}

	/** A loopback port that nothing listens on. */
	static int closedPort() throws Exception {
		// Binding port 0 gets a free port from the OS. try-with-resources closes the socket before
		// the method returns, so nothing listens on that port afterwards and connections to it are
		// refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Dashboard → Tasks: the task list, which starts a scan under dialog 18. */
	static TaskBrowserActivity openTasks() {
		Launcher launcher = AppHost.launch().get();
		launcher.findViewById(R.id.home_btn_task).performClick();
		TaskBrowserActivity tasks = AppHost.next(launcher, TaskBrowserActivity.class).get();
		// The scan runs under a progress dialog, so seeing one right after the click shows that
		// the scan started.
		assertTrue(shown() instanceof ProgressDialog);
		return tasks;
	}

	/** Waits for the host picker, dialog 21, and returns its rows. */
	static ListView hostPicker() {
		// The scan answers asynchronously, so this polls for up to 20 seconds. A progress dialog,
		// or a message dialog without a list, does not count.
		AppHost.waitFor("host picker", 20000, () -> shown() instanceof AlertDialog
				&& ((AlertDialog) shown()).getListView() != null);
		return ((AlertDialog) shown()).getListView();
	}

	/** Opens the task list and picks the first host found. */
	static TaskBrowserActivity openHostTasks() {
		TaskBrowserActivity tasks = openTasks();
		// Row 0 is the first host found. pump runs pending main-looper work so the task list
		// reacts to the pick before the method returns.
		hostPicker().performItemClick(null, 0, 0);
		AppHost.pump();
		return tasks;
	}

	@Test
	public void scanListsHostsThatAnswerAndOpensThePickedOne() throws Exception {
		Context app = AppHost.app();
		// The saved host is also added as a manual host, and a second manual host points at a
		// closed port. Only the first answers, so the picker holds that host plus the fixed
		// manual-host row, which gives the count of two.
		SyncSettings.saveHost(app, host);
		SyncSettings.addManualHost(app, host);
		SyncSettings.addManualHost(app, new HostInfo("127.0.0.1", Integer.toString(closedPort())));

		TaskBrowserActivity tasks = openTasks();
		ListView rows = hostPicker();
		assertEquals(tasks.getString(R.string.pick_library), shadowOf(shown()).getTitle().toString());
		assertEquals(2, rows.getCount());
		// A host row reads "hostname - username".
		assertEquals(host.getHostname() + " - " + host.getUserName(), rows.getItemAtPosition(0).toString());
		assertEquals(tasks.getString(R.string.manual_host), rows.getItemAtPosition(1).toString());

		rows.performItemClick(null, 0, 0);
		AppHost.pump();
		TextView header = tasks.findViewById(R.id.task_header);
		// Picking the host puts its description in the header and leaves the need_task_title
		// dialog showing.
		assertEquals(host.describeAsString(), header.getText().toString());
		assertTrue(showsTitle(R.string.need_task_title));
	}

	@Test
	public void noHostsDialogRescansUntilAHostAnswers() throws Exception {
		SyncSettings.saveHost(AppHost.app(), host);
		// Stopping the stub before the scan leaves nothing to answer it. The 75-second wait gives
		// the scan time to end with no host found.
		stub.stop();
		openTasks();
		AppHost.waitFor("no hosts dialog", 75000, () -> showsTitle(R.string.no_hosts_found_title));
		AlertDialog noHosts = (AlertDialog) shown();

		// The saved host's program starts again; keep looking scans again and finds it.
		stub = new SyncHostStub(share, host.getPort(), "Password");
		stub.start();
		// The positive button starts a new scan. The progress dialog shows again before the picker
		// lists the restarted host alongside the manual-host row.
		noHosts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertTrue(shown() instanceof ProgressDialog);
		ListView rows = hostPicker();
		assertEquals(2, rows.getCount());
		assertEquals(host.getHostname() + " - " + host.getUserName(), rows.getItemAtPosition(0).toString());
	}
}
