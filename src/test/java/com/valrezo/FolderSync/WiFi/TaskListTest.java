/*
 * Tests a host's task list without syncing: setUp starts a host on a temporary share, saves it and
 * seeds three tasks, Photos, Music and Docs in that order, the way task creation stores them. Each
 * test opens the list through the statically imported openHostTasks. One test reads a row's texts,
 * taps it for the quick-action popup and deletes through it; the other drags a row by its handle.
 * Results are checked both in the list and in FolderPairDatabase through storedNames.
 */
package com.valrezo.FolderSync.WiFi;

import static com.valrezo.FolderSync.WiFi.FindHostsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 6 (and job 23's QuickActionPopup): a host's task list, its quick-action menu, delete and reorder. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncHostStub stub;
	private HostInfo host;
	/**
	 * Grows with each seed call, and each call stores the whole list again, so the database order
	 * always matches this list.
	 */
	private final ArrayList<FolderPair> seeded = new ArrayList<FolderPair>();

	@Before
	public void setUp() throws Exception {
		stub = new SyncHostStub(tmp.newFolder("share"), 0, "Password");
		stub.start();
		host = new HostInfo(stub.getAnnouncement());
		Context app = AppHost.app();
		SyncSettings.saveHost(app, host);
		seed(app, "Photos", SyncDirection.HostToAndroid);
		seed(app, "Music", SyncDirection.AndroidToHost);
		seed(app, "Docs", SyncDirection.TwoWay);
	}

	@After
	public void tearDown() {
		// The app is uninstalled before the host stops.
		AppHost.uninstall();
		stub.stop();
	}

	/** Stores a task for the host as task creation does: create defaults, then a FolderPair from them. */
	private void seed(Context c, String name, SyncDirection direction) {
		// Each seed starts from the create defaults, then sets the name, a host folder under the
		// share root, an /sdcard folder and the direction, and builds the FolderPair from those
		// stored settings.
		SyncSettings.saveCreateDefaults(c);
		SyncSettings.setCreateTaskName(c, name);
		SyncSettings.setCreateHostPath(c, stub.getRootPath() + "/" + name);
		SyncSettings.setCreateLocalPath(c, "/sdcard/" + name);
		SyncSettings.setCreateDirection(c, direction);
		seeded.add(new FolderPair(c));
		// The full list is passed, not only the new task, so after the three calls all three are
		// stored under the host's description string.
		FolderPairDatabase.replaceFolderPairs(c, host.describeAsString(), seeded);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private ArrayList<String> storedNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (FolderPair pair : FolderPairDatabase.loadFolderPairs(AppHost.app(), host.describeAsString())) {
			names.add(pair.getTaskName());
		}
		return names;
	}

	@Test
	public void tappedTaskOffersEditAndDeleteAndDeleteRemovesIt() {
		// A two-way file record for "Music" lets the end of the test check that deleting the task
		// removes its records too.
		FolderPairDatabase.saveTwoWayFile(AppHost.app(), seeded.get(1), stub.getRootPath() + "/Music/a.mp3", "/sdcard/Music/a.mp3");
		TaskBrowserActivity tasks = openHostTasks();
		ListView list = tasks.getListView();
		assertEquals(3, list.getCount());
		// A null convertView makes the adapter build a fresh row, whose text fields are read
		// directly.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Music", text(row, R.id.task_name));
		assertEquals("Computer: " + stub.getRootPath() + "/Music", text(row, R.id.host_folder));
		assertEquals("Android: /sdcard/Music", text(row, R.id.local_folder));
		assertEquals("Direction: Android to computer", text(row, R.id.syncdirectiontext));

		// Tapping row 1 ("Music") shows the quick-action popup, found afterwards as the latest
		// popup window.
		list.performItemClick(list.getChildAt(1), 1, 1);
		PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView actions = popup.getContentView().findViewById(R.id.items);
		assertEquals(2, actions.getCount());
		assertEquals("Edit", text(actions.getAdapter().getView(0, null, actions), R.id.title));
		assertEquals("Delete", text(actions.getAdapter().getView(1, null, actions), R.id.title));

		// Position 1 is Delete; afterwards the popup is closed, a toast confirms, and Docs moves
		// up from position 2 to 1.
		actions.performItemClick(null, 1, 1);
		assertFalse(popup.isShowing());
		assertEquals(tasks.getString(R.string.task_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getCount());
		assertEquals("Docs", ((FolderPair) list.getItemAtPosition(1)).getTaskName());
		assertEquals(Arrays.asList("Photos", "Docs"), storedNames());
		assertTrue(FolderPairDatabase.loadTwoWayFiles(tasks, seeded.get(1)).isEmpty());
	}

	@Test
	public void draggingATaskByItsHandleReordersTheStoredTasks() {
		TaskBrowserActivity tasks = openHostTasks();
		ListView list = tasks.getListView();
		AppHost.pump();
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		// The touch x is half the icon's width so it lands on the drag handle; the drag starts 5
		// px into the first row and ends 5 px above the second row's bottom, moving Photos below
		// Music.
		float x = first.findViewById(R.id.icon).getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, first.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, second.getTop() + 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, second.getBottom() - 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, second.getBottom() - 5, 0));
		AppHost.pump();

		// The new order must reach both the stored tasks and the list adapter.
		assertEquals(Arrays.asList("Music", "Photos", "Docs"), storedNames());
		assertEquals("Photos", ((FolderPair) list.getItemAtPosition(1)).getTaskName());
	}
}
