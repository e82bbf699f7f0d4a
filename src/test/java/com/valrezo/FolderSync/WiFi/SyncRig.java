package com.valrezo.FolderSync.WiFi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.valrezo.FolderSync.Launcher;
import com.valrezo.SyncFolders.R;
import com.valrezo.hoststub.SyncHostStub;

import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * For the sync tests: the stand-in host serving one folder on loopback, known to the app as a
 * manual host with its password stored; one local folder with free space on its volume; tasks
 * saved as the task list saves them; the sync status screen opened from the dashboard.
 */
public class SyncRig {
	public final File hostDir;
	public final File localDir;
	public final SyncHostStub stub;
	public final HostInfo host;
	public ActivityController<Launcher> launcher;
	public ActivityController<SyncStatusActivity> status;
	private final ArrayList<FolderPair> tasks = new ArrayList<FolderPair>();
	private int toasts;

	public SyncRig(TemporaryFolder tmp) throws IOException {
		hostDir = tmp.newFolder("host");
		localDir = tmp.newFolder("phone");
		// The password given here must match the one knownHost stores, or the host refuses the
		// app.
		stub = new SyncHostStub(hostDir, 0, "secret");
		stub.start();
		host = knownHost(stub, "secret");
		// Gives the local folder's volume a million free blocks, so the free-space reserve never
		// refuses a transfer unless a test lowers it. At the 4 KB block size in TwoWaySyncTest,
		// that is about 4 GB.
		ShadowStatFs.registerStats(localDir, 1000000, 1000000, 1000000);
	}

	/** Makes the started stand-in host known to the app: a manual host with its password stored. */
	public static HostInfo knownHost(SyncHostStub stub, String password) {
		Context ctx = AppHost.app();
		HostInfo host = new HostInfo(stub.getAnnouncement());
		SyncSettings.addManualHost(ctx, host);
		SyncSettings.setPassword(host, password, ctx);
		return host;
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
	}

	/**
	 * Saves a task as the task list does with what the create screen stored; options are the
	 * create screen's settings as key, value pairs (e.g. "createSyncDeletes", true).
	 */
	public FolderPair task(String name, SyncDirection direction, Object... options) {
		Context ctx = AppHost.app();
		// Defaults first, then the named settings over them, so no setting of an earlier task
		// carries into this one.
		SyncSettings.saveCreateDefaults(ctx);
		SyncSettings.setCreateTaskName(ctx, name);
		SyncSettings.setCreateHostPath(ctx, stub.getRootPath());
		SyncSettings.setCreateLocalPath(ctx, localDir.getAbsolutePath());
		SyncSettings.setCreateDirection(ctx, direction);
		SharedPreferences.Editor e = prefs().edit();
		// Options come in key, value pairs. An odd count throws at options[i + 1], and a value
		// that is neither Boolean nor String fails the cast.
		for (int i = 0; i < options.length; i += 2) {
			if (options[i + 1] instanceof Boolean) {
				e.putBoolean((String) options[i], (Boolean) options[i + 1]);
			} else {
				e.putString((String) options[i], (String) options[i + 1]);
			}
		}
		e.commit();
		// FolderPair reads the create settings from prefs, so the commit above must come first.
		FolderPair pair = new FolderPair(ctx);
		tasks.add(pair);
		SyncSettings.saveHost(ctx, host);
		// Stores every task this rig has made, in order, since each call replaces the host's whole
		// list.
		FolderPairDatabase.replaceFolderPairs(ctx, host.describeAsString(), tasks);
		return pair;
	}

	/**
	 * Starts the app and opens sync status from the dashboard's sync button (its own screen, or the
	 * dashboard's right pane on a large screen); waits for the tasks.
	 */
	public Activity openStatus() {
		launcher = AppHost.launch();
		launcher.get().findViewById(R.id.home_btn_music).performClick();
		AppHost.pump();
		// A right pane means a large screen showing status inside the dashboard. Then status stays
		// null and screen() returns the launcher.
		if (launcher.get().findViewById(R.id.rightpane) == null) {
			status = AppHost.next(launcher.get(), SyncStatusActivity.class);
		}
		AppHost.waitFor("the host's tasks", 20000, () -> list().getCount() > 0);
		return screen();
	}

	/** The activity that shows sync status. */
	public Activity screen() {
		return status != null ? status.get() : launcher.get();
	}

	public ListView list() {
		return (ListView) screen().findViewById(android.R.id.list);
	}

	/** The row the list shows at the given position, laid out as on screen. */
	public View row(int position) {
		ListView list = list();
		// Measured and laid out at a fixed 480 x 4000 so the list creates its row views. Without a
		// layout, getChildAt returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Child views are indexed from the first visible row, not from the adapter's start.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	public void tapRow(int position) {
		list().performItemClick(row(position), position, position);
		AppHost.pump();
	}

	/** The labels of the rows the list shows. */
	public ArrayList<String> labels() {
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			labels.add(((SyncStatusItem) list().getItemAtPosition(i)).getLabel());
		}
		return labels;
	}

	/** Taps Sync and waits for the sync to end. */
	public void sync() {
		tapSync();
		awaitEnd();
	}

	public void tapSync() {
		// The count before the tap, so awaitEnd waits for a toast from this sync only.
		toasts = ShadowToast.shownToastCount();
		screen().findViewById(R.id.start_sync_image).performClick();
		AppHost.pump();
	}

	/** Waits for the sync's end (its toast) and for the app to release it. */
	public void awaitEnd() {
		// Waits for the lock to be released as well, so that a following tapSync starts a new sync
		// while no lock is held.
		AppHost.waitFor("the sync to end", 60000, () -> ShadowToast.shownToastCount() > toasts && !syncHeld());
		String done = AppHost.app().getString(R.string.syncfinished);
		// Any other last toast, such as an error, fails the test here.
		if (!done.equals(ShadowToast.getTextOfLatestToast())) {
			throw new AssertionError("last toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** True while the service or a host's session still holds its one-sync-at-a-time lock. */
	public static boolean syncHeld() {
		return held(WiFiService.class) || held(SyncController.class);
	}

	/** True while the class's one-sync-at-a-time lock is held. */
	private static boolean held(Class<?> type) {
		try {
			// Reads a private static field by name. If the field is renamed, made non-static, or
			// not a ReentrantLock, every wait for a sync's end fails.
			Field f = type.getDeclaredField("syncLock");
			f.setAccessible(true);
			return ((ReentrantLock) f.get(null)).isLocked();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public void close() {
		// status is null on a large screen, where the launcher shows sync status.
		if (status != null) {
			status.pause().stop().destroy();
		}
		if (launcher != null) {
			launcher.pause().stop().destroy();
		}
		stub.stop();
		AppHost.uninstall();
	}

	// ---- files on either side ----

	public static File write(File dir, String relative, String text) throws IOException {
		File f = new File(dir, relative);
		// The parent is never null here: the file lies under dir.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File dir, String relative) throws IOException {
		return new String(Files.readAllBytes(new File(dir, relative).toPath()), StandardCharsets.UTF_8);
	}

	/** Sets a file's time the given number of minutes from now. */
	public static void age(File f, int minutes) {
		// Negative minutes date the file back; -60 makes it an hour old. The 60000L keeps the
		// product in long.
		f.setLastModified(System.currentTimeMillis() + minutes * 60000L);
	}

	public static void deleteTree(File f) {
		// listFiles is null for a plain file. Children go first, so each folder is empty when it
		// is deleted.
		File[] in = f.listFiles();
		if (in != null) {
			for (File c : in) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/** The relative paths of every file and folder under dir, sorted; folders end in '/'. */
	public static ArrayList<String> tree(File dir) throws IOException {
		ArrayList<String> names = new ArrayList<String>();
		try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
			// Sorted, dir itself comes first and skip(1) drops it. For example: a.txt, sub/,
			// sub/b.txt.
			all.sorted().skip(1).forEach(p -> names.add(dir.toPath().relativize(p) + (Files.isDirectory(p) ? "/" : "")));
		}
		return names;
	}
}
