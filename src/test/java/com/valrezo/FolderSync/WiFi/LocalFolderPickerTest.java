/*
 * Tests LocalFolderBrowseActivity, reached either through the full new-task flow from the
 * dashboard or opened directly by open() with a CURRENT_PATH extra. Rows are read through the
 * adapter after idling the main looper, and dialogs are found through Robolectric's most recent
 * AlertDialog. The tests cover sort order, file clicks that only toast, moving into and up out of
 * folders, creating and cancelling a new folder, and the long-press menu. They also cover the
 * fallback to external storage for a missing start path, and the result handed back to the task
 * list, which then starts the host folder picker.
 */
package com.valrezo.FolderSync.WiFi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrezo.FolderSync.Launcher;
import com.valrezo.SyncFolders.R;
import com.valrezo.hoststub.SyncHostStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalFolderPickerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncHostStub stub;
	private ActivityController<Launcher> launcher;

	@After
	public void tearDown() {
		AppHost.uninstall();
		// Tests that open the picker directly never start a stub.
		if (stub != null)
			stub.stop();
	}

	private static AlertDialog latest() {
		// The shadow keeps the last AlertDialog created even after it closes. The tests compare it
		// by identity to tell whether a new dialog appeared.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The names the rows show, top to bottom. */
	private static List<String> rows(ListView lv) {
		// Runs 100 ms of pending main-looper work so the adapter reflects the latest listing
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.local_text)).getText().toString());
		return names;
	}

	/** From the dashboard: the task list, the stand-in host picked, its "no tasks" dialog's create. */
	public static TaskBrowserActivity openNewTaskDialog(Launcher launcher, SyncHostStub stub) throws Exception {
		SyncSettings.addManualHost(launcher, new HostInfo(HostConnector.readHostString(launcher,
				new HostInfo("127.0.0.1", String.valueOf(stub.getPort())))));
		launcher.findViewById(R.id.home_btn_task).performClick();
		TaskBrowserActivity tasks = AppHost.next(launcher, TaskBrowserActivity.class).get();
		String pickHost = launcher.getString(R.string.pick_library);
		AppHost.waitFor("host list", 20000, () -> latest() != null && pickHost.equals(shadowOf(latest()).getTitle()));
		// Item 0 is the host. The positive button of the dialog that follows leads to the new-task
		// dialog, which the caller reads through latest().
		shadowOf(latest()).clickOnItem(0);
		AppHost.pump();
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		return tasks;
	}

	private static String path(Activity picker) {
		return ((TextView) picker.findViewById(R.id.local_browse_path)).getText().toString();
	}

	@Test
	public void newTaskPicksAndroidFolder() throws Exception {
		// The entries mix upper and lower case on purpose, so the expected row order shows how
		// names are compared.
		File ext = Environment.getExternalStorageDirectory();
		new File(ext, "beta").mkdir();
		new File(ext, "Alpha").mkdir();
		new File(ext, "Alpha/inner.txt").createNewFile();
		new File(ext, "zeta.txt").createNewFile();
		new File(ext, "Gamma.txt").createNewFile();

		stub = new SyncHostStub(tmp.newFolder("share"), 0, "Password");
		stub.start();
		launcher = AppHost.launch();
		TaskBrowserActivity tasks = openNewTaskDialog(launcher.get(), stub);
		AlertDialog create = latest();
		((EditText) create.findViewById(R.id.taskname)).setText("Photos");
		((Spinner) create.findViewById(R.id.taskdirection)).setSelection(SyncDirection.AndroidToHost.ordinal());
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();

		// Pressing OK in the create dialog makes the task list start the local picker, which
		// AppHost.next fetches.
		LocalFolderBrowseActivity picker = AppHost.next(tasks, LocalFolderBrowseActivity.class).get();
		ListView lv = picker.getListView();
		assertEquals(ext.getAbsolutePath(), path(picker));
		assertEquals(Arrays.asList("Alpha", "beta", "Gamma.txt", "zeta.txt"), rows(lv));

		shadowOf(lv).performItemClick(2); // a file stays put
		assertEquals(picker.getString(R.string.selectFoldersNotFiles), ShadowToast.getTextOfLatestToast());
		shadowOf(lv).performItemClick(0);
		assertEquals(new File(ext, "Alpha").getAbsolutePath(), path(picker));
		assertEquals(Arrays.asList("inner.txt"), rows(lv));
		picker.findViewById(R.id.local_up).performClick();
		assertEquals(ext.getAbsolutePath(), path(picker));

		picker.findViewById(R.id.local_new_folder).performClick();
		AlertDialog newFolder = latest();
		((EditText) newFolder.findViewById(R.id.folder_edit)).setText("Music");
		newFolder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertTrue(new File(ext, "Music").isDirectory());
		// "Music" sorts after "beta" although 'M' comes before 'b' in character codes, so names
		// compare without regard to case. The folders still stay above the files.
		assertEquals(Arrays.asList("Alpha", "beta", "Music", "Gamma.txt", "zeta.txt"), rows(lv));

		// Child 1 is "beta". Its long-press menu is titled local_folder, and menu item 1 opens the
		// folder.
		lv.getChildAt(1).performLongClick(); // "beta": its menu opens it
		AppHost.pump();
		assertEquals(picker.getString(R.string.local_folder), shadowOf(latest()).getTitle());
		shadowOf(latest()).clickOnItem(1);
		AppHost.pump();
		File beta = new File(ext, "beta");
		assertEquals(beta.getAbsolutePath(), path(picker));

		picker.findViewById(R.id.local_select_folder).performClick();
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(beta.getAbsolutePath(), result.getStringExtra("SELECTED_FOLDER"));
		// the task list takes the folder and asks for the host folder next
		shadowOf(tasks).receiveResult(picker.getIntent(), Activity.RESULT_OK, result);
		// receiveResult delivers the picker's result to the task list. The list stores the path as
		// the local path for the new task and starts HostFolderBrowseActivity.
		assertEquals(beta.getAbsolutePath(), SyncSettings.getCreateLocalPath(tasks));
		assertEquals(HostFolderBrowseActivity.class.getName(),
				shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());
	}

	private static LocalFolderBrowseActivity open(String path) {
		// open installs the app on every call, so each test calls it only once.
		AppHost.install();
		Intent intent = new Intent(AppHost.app(), LocalFolderBrowseActivity.class).putExtra("CURRENT_PATH", path);
		LocalFolderBrowseActivity picker = AppHost.start(LocalFolderBrowseActivity.class, intent).get();
		AppHost.pump();
		return picker;
	}

	@Test
	public void contextMenuSelectsThePressedFolderAndFilesHaveNone() throws Exception {
		File dir = tmp.newFolder("docs");
		new File(dir, "b.txt").createNewFile();
		new File(dir, "a").mkdir();
		LocalFolderBrowseActivity picker = open(dir.getAbsolutePath());
		ListView lv = picker.getListView();
		assertEquals(Arrays.asList("a", "b.txt"), rows(lv));

		AlertDialog before = latest();
		// Row 1 is b.txt, a file. A long-press on it shows no dialog, so latest() is still the
		// same object as before.
		lv.getChildAt(1).performLongClick();
		AppHost.pump();
		assertSame(before, latest());

		lv.getChildAt(0).performLongClick();
		AppHost.pump();
		// Menu item 0 selects the pressed folder "a" and finishes the picker with that folder as
		// its result.
		shadowOf(latest()).clickOnItem(0);
		AppHost.pump();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(dir, "a").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("SELECTED_FOLDER"));
	}

	@Test
	public void missingFolderStartsAtStorageAndCancelMakesNoFolder() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		// "gone" is never created, so the picker falls back to external storage.
		LocalFolderBrowseActivity picker = open(new File(tmp.getRoot(), "gone").getAbsolutePath());
		assertEquals(ext.getAbsolutePath(), path(picker));

		picker.findViewById(R.id.local_new_folder).performClick();
		((EditText) latest().findViewById(R.id.folder_edit)).setText("Kept");
		// The negative button cancels the dialog: storage stays empty and the list shows no rows.
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.pump();
		assertEquals(0, ext.list().length);
		assertEquals(0, picker.getListView().getAdapter().getCount());
	}

	@Test
	public void upStopsAtTheRoot() {
		// "/" has no parent, so Up leaves the path unchanged.
		LocalFolderBrowseActivity picker = open("/");
		picker.findViewById(R.id.local_up).performClick();
		assertEquals("/", path(picker));
	}
}
