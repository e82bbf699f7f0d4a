/*
 * Drives the sync status screen through SyncRig: each test gets a fresh rig in setUp, adds tasks,
 * opens status from the dashboard and taps its controls, and tearDown closes the rig. The cases
 * are the expandable progress tree with one task switched off, a screen recreated during host
 * lookup or password entry, Sync tapped twice, and Stop during a large download. Results are read
 * from the list labels, the disk trees, the toast count and the stored sync status.
 */
package com.valrezo.FolderSync.WiFi;

import static com.valrezo.FolderSync.WiFi.SyncRig.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.valrezo.SyncFolders.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the sync status screen starts and stops syncs, shows their progress and turns tasks off. */
@RunWith(RobolectricTestRunner.class)
public class SyncStatusTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncRig rig;

	@Before
	public void setUp() throws Exception {
		rig = new SyncRig(tmp);
	}

	@After
	public void tearDown() {
		rig.close();
	}

	@Test
	public void syncShowsItsProgressTreeAndSkipsATaskTurnedOff() throws Exception {
		write(rig.localDir, "a.txt", "alpha");
		write(rig.localDir, "sub/b.txt", "beta");
		write(rig.hostDir, "h.txt", "host only");
		rig.task("Up", SyncDirection.AndroidToHost);
		rig.task("Off", SyncDirection.HostToAndroid);
		rig.openStatus();
		String host = rig.host.describeAsString();
		// Before anything is expanded the list shows row 0 for the host, then one row per task in
		// the order the tasks were saved.
		assertEquals(Arrays.asList(host, "Up", "Off"), rig.labels());

		// Row 2 is "Off"; its toggle is saved asynchronously, so the test polls the second stored
		// task (index 1) before syncing, or the sync could still run it.
		rig.row(2).findViewById(R.id.sync_enabled).performClick();
		AppHost.waitFor("the task to be saved off", 5000, () -> !FolderPairDatabase
				.loadFolderPairs(AppHost.app(), host).get(1).isEnabled());
		rig.sync();

		// The host gains the phone's tree while h.txt never reaches the phone, which shows the
		// download task was skipped.
		assertEquals(Arrays.asList("a.txt", "h.txt", "sub/", "sub/b.txt"), tree(rig.hostDir));
		assertEquals(Arrays.asList("a.txt", "sub/", "sub/b.txt"), tree(rig.localDir));
		String root = rig.localDir.getAbsolutePath();
		rig.tapRow(1); // the task opens to its folders
		assertEquals(Arrays.asList(host, "Up", root, root + "/sub", "Off"), rig.labels());
		// Tapping row 1 expanded "Up"; tapping row 2 (the root folder) adds a.txt at row 3 and
		// pushes the sub folder from row 3 to row 4, which is tapped next.
		rig.tapRow(2); // and the folders to their files
		rig.tapRow(4);
		assertEquals(Arrays.asList(host, "Up", root, "a.txt", root + "/sub", "b.txt", "Off"), rig.labels());
		// Rows 0 to 5 (the host through b.txt) must all read 100 after a finished sync; row 6,
		// "Off", is left out.
		for (int i = 0; i <= 5; i++) {
			assertEquals(rig.labels().get(i), 100, ((ProgressBar) rig.row(i).findViewById(R.id.sync_progress)).getProgress());
		}
		rig.tapRow(0); // the host closes to its own row
		assertEquals(Arrays.asList(host), rig.labels());
		// After the tap on row 0 only the host row is shown; with nothing left to copy, this sync
		// must still fill that row.
		rig.sync(); // nothing left to move: the host row still fills
		assertEquals(100, ((ProgressBar) rig.row(0).findViewById(R.id.sync_progress)).getProgress());
	}

	/** Opens sync status from the dashboard without waiting for its hosts. */
	private ActivityController<SyncStatusActivity> open() {
		rig.task("Up", SyncDirection.AndroidToHost);
		rig.launcher = AppHost.launch();
		rig.launcher.get().findViewById(R.id.home_btn_music).performClick();
		AppHost.pump();
		return AppHost.next(rig.launcher.get(), SyncStatusActivity.class);
	}

	private void assertHostListed() {
		AppHost.waitFor("the host's tasks", 20000, () -> rig.list().getCount() > 0);
		assertEquals(Arrays.asList(rig.host.describeAsString(), "Up"), rig.labels());
	}

	@Test
	public void screenTurnedWhileHostsAreSoughtStillListsThem() {
		// recreate stands for a configuration change before the hosts arrive; the new controller
		// goes into rig.status so rig.screen, rig.list and close act on the recreated activity.
		rig.status = open().recreate();
		assertHostListed();
	}

	@Test
	public void passwordTypedAfterTheScreenTurnsUnlocksTheHost() {
		// A stored wrong password makes the host refuse, so the change-password dialog appears;
		// its positive button leads to the password entry, which must still work after the
		// recreate below.
		SyncSettings.setPassword(rig.host, "wrong", AppHost.app());
		ActivityController<SyncStatusActivity> status = open();
		AppHost.waitFor("invalid password dialog", 20000, () -> FindHostsTest.showsTitle(R.string.change_password));
		((AlertDialog) FindHostsTest.shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		rig.status = status.recreate();
		AppHost.pump();
		AlertDialog enter = (AlertDialog) FindHostsTest.shown();
		((EditText) enter.findViewById(R.id.password_edit)).setText("secret");
		enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertHostListed();
	}

	@Test
	public void syncTappedTwiceRunsOnce() throws Exception {
		rig.task("Down", SyncDirection.HostToAndroid);
		rig.openStatus();
		// The count is taken before both taps; exactly one more toast after the sync means the
		// second tap did not start another sync.
		int toasts = ShadowToast.shownToastCount();
		rig.screen().findViewById(R.id.start_sync_image).performClick(); // and again before the sync got going
		rig.sync();
		AppHost.pump();
		assertEquals(toasts + 1, ShadowToast.shownToastCount()); // one "sync finished"
	}

	@Test
	public void stopCancelsARunningSync() throws Exception {
		// The file is sized with setLength, so the test writes no data, yet the download lasts
		// long enough to be stopped midway.
		try (RandomAccessFile big = new RandomAccessFile(new File(rig.hostDir, "big.bin"), "rw")) {
			big.setLength(1L << 30);
		}
		rig.task("Down", SyncDirection.HostToAndroid);
		rig.openStatus();
		// The download's partial file; a nonzero length shows the transfer has begun.
		File partial = new File(rig.localDir, "big.bin.cheetah");
		View stop = rig.screen().findViewById(R.id.stop_sync);

		rig.tapSync();
		// Both conditions are needed: bytes arriving and the stop bar visible, so the stop tap
		// reaches a running transfer.
		AppHost.waitFor("the download to run", 30000, () -> partial.length() > 0 && stop.getVisibility() == View.VISIBLE);
		rig.screen().findViewById(R.id.stop_sync_button).performClick();
		rig.awaitEnd();

		// A stopped download leaves no finished big.bin and a partial file shorter than the whole.
		assertFalse(new File(rig.localDir, "big.bin").exists());
		assertTrue(partial.length() < 1L << 30);

		String canceled = rig.screen().getString(R.string.syncCanceled);
		assertTrue(SyncSettings.getSyncStatus(AppHost.app()), SyncSettings.getSyncStatus(AppHost.app()).startsWith(canceled));
		assertEquals(View.GONE, stop.getVisibility());
	}
}
