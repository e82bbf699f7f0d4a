/*
 * Robolectric tests that edit an existing task through the task list's quick-action popup and
 * CreateTaskActivity, then check the database and the editor when it is opened again. setUp stores
 * one HostToAndroid task with id 7 and one two-way file record for the host stub, so the tests can
 * see whether the id and the records survive an edit. The editor is entered and left with
 * CreateTaskTest's leave and back, so its result reaches the task list in Android's order.
 */
package com.valrezo.FolderSync.WiFi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrezo.SyncFolders.R;
import com.valrezo.hoststub.SyncHostStub;
import com.valrezo.tools.ui.QuickActionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 8: a task of the list is edited in CreateTaskActivity, every setting saved and shown again. */
@RunWith(RobolectricTestRunner.class)
public class EditTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncHostStub stub;
	private HostInfo host;
	/**
	 * The task stored in setUp, whose local path is a fresh temporary folder.
	 */
	private FolderPair pair;

	@Before
	public void setUp() throws Exception {
		stub = new SyncHostStub(tmp.newFolder("share"), 0, "secret");
		stub.start();
		host = SyncRig.knownHost(stub, "secret");
		Context app = AppHost.app();
		// Starts with an empty filter, and with deletes off, as the cancel test reads back.
		pair = new FolderPair(7, "Music", stub.getRootPath(), tmp.newFolder("music").getAbsolutePath(),
				SyncDirection.HostToAndroid, true, false, true, false, false, true, CollisionPolicy.Newer,
				new RegexFilenameFilter(new String[0], new String[0]), false);
		// Stores the list under the host's description, the same key loadFolderPairs reads.
		FolderPairDatabase.replaceFolderPairs(app, host.describeAsString(), new ArrayList<>(Arrays.asList(pair)));
		// One two-way record for a.mp3, used to tell whether an edit keeps or drops these records.
		FolderPairDatabase.saveTwoWayFile(app, pair, stub.getRootPath() + "/a.mp3", "a.mp3");
	}

	@After
	public void tearDown() {
		AppHost.uninstall();
		stub.stop();
	}

	/** Taps the task row, then "edit" in its quick-action popup: the editor of that task. */
	private static ActivityController<CreateTaskActivity> openEditor(ActivityController<TaskBrowserActivity> list,
			IntentForResult[] request) {
		ListView rows = list.get().getListView();
		// A tap on row 0 opens a popup whose first action is expected to be edit.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Robolectric keeps the latest popup window; its content holds the list of actions.
		ListView actions = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.items);
		assertEquals(list.get().getString(R.string.edit_task), ((QuickActionItem) actions.getAdapter().getItem(0)).getTitle());
		actions.performItemClick(null, 0, 0);
		// Edit starts the editor for a result with request code 3. The array carries that request
		// out, because the method returns the controller.
		request[0] = CreateTaskTest.leave(list, CreateTaskActivity.class, 3);
		return AppHost.next(list.get(), CreateTaskActivity.class);
	}

	/** Taps the settings row with the given key or title. */
	static void tap(PreferenceActivity screen, String keyOrTitle) {
		ListView rows = screen.getListView();
		ListAdapter adapter = rows.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference p = (Preference) adapter.getItem(i);
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				// Clicks with the adapter's id for that row; a missing key or title fails the
				// test.
				rows.performItemClick(null, i, adapter.getItemId(i));
				AppHost.pump();
				return;
			}
		}
		fail("no row " + keyOrTitle);
	}

	private static AlertDialog shown() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppHost.pump();
	}

	/** Types the filters into the rows of an open FiltersDialog, adding rows as needed. */
	private static void typeFilters(AlertDialog dialog, String... filters) {
		LinearLayout rows = dialog.findViewById(R.id.filter_list);
		for (int i = 0; i < filters.length; i++) {
			// Adds a row each time the dialog has fewer rows than filters. For example, two
			// filters and one starting row need one click.
			if (i >= rows.getChildCount()) {
				dialog.findViewById(R.id.new_filter_button).performClick();
			}
			((EditText) rows.getChildAt(i).findViewById(R.id.edit_filter)).setText(filters[i]);
		}
		// Confirms the dialog once every filter is typed.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static Intent folder(String path) {
		// Both folder pickers return the chosen path under SELECTED_FOLDER.
		return new Intent().putExtra("SELECTED_FOLDER", path);
	}

	@Test
	public void everySettingIsSavedToTheDatabaseAndShownAgain() throws Exception {
		ActivityController<TaskBrowserActivity> list = CreateTaskTest.openTaskList(host);
		IntentForResult[] edit = new IntentForResult[1];
		ActivityController<CreateTaskActivity> editor = openEditor(list, edit);
		CreateTaskActivity screen = editor.get();
		String newLocal = tmp.newFolder("tunes").getAbsolutePath();

		tap(screen, "createTaskName");
		EditText name = ((EditTextPreference) screen.findPreference("createTaskName")).getEditText();
		name.setText("");
		// An empty name is expected to disable OK.
		assertFalse(shown().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		name.setText("Tunes");
		press(shown(), DialogInterface.BUTTON_POSITIVE);
		tap(screen, screen.getString(R.string.host_folder_title));
		IntentForResult picker = CreateTaskTest.leave(editor, HostFolderBrowseActivity.class, 1);
		// The host picker opens at the task's current host path, passed as CURRENT_PATH. When
		// editing it uses request code 1, where creating a task used 0.
		assertEquals(stub.getRootPath(), picker.intent.getStringExtra("CURRENT_PATH"));
		CreateTaskTest.back(editor, picker, Activity.RESULT_OK, folder(stub.getRootPath() + "/tunes"));
		tap(screen, screen.getString(R.string.local_folder_title));
		picker = CreateTaskTest.leave(editor, LocalFolderBrowseActivity.class, 2);
		assertEquals(pair.getLocalPath(), picker.intent.getStringExtra("CURRENT_PATH"));
		CreateTaskTest.back(editor, picker, Activity.RESULT_OK, folder(newLocal));
		tap(screen, "createDirection");
		// Position 2 of the direction list is expected to be TwoWay.
		shown().getListView().performItemClick(null, 2, 0);
		AppHost.pump();
		tap(screen, "createSyncSubs");
		tap(screen, "createSyncDeletes");
		// Turning deletes on opens a warning, and confirming it keeps the tick.
		assertEquals(screen.getString(R.string.delete_warning_title), shadowOf(shown()).getTitle().toString());
		press(shown(), DialogInterface.BUTTON_POSITIVE);
		tap(screen, "createSyncEmpty");
		tap(screen, "createSkipIllegal");
		tap(screen, "createCheckMD5");
		tap(screen, "createConflicts");
		tap(screen, "createCollisions");
		// Position 4 of the collision list is expected to be Larger.
		shown().getListView().performItemClick(null, 4, 0);
		AppHost.pump();
		tap(screen, "createWildcards");
		// The assertion below reads these two back from describeDirRegexes, each followed by a
		// newline.
		typeFilters(shown(), "*.tmp", "cache*");
		tap(screen, "createRegexes");
		typeFilters(shown(), ".*\\.bak", "[bad");
		// [bad is not a valid regular expression, so an invalid-filter dialog is expected and only
		// .*\.bak ends up saved.
		assertEquals(screen.getString(R.string.invalid_filter_title), shadowOf(shown()).getTitle().toString());
		press(shown(), DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.save_new_task_button).performClick();
		// Saving finishes the editor, and its result goes back to the list, which toasts that the
		// task was edited.
		CreateTaskTest.back(list, edit[0], screen);

		assertEquals(list.get().getString(R.string.task_edited), ShadowToast.getTextOfLatestToast());
		ListView rows = list.get().getListView();
		assertEquals("Tunes", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.task_name)).getText().toString());
		ArrayList<FolderPair> saved = FolderPairDatabase.loadFolderPairs(screen, host.describeAsString());
		assertEquals(1, saved.size());
		FolderPair task = saved.get(0);
		// The id stays 7, so the edit replaces the task rather than adding a second one.
		assertEquals(7, task.getSyncId());
		assertEquals("Tunes", task.getTaskName());
		assertEquals(stub.getRootPath() + "/tunes", task.getHostPath());
		assertEquals(newLocal, task.getLocalPath());
		assertEquals(SyncDirection.TwoWay, task.getDirection());
		assertFalse(task.isSyncSubfolders()); // subfolders
		assertTrue(task.isSyncDeletes()); // deletes
		assertFalse(task.isSyncEmptyFolders()); // empty folders
		assertTrue(task.isSkipIllegalNames()); // skip illegal names
		assertTrue(task.isCheckMD5()); // MD5
		assertFalse(task.isKeepConflictCopies()); // conflict copies
		assertEquals(CollisionPolicy.Larger, task.getCollisionPolicy());
		assertEquals("*.tmp\ncache*\n", task.getFilter().describeDirRegexes());
		assertEquals(".*\\.bak\n", task.getFilter().describeFileRegexes());
		// After this edit the saved task is expected to be disabled and its two-way records gone.
		assertFalse(task.isEnabled());
		assertTrue(FolderPairDatabase.loadTwoWayFiles(screen, task).isEmpty());

		// Reopening reads the saved task back into the preferences; ticks follows the order of
		// keys.
		screen = openEditor(list, edit).get();
		assertEquals("Tunes", ((EditTextPreference) screen.findPreference("createTaskName")).getText());
		assertEquals("TwoWay", ((ListPreference) screen.findPreference("createDirection")).getValue());
		assertEquals("Larger", ((ListPreference) screen.findPreference("createCollisions")).getValue());
		boolean[] ticks = { false, true, false, true, true, false };
		String[] keys = { "createSyncSubs", "createSyncDeletes", "createSyncEmpty", "createSkipIllegal",
				"createCheckMD5", "createConflicts" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], ticks[i], ((CheckBoxPreference) screen.findPreference(keys[i])).isChecked());
		}
		// Opening the editor is also expected to put the folder paths and regexes into
		// SyncSettings' create values.
		assertEquals(stub.getRootPath() + "/tunes", SyncSettings.getCreateHostPath(screen));
		assertEquals(newLocal, SyncSettings.getCreateLocalPath(screen));
		assertEquals(".*\\.bak\n", SyncSettings.getCreateRegexes(screen));
		tap(screen, "createWildcards");
		LinearLayout filters = shown().findViewById(R.id.filter_list);
		// The wildcard dialog is rebuilt with one row per saved filter, with cache* in the second.
		assertEquals(2, filters.getChildCount());
		assertEquals("cache*", ((EditText) filters.getChildAt(1).findViewById(R.id.edit_filter)).getText().toString());
	}

	@Test
	public void cancellingTheDeletesWarningClosesTheEditorUnsaved() {
		ActivityController<TaskBrowserActivity> list = CreateTaskTest.openTaskList(host);
		IntentForResult[] edit = new IntentForResult[1];
		CreateTaskActivity screen = openEditor(list, edit).get();
		tap(screen, "createSyncDeletes");
		// Cancels the deletes warning instead of pressing a button. The editor is expected to
		// close with RESULT_CANCELED and leave deletes off.
		shown().cancel();
		AppHost.pump();
		CreateTaskTest.back(list, edit[0], screen);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(screen.getString(R.string.edit_canceled), ShadowToast.getTextOfLatestToast());
		assertFalse(FolderPairDatabase.loadFolderPairs(screen, host.describeAsString()).get(0).isSyncDeletes());
	}

	@Test
	public void renamingKeepsTheTwoWayRecords() {
		ActivityController<TaskBrowserActivity> list = CreateTaskTest.openTaskList(host);
		IntentForResult[] edit = new IntentForResult[1];
		CreateTaskActivity screen = openEditor(list, edit).get();
		tap(screen, "createTaskName");
		((EditTextPreference) screen.findPreference("createTaskName")).getEditText().setText("Songs");
		// Only the name changes in this edit.
		press(shown(), DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.save_new_task_button).performClick();
		CreateTaskTest.back(list, edit[0], screen);

		FolderPair task = FolderPairDatabase.loadFolderPairs(screen, host.describeAsString()).get(0);
		assertEquals("Songs", task.getTaskName());
		// A rename keeps the a.mp3 two-way record, unlike the full edit above.
		assertEquals(1, FolderPairDatabase.loadTwoWayFiles(screen, task).size());
	}

	@Test
	public void skipIllegalNamesIsNotOfferedForPcHosts() {
		// Swapping MAC_PREFIX for PC_PREFIX in the stub's announcement describes the same host as
		// a PC host.
		HostInfo pc = new HostInfo(stub.getAnnouncement().replace(HostInfo.MAC_PREFIX, HostInfo.PC_PREFIX));
		// The editor is started directly with EDIT_TASK, the pair and the host, without going
		// through the task list.
		Intent intent = new Intent(AppHost.app(), CreateTaskActivity.class).putExtra("EDIT_TASK", 1)
				.putExtra("FOLDER_PAIR", pair).putExtra("HostInfo", (Parcelable) pc);
		CreateTaskActivity screen = AppHost.start(CreateTaskActivity.class, intent).get();
		assertNotNull(screen.findPreference("createCheckMD5"));
		// For a PC host the editor keeps the MD5 row but leaves out the skip-illegal-names row.
		assertNull(screen.findPreference("createSkipIllegal"));
	}
}
