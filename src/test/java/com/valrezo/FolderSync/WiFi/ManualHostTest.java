/*
 * Tests adding a host by address and port through the manual-host dialog, reached from the task
 * list's host picker, against a SyncHostStub on a free port. A valid entry is checked against the
 * stub, stored in the manual host list and opened. Malformed input and an address with nothing
 * listening each produce their own dialog. The neutral button of each returns to the entry dialog
 * without storing anything. A separate test calls HostInfo.validate directly on hand-built host
 * strings to pin down the accepted version range.
 */
package com.valrezo.FolderSync.WiFi;

import static com.valrezo.FolderSync.WiFi.FindHostsTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrezo.SyncFolders.R;
import com.valrezo.hoststub.SyncHostStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 4: a host is added by its IP address and port in dialog 10, validated and kept. */
@RunWith(RobolectricTestRunner.class)
public class ManualHostTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncHostStub stub;
	private HostInfo host;

	@Before
	public void setUp() throws Exception {
		stub = new SyncHostStub(tmp.newFolder("share"), 0, "Password");
		stub.start();
		host = new HostInfo(stub.getAnnouncement());
	}

	@After
	public void tearDown() {
		AppHost.uninstall();
		stub.stop();
	}

	/** The task list's host picker, last row: "manual host" opens dialog 10. */
	private TaskBrowserActivity openAddHostDialog() {
		SyncSettings.saveHost(AppHost.app(), host);
		TaskBrowserActivity tasks = openTasks();
		ListView rows = hostPicker();
		// The last row of the picker is the manual-host entry, whatever hosts the scan found.
		rows.performItemClick(null, rows.getCount() - 1, 0);
		AppHost.pump();
		assertTrue(showsTitle(R.string.manually_add_hosts_title));
		return tasks;
	}

	/** Types the address and port into dialog 10 and presses its OK button. */
	private static void enter(String ip, String port) {
		AlertDialog add = (AlertDialog) shown();
		((EditText) add.findViewById(R.id.ipAddressEdit)).setText(ip);
		((EditText) add.findViewById(R.id.portNumberEdit)).setText(port);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
	}

	@Test
	public void hostEnteredByAddressIsValidatedKeptAndOpened() {
		TaskBrowserActivity tasks = openAddHostDialog();
		// The address is loopback with the stub's real port, so validation reaches the stub.
		enter("127.0.0.1", Integer.toString(stub.getPort()));

		TextView header = tasks.findViewById(R.id.task_header);
		AppHost.waitFor("host's tasks", 20000, () -> host.describeAsString().equals(header.getText().toString()));
		List<HostInfo> manual = SyncSettings.getManualHostList(tasks);
		// Exactly one manual host is kept. It equals the host built from the stub's announcement
		// and carries the same port.
		assertEquals(1, manual.size());
		assertEquals(host, manual.get(0));
		assertEquals(stub.getPort(), manual.get(0).getPort());
	}

	@Test
	public void badAddressOrPortShowsDialog11AndAnUnreachableHostDialog15() throws Exception {
		openAddHostDialog();
		// Each pair fails a different check: only three octets, an octet of 256, an empty octet, a
		// name instead of numbers, ports 1023 and 65536, and an empty port.
		String[][] bad = { { "127.0.0", "2000" }, { "127.0.0.256", "2000" }, { "127.0..1", "2000" },
				{ "localhost", "2000" }, { "127.0.0.1", "1023" }, { "127.0.0.1", "65536" }, { "127.0.0.1", "" } };
		for (String[] input : bad) {
			enter(input[0], input[1]);
			assertTrue(input[0] + ":" + input[1], showsTitle(R.string.invalid_host_title));
			((AlertDialog) shown()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			AppHost.pump();
			assertTrue(showsTitle(R.string.manually_add_hosts_title));
		}

		// A well-formed entry whose port has nothing listening fails validation with
		// cannot_validate_host, and nothing is stored.
		enter("127.0.0.1", Integer.toString(closedPort()));
		AppHost.waitFor("cannot validate host", 20000, () -> showsTitle(R.string.cannot_validate_host_title));
		assertTrue(SyncSettings.getManualHostList(AppHost.app()).isEmpty());
		((AlertDialog) shown()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.pump();
		assertTrue(showsTitle(R.string.manually_add_hosts_title));
	}

	/** The version rule hosts are validated by: no newer than this client (1.1.0), no older than 1.0.1. */
	@Test
	public void hostVersionMustLieBetweenTheOldestSupportedAndThisClient() throws Exception {
		Context app = AppHost.app();
		// Each host string is colon-separated with the version first. These two lie at the two
		// ends of the accepted range, and validate must not throw for either.
		new HostInfo("CheetahSync4Mac 1.0.1:h:u:127.0.0.1:2000:x").validate(app);
		new HostInfo("CheetahSync4PC 1.1.0:h:u:127.0.0.1:2000:x").validate(app);
		// Each rejected version is paired with the mLocation the exception must carry. 1.1.1 is
		// newer than 1.1.0 and expects 47, while 1.0.0 and the two-part 1.0 expect 48. All three
		// carry mClass 9.
		String[][] rejected = { { "CheetahSync4PC 1.1.1", "47" }, { "CheetahSync4Mac 1.0.0", "48" }, { "CheetahSync4PC 1.0", "48" } };
		for (String[] version : rejected) {
			try {
				new HostInfo(version[0] + ":h:u:127.0.0.1:2000:x").validate(app);
				fail(version[0]);
			} catch (CustomException e) {
				assertEquals(version[0], Integer.parseInt(version[1]), e.mLocation);
				assertEquals(9, e.mClass);
			}
		}
	}
}
