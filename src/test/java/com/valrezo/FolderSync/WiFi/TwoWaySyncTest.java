/*
 * Runs two-way syncs through SyncRig and checks both folder trees on disk afterwards. Each test
 * writes files on the host and phone sides, saves one TwoWay task with create options, opens sync
 * status and syncs once or twice. The cases are the union of both trees followed by carried
 * deletions, a name that matches as a pattern, the collision and conflict settings, deletes and
 * empty folders off, and the free-space reserve. assertRefused is shared by the reserve test to
 * read the refusal dialog and confirm that nothing moved.
 */
package com.valrezo.FolderSync.WiFi;

import static com.valrezo.FolderSync.WiFi.SyncRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.valrezo.SyncFolders.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Job 14: a two-way sync, checked on both disks. */
@RunWith(RobolectricTestRunner.class)
public class TwoWaySyncTest {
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
	public void twoWayJoinsBothTreesThenCarriesDeletesAcross() throws Exception {
		write(rig.hostDir, "h.txt", "from host");
		write(rig.hostDir, "hsub/h2.txt", "host deep");
		write(rig.localDir, "l.txt", "from phone");
		write(rig.localDir, "lsub/l2.txt", "phone deep");
		write(rig.localDir, "lsub/in/l3.txt", "phone deeper");
		// The host copy is dated 60 minutes back, so the phone copy is newer; the older one
		// survives only on the host as "same (older).txt".
		age(write(rig.hostDir, "same.txt", "host copy"), -60);
		write(rig.localDir, "same.txt", "phone copy");
		// Deletes are on here so the second sync carries deletions across.
		rig.task("Both", SyncDirection.TwoWay, "createSyncDeletes", true);

		rig.openStatus();
		rig.sync();

		// Both sides end with the union of the trees; only the host keeps the older copy.
		assertEquals(Arrays.asList("h.txt", "hsub/", "hsub/h2.txt", "l.txt", "lsub/", "lsub/in/", "lsub/in/l3.txt", "lsub/l2.txt",
				"same (older).txt", "same.txt"),
				tree(rig.hostDir));
		assertEquals(Arrays.asList("h.txt", "hsub/", "hsub/h2.txt", "l.txt", "lsub/", "lsub/in/", "lsub/in/l3.txt", "lsub/l2.txt",
				"same.txt"), tree(rig.localDir));
		assertEquals("phone copy", read(rig.hostDir, "same.txt"));
		assertEquals("host copy", read(rig.hostDir, "same (older).txt"));
		assertEquals("host deep", read(rig.localDir, "hsub/h2.txt"));
		assertEquals("phone deep", read(rig.hostDir, "lsub/l2.txt"));

		// what is deleted on one side goes on the other side too
		new java.io.File(rig.localDir, "h.txt").delete();
		// Deletions are made on both sides before the second sync: h.txt from the phone, h2.txt
		// and the whole lsub tree from the host.
		new java.io.File(rig.hostDir, "hsub/h2.txt").delete();
		deleteTree(new java.io.File(rig.hostDir, "lsub"));
		rig.sync();

		// Each deletion reached the other side; hsub/ stays as an empty folder on both, since only
		// its file was deleted.
		assertEquals(Arrays.asList("hsub/", "l.txt", "same (older).txt", "same.txt"), tree(rig.hostDir));
		assertEquals(Arrays.asList("hsub/", "l.txt", "same.txt"), tree(rig.localDir));
	}

	@Test
	public void aNewFileIsNotTakenForASyncedOneWhoseNameItMatchesAsAPattern() throws Exception {
		write(rig.localDir, "axb.txt", "synced");
		rig.task("Both", SyncDirection.TwoWay, "createSyncDeletes", true);
		rig.openStatus();
		rig.sync();
		// "a_b.txt" matches "axb.txt" if '_' is read as a one-character wildcard; with deletes on,
		// the new file must be uploaded, not treated as a synced file that has gone missing from
		// the host.
		write(rig.localDir, "a_b.txt", "new on the phone");
		rig.sync();

		assertEquals(Arrays.asList("a_b.txt", "axb.txt"), tree(rig.hostDir));
		assertEquals(Arrays.asList("a_b.txt", "axb.txt"), tree(rig.localDir));
	}

	@Test
	public void collisionPolicyPicksTheSideToKeep() throws Exception {
		write(rig.hostDir, "a.txt", "host is longer");
		write(rig.localDir, "a.txt", "phone");
		write(rig.hostDir, "b.txt", "host");
		write(rig.localDir, "b.txt", "phone is longer");
		// With the "Larger" collision setting each name keeps its larger version: the host's a.txt
		// and the phone's b.txt. Conflicts off means no extra copies are kept.
		rig.task("Larger", SyncDirection.TwoWay, "createCollisions", "Larger", "createConflicts", false);

		rig.openStatus();
		rig.sync();

		assertEquals("host is longer", read(rig.localDir, "a.txt"));
		assertEquals("phone is longer", read(rig.hostDir, "b.txt"));
		assertEquals(Arrays.asList("a.txt", "b.txt"), tree(rig.hostDir));
		assertEquals(Arrays.asList("a.txt", "b.txt"), tree(rig.localDir));
	}

	@Test
	public void conflictCopiesGetUniqueNamesAndStayOnTheirSide() throws Exception {
		write(rig.hostDir, "a.txt", "host");
		write(rig.localDir, "a.txt", "phone");
		write(rig.localDir, "a (android).txt", "earlier copy");
		// With "Host" winning, the phone's a.txt is replaced and its old text is kept on the phone
		// as a conflict copy; "a (android).txt" already exists, so the copy gets the number 2.
		rig.task("Host wins", SyncDirection.TwoWay, "createCollisions", "Host");

		rig.openStatus();
		rig.sync();
		// The second sync checks that the conflict copies stay on the phone and are not uploaded.
		rig.sync();

		assertEquals(Arrays.asList("a (android 2).txt", "a (android).txt", "a.txt"), tree(rig.localDir));
		assertEquals("phone", read(rig.localDir, "a (android 2).txt"));
		assertEquals("host", read(rig.localDir, "a.txt"));
		assertEquals(Arrays.asList("a.txt"), tree(rig.hostDir));
	}

	@Test
	public void withDeletesAndEmptyFoldersOffLostFilesComeBackAndEmptyFoldersStay() throws Exception {
		write(rig.hostDir, "h.txt", "from host");
		write(rig.localDir, "lsub/l2.txt", "phone deep");
		new java.io.File(rig.hostDir, "hempty").mkdirs();
		new java.io.File(rig.localDir, "lempty").mkdirs();
		// Deletes are not turned on and createSyncEmpty is off, so the second sync restores the
		// deleted files and each empty folder stays on its own side.
		rig.task("Keep", SyncDirection.TwoWay, "createSyncEmpty", false);

		rig.openStatus();
		rig.sync();
		new java.io.File(rig.localDir, "h.txt").delete();
		deleteTree(new java.io.File(rig.hostDir, "lsub"));
		rig.sync();

		assertEquals(Arrays.asList("h.txt", "hempty/", "lsub/", "lsub/l2.txt"), tree(rig.hostDir));
		assertEquals(Arrays.asList("h.txt", "lempty/", "lsub/", "lsub/l2.txt"), tree(rig.localDir));
	}

	@Test
	public void freeSpaceReserveRefusesTransfersOnEitherSide() throws Exception {
		write(rig.hostDir, "h.txt", "from host");
		write(rig.localDir, "l.txt", "from phone");
		rig.task("Tight", SyncDirection.TwoWay);
		ShadowStatFs.registerStats(rig.localDir, 100, 100, 100); // 400 KB, under the 100 MB reserve
		rig.openStatus();

		rig.sync();
		assertRefused(R.string.insufficient_free_space_download);

		ShadowStatFs.registerStats(rig.localDir, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
		// Host free space in MB (bytes shifted right by 20); a reserve 1024 MB above it refuses
		// the upload, e.g. 50000 MB free gives a reserve of 51024.
		int hostFreeMb = (int) (rig.hostDir.getUsableSpace() >> 20);
		prefs().edit().putInt("reserveSpace", hostFreeMb + 1024).commit();
		rig.sync();
		assertRefused(R.string.insufficient_free_space_upload);

		// A 1 MB reserve lets both transfers through, so each side ends with both files.
		prefs().edit().putInt("reserveSpace", 1).commit();
		rig.sync();
		assertEquals(Arrays.asList("h.txt", "l.txt"), tree(rig.hostDir));
		assertEquals(Arrays.asList("h.txt", "l.txt"), tree(rig.localDir));
	}

	/**
	 * Reads the refusal dialog's message, dismisses it with the neutral button, and checks that
	 * each side still holds only its own file, so the refusal came before any copy.
	 */
	private void assertRefused(int message) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(rig.screen().getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(Arrays.asList("h.txt"), tree(rig.hostDir));
		assertEquals(Arrays.asList("l.txt"), tree(rig.localDir));
	}
}
