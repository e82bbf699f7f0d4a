/*
 * Robolectric tests that create a sync task the way a user does. The path runs from the dashboard
 * to a host's task list, then through the new-task dialog, the host and local folder pickers, and
 * the task settings screen. The tests then check the saved FolderPair in the database and the list
 * row. A SyncHostStub serves a temporary folder for each test. The static helpers open the task
 * list and pass between activities started for a result: they pause and stop the caller, then
 * start it, deliver the result and resume it, as Android does.
 */
package com.valrezo.FolderSync.WiFi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrezo.FolderSync.Launcher;
import com.valrezo.SyncFolders.R;
import com.valrezo.hoststub.SyncHostStub;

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

/** Job 7: a task is created from the task list through dialog 37, the two pickers and the task settings. */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncHostStub stub;
	private HostInfo host;

	@Before
	public void setUp() throws Exception {
		stub = new SyncHostStub(tmp.newFolder("share"), 0, "secret");
		stub.start();
		// The HostInfo for this stub; its describeAsString text is both the row to pick and the
		// key tasks are saved under.
		host = SyncRig.knownHost(stub, "secret");
	}

	@After
	public void tearDown() {
		AppHost.uninstall();
		// Stopped after uninstall in every test, because setUp always starts it.
		stub.stop();
	}

	/** Dashboard → Tasks → the stand-in host picked from dialog 21: the host's task list. */
	static ActivityController<TaskBrowserActivity> openTaskList(HostInfo host) {
		Launcher launcher = AppHost.launch().get();
		launcher.findViewById(R.id.home_btn_task).performClick();
		ActivityController<TaskBrowserActivity> list = AppHost.next(launcher, TaskBrowserActivity.class);
		// Each call takes one recorded start-for-result off the launcher's queue, until none is
		// left.
		while (shadowOf(launcher).getNextStartedActivityForResult() != null) {
			// only what the task list starts is looked at
		}
		// Pumps for up to 20 seconds until the host dialog shows more than one row, before the
		// search below starts.
		AppHost.waitFor("host picker", 20000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.getListView() != null && d.getListView().getCount() > 1;
		});
		ListView hosts = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int row = 0;
		// The search has no bound, so the host must appear among the rows.
		while (!host.describeAsString().equals(hosts.getAdapter().getItem(row).toString())) {
			row++;
		}
		// Calls the list's item listener with no view. The pump then runs whatever the click
		// posts.
		hosts.performItemClick(null, row, row);
		AppHost.pump();
		return list;
	}

	/** The task list is left for the activity it started for a result, as Android does. */
	static IntentForResult leave(ActivityController<? extends Activity> from, Class<?> to, int requestCode) {
		// Takes this activity's oldest recorded start-for-result and checks its target class and
		// request code. The tests use 0 for the host picker, 1 for the local picker and 2 for task
		// settings.
		IntentForResult started = shadowOf(from.get()).getNextStartedActivityForResult();
		assertNotNull("nothing started", started);
		assertEquals(to.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// The caller goes to the background here, before back hands the result in.
		from.pause().stop();
		return started;
	}

	/** The started activity has finished: its result returns to the one that started it. */
	static void back(ActivityController<? extends Activity> to, IntentForResult request, Activity finished) {
		// The finished activity must have called finish; its stored result code and data are then
		// delivered.
		assertTrue(finished.isFinishing());
		back(to, request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static void back(ActivityController<? extends Activity> to, IntentForResult request, int resultCode, Intent data) {
		// Follows Android's order of start, result, then resume, so onActivityResult runs before
		// onResume.
		to.start();
		shadowOf(to.get()).receiveResult(request.intent, resultCode, data);
		to.resume();
		// The pump lets any new start-for-result that the result triggers be recorded before the
		// next leave call.
		AppHost.pump();
	}

	@Test
	public void twoWayTaskIsCreatedThroughBothPickersAndShownInTheList() throws Exception {
		ActivityController<TaskBrowserActivity> list = openTaskList(host);
		TaskBrowserActivity tasks = list.get();
		tasks.findViewById(R.id.task_button).performClick();
		// The dialog gets the name Photos and direction position 2, which the saved task reports
		// as TwoWay.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.taskname)).setText("Photos");
		((Spinner) dialog.findViewById(R.id.taskdirection)).setSelection(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();

		// With TwoWay the host folder picker comes first, with request code 0.
		IntentForResult request = leave(list, HostFolderBrowseActivity.class, 0);
		ActivityController<HostFolderBrowseActivity> hostPicker = AppHost.next(tasks, HostFolderBrowseActivity.class);
		// Waits up to 10 seconds for the picker's path view to show the stub's root path.
		AppHost.waitFor("host folder", 10000, () -> stub.getRootPath().equals(
				((TextView) hostPicker.get().findViewById(R.id.host_browse_path)).getText().toString()));
		hostPicker.get().findViewById(R.id.host_select_folder).performClick();
		back(list, request, hostPicker.get());

		// The local picker (code 1) is confirmed where it opens; the saved local path is expected
		// to be the external storage root.
		request = leave(list, LocalFolderBrowseActivity.class, 1);
		ActivityController<LocalFolderBrowseActivity> localPicker = AppHost.next(tasks, LocalFolderBrowseActivity.class);
		localPicker.get().findViewById(R.id.local_select_folder).performClick();
		back(list, request, localPicker.get());

		request = leave(list, CreateTaskActivity.class, 2);
		ActivityController<CreateTaskActivity> settings = AppHost.next(tasks, CreateTaskActivity.class);
		// Turns MD5 on with the row-tapping helper from EditTaskTest.
		EditTaskTest.tap(settings.get(), "createCheckMD5");
		settings.get().findViewById(R.id.save_new_task_button).performClick();
		back(list, request, settings.get());

		// Subfolders was not touched, so it is compared with the app default rather than a fixed
		// value.
		assertEquals(tasks.getString(R.string.task_created), ShadowToast.getTextOfLatestToast());
		ArrayList<FolderPair> saved = FolderPairDatabase.loadFolderPairs(tasks, host.describeAsString());
		assertEquals(1, saved.size());
		assertEquals("Photos", saved.get(0).getTaskName());
		assertEquals(stub.getRootPath(), saved.get(0).getHostPath());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), saved.get(0).getLocalPath());
		assertEquals(SyncDirection.TwoWay, saved.get(0).getDirection());
		assertTrue(saved.get(0).isCheckMD5()); // MD5, ticked
		assertEquals(SyncSettings.isSyncSubs(tasks), saved.get(0).isSyncSubfolders()); // subfolders, the default
		ListView rows = tasks.getListView();
		assertEquals(1, rows.getAdapter().getCount());
		// Row 0 of the refreshed list shows the new task's name in its task_name view.
		TextView name = rows.getAdapter().getView(0, null, rows).findViewById(R.id.task_name);
		assertEquals("Photos", name.getText().toString());
	}

	@Test
	public void androidToHostPicksTheLocalFolderFirstAndCancelSavesNothing() {
		ActivityController<TaskBrowserActivity> list = openTaskList(host);
		TaskBrowserActivity tasks = list.get();
		tasks.findViewById(R.id.task_button).performClick();
		AppHost.pump();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The OK button starts disabled while the name is empty.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.taskname)).setText("Camera");
		((Spinner) dialog.findViewById(R.id.taskdirection)).setSelection(1);
		// Position 1 is Android-to-host, so the local picker (code 1) comes before the host picker
		// (code 0).
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();

		IntentForResult request = leave(list, LocalFolderBrowseActivity.class, 1);
		// Results are handed back directly with a SELECTED_FOLDER extra, without building the
		// picker activities.
		back(list, request, Activity.RESULT_OK, new Intent().putExtra("SELECTED_FOLDER", "/sdcard/DCIM"));
		request = leave(list, HostFolderBrowseActivity.class, 0);
		back(list, request, Activity.RESULT_OK, new Intent().putExtra("SELECTED_FOLDER", stub.getRootPath()));
		request = leave(list, CreateTaskActivity.class, 2);
		ActivityController<CreateTaskActivity> settings = AppHost.next(tasks, CreateTaskActivity.class);
		// Cancelling the settings screen is expected to save nothing: the toast reports cancelled,
		// the database has no pair and the list stays empty.
		settings.get().findViewById(R.id.cancel_new_task_button).performClick();
		back(list, request, settings.get());

		assertEquals(tasks.getString(R.string.task_canceled), ShadowToast.getTextOfLatestToast());
		assertTrue(FolderPairDatabase.loadFolderPairs(tasks, host.describeAsString()).isEmpty());
		assertEquals(0, tasks.getListView().getAdapter().getCount());
	}
}
