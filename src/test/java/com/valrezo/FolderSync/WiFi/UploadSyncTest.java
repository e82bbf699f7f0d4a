/*
 * Runs an Android-to-host sync through SyncRig with deletes on and checks the host's disk. The
 * first test mirrors a nested phone tree with an empty folder onto a host holding stale files and
 * an older a.txt. The second adds a wildcard and a regex filter and checks that matching names are
 * neither uploaded nor deleted.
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

/** Job 12: a sync from Android to the host, checked on the host's disk. */
@RunWith(RobolectricTestRunner.class)
public class UploadSyncTest {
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
	public void uploadMirrorsTheAndroidTreeOnTheHost() throws Exception {
		write(rig.localDir, "a.txt", "alpha");
		write(rig.localDir, "sub/b.txt", "beta");
		write(rig.localDir, "sub/deep/c.txt", "gamma");
		new java.io.File(rig.localDir, "empty").mkdirs();
		// The host's a.txt is dated 60 minutes back, so it is older than the phone's and is kept
		// as "a (older).txt" despite deletes being on.
		age(write(rig.hostDir, "a.txt", "old alpha"), -60);
		write(rig.hostDir, "old.txt", "stale");
		write(rig.hostDir, "gone/x.txt", "stale");
		rig.task("Up", SyncDirection.AndroidToHost, "createSyncDeletes", true);

		rig.openStatus();
		rig.sync();

		// Deletes removed old.txt and gone/, the empty folder was copied, and the phone's tree is
		// left unchanged.
		assertEquals(Arrays.asList("a (older).txt", "a.txt", "empty/", "sub/", "sub/b.txt", "sub/deep/", "sub/deep/c.txt"),
				tree(rig.hostDir));
		assertEquals("alpha", read(rig.hostDir, "a.txt"));
		assertEquals("old alpha", read(rig.hostDir, "a (older).txt"));
		assertEquals("gamma", read(rig.hostDir, "sub/deep/c.txt"));
		assertEquals(Arrays.asList("a.txt", "empty/", "sub/", "sub/b.txt", "sub/deep/", "sub/deep/c.txt"), tree(rig.localDir));
	}

	@Test
	public void filteredFilesAreNeitherUploadedNorDeleted() throws Exception {
		write(rig.localDir, "a.txt", "alpha");
		write(rig.localDir, "b.tmp", "scratch");
		write(rig.localDir, "secret.txt", "hush");
		write(rig.localDir, "cache.tmp/c.txt", "cached");
		write(rig.localDir, "sub/d.txt", "delta");
		write(rig.hostDir, "keep.tmp", "host scratch");
		write(rig.hostDir, "my secret.txt", "host hush");
		write(rig.hostDir, "stale.txt", "stale");
		write(rig.hostDir, "junk.tmp/j.txt", "host junk");
		rig.task("Filtered", SyncDirection.AndroidToHost, "createSyncDeletes", true,
				"createWildcards", "*.tmp\n", "createRegexes", ".*secret.*\n");

		rig.openStatus();
		rig.sync();

		// With the newline-ended filters "*.tmp" and ".*secret.*", the phone's b.tmp, secret.txt
		// and cache.tmp/ are not uploaded; the matching host files, junk.tmp/ included, survive
		// the deletes while stale.txt is removed.
		assertEquals(Arrays.asList("a.txt", "junk.tmp/", "junk.tmp/j.txt", "keep.tmp", "my secret.txt", "sub/", "sub/d.txt"),
				tree(rig.hostDir));
	}
}
