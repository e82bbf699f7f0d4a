/*
 * Robolectric tests that run a host-to-Android sync between the SyncRig's host and phone folders,
 * then compare the phone folder's tree and file contents. Each test writes files on both sides,
 * creates a task with the given options, opens the status screen and syncs. setUp builds a new rig
 * in a temporary folder and tearDown closes it.
 */
package com.valrezo.FolderSync.WiFi;

import static com.valrezo.FolderSync.WiFi.SyncRig.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: a sync from the host to Android, checked on the phone's disk. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSyncTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncRig rig;

	@Before
	public void setUp() throws Exception {
		// A fresh rig for each test keeps every test's host and phone folders apart.
		rig = new SyncRig(tmp);
	}

	@After
	public void tearDown() {
		rig.close();
	}

	@Test
	public void downloadMirrorsTheHostTreeOnAndroid() throws Exception {
		write(rig.hostDir, "a.txt", "alpha");
		write(rig.hostDir, "sub/b.txt", "beta");
		write(rig.hostDir, "sub/deep/c.txt", "gamma");
		write(rig.hostDir, "sub/host/e.txt", "named as the served folder");
		new java.io.File(rig.hostDir, "empty").mkdirs();
		// The phone's a.txt is made older than the host's. The sync is expected to keep its old
		// contents as a (older).txt beside the new a.txt.
		age(write(rig.localDir, "a.txt", "old alpha"), -60);
		write(rig.localDir, "old.txt", "stale");
		write(rig.localDir, "gone/x.txt", "stale");
		// Deletes are on, so old.txt and gone/ on the phone are expected to go because they are
		// not on the host.
		rig.task("Down", SyncDirection.HostToAndroid, "createSyncDeletes", true);

		rig.openStatus();
		rig.sync();

		// Folders end with a slash; empty/ shows that an empty host folder is copied too.
		assertEquals(Arrays.asList("a (older).txt", "a.txt", "empty/", "sub/", "sub/b.txt", "sub/deep/", "sub/deep/c.txt",
				"sub/host/", "sub/host/e.txt"), tree(rig.localDir));
		assertEquals("alpha", read(rig.localDir, "a.txt"));
		assertEquals("old alpha", read(rig.localDir, "a (older).txt"));
		assertEquals("gamma", read(rig.localDir, "sub/deep/c.txt"));
		// This download is expected to leave the host tree as it was.
		assertEquals(Arrays.asList("a.txt", "empty/", "sub/", "sub/b.txt", "sub/deep/", "sub/deep/c.txt", "sub/host/",
				"sub/host/e.txt"), tree(rig.hostDir));
	}

	@Test
	public void md5CheckComparesContentsNotTimes() throws Exception {
		java.io.File hostA = write(rig.hostDir, "a.txt", "aaaa");
		java.io.File phoneA = write(rig.localDir, "a.txt", "bbbb");
		// The two files have the same modification time but different contents, so only an MD5
		// comparison tells them apart, and the host copy is expected to win.
		phoneA.setLastModified(hostA.lastModified());
		write(rig.hostDir, "b.txt", "same");
		java.io.File phoneB = write(rig.localDir, "b.txt", "same");
		// b.txt has equal contents but an older phone time; its unchanged time at the end shows it
		// was not rewritten.
		age(phoneB, -60);
		long phoneBTime = phoneB.lastModified();
		// Collisions go to the host and conflict copies are off, so no extra copy of a.txt is
		// expected.
		rig.task("Hashed", SyncDirection.HostToAndroid, "createCheckMD5", true, "createCollisions", "Host",
				"createConflicts", false);

		rig.openStatus();
		rig.sync();

		assertEquals("aaaa", read(rig.localDir, "a.txt"));
		assertEquals(phoneBTime, phoneB.lastModified());
		assertEquals(Arrays.asList("a.txt", "b.txt"), tree(rig.localDir));
	}

	@Test
	public void md5CheckWithoutSubfoldersKeepsEqualFiles() throws Exception {
		write(rig.hostDir, "one.txt", "same");
		java.io.File phoneOne = write(rig.localDir, "one.txt", "same");
		age(phoneOne, -60);
		long phoneOneTime = phoneOne.lastModified();
		// With subfolders off and MD5 on, an equal file in the top folder is still expected to
		// keep its time.
		rig.task("Flat", SyncDirection.HostToAndroid, "createSyncSubs", false, "createCheckMD5", true,
				"createCollisions", "Host");

		rig.openStatus();
		rig.sync();

		assertEquals(phoneOneTime, phoneOne.lastModified());
		assertEquals(Arrays.asList("one.txt"), tree(rig.localDir));
	}
}
