/*
 * Robolectric tests for three library pieces: StringUtils.deleteFile, checked against the delete
 * statements recorded by the shadowed content resolver; CaseInsensitiveHashMap's folding of
 * differently cased keys; and BackgroundWorker's message thread. Each test builds its own fixtures
 * in the temporary folder or in memory. The worker test waits on a latch for the last message
 * before it checks order and errors, then stops the worker.
 */
package com.valrezo.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Message;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deleteFileRemovesAnEmptyFileOrFolderThroughTheMediaStoreButNotAFullFolder() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ShadowContentResolver media = shadowOf(c.getContentResolver());
		// The apostrophe in the name makes the expected where clause check that a single quote is
		// doubled.
		File file = tmp.newFile("it's empty.txt");
		File empty = tmp.newFolder("empty");
		File full = tmp.newFolder("full");
		File kept = new File(full, "kept.txt");
		assertTrue(kept.createNewFile());

		assertTrue(StringUtils.deleteFile(c, file));
		assertTrue(StringUtils.deleteFile(c, empty));
		assertFalse(file.exists() || empty.exists());
		// The first recorded delete belongs to the file, the first path deleted.
		assertEquals(MediaStore.Files.getContentUri("external"), media.getDeleteStatements().get(0).getUri());
		assertEquals("_data = '" + file.getAbsolutePath().replace("'", "''") + "'",
				media.getDeleteStatements().get(0).getWhere());
		// Recording the count shows that the refused delete of the full folder sends no further
		// MediaStore delete.
		int asked = media.getDeleteStatements().size();

		assertFalse(StringUtils.deleteFile(c, full));
		assertTrue(kept.exists());
		assertEquals(asked, media.getDeleteStatements().size());
	}

	@Test
	public void caseInsensitiveMapKeepsOneEntryForEveryCasingOfAPath() {
		CaseInsensitiveHashMap<String> cache = new CaseInsensitiveHashMap<String>();
		cache.put("/Music/Album", "old");
		// Same path in another casing, so this replaces "old" instead of adding a second entry.
		cache.put("/MUSIC/album", "new");
		assertEquals("new", cache.get("/Music/Album"));
		assertEquals("new", cache.remove("/music/ALBUM"));
		assertNull(cache.get("/Music/Album"));
		assertFalse(cache.containsKey("/MUSIC/album"));
	}

	@Test
	public void workerRunsMessagesInOrderOnItsThreadAndReportsFailures() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		final CountDownLatch last = new CountDownLatch(1);
		BackgroundWorker worker = new BackgroundWorker("media-worker", new MessageCallback() {
			public void onMessage(String s) {
			}

			public void onError(Throwable t) {
				errors.add(t);
			}
		}) {
			@Override
			public void processMessage(Message msg) {
				seen.add(Thread.currentThread().getName() + " " + msg.what + " " + msg.obj);
				// Message 2 fails, yet message 3 must still run afterwards and the failure must
				// reach onError exactly once.
				if (msg.what == 2)
					throw new IllegalStateException("bad file");
				if (msg.what == 3)
					last.countDown();
			}
		};
		worker.sendEmptyMessage(1);
		worker.sendEmptyMessage(2);
		worker.obtainMessage(3, "scan").sendToTarget();
		// Only message 3 counts down, and messages run in order, so by then all three are in seen.
		assertTrue(last.await(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("media-worker 1 null", "media-worker 2 null", "media-worker 3 scan"), seen);
		assertEquals(1, errors.size());
		assertEquals("bad file", errors.get(0).getMessage());

		// The thread is found by name before stopping, so the test can then wait on it and show
		// that it ended.
		Thread thread = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("media-worker"))
				thread = t;
		worker.stopWorker();
		thread.join(10000);
		assertFalse(thread.isAlive());
	}
}
