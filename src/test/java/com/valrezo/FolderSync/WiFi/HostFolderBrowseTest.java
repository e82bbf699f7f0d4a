/*
 * Exercises HostFolderBrowseActivity against a SyncHostStub whose share holds two folders, one
 * nested folder and two files. Each test opens the picker directly with an intent carrying an
 * empty CURRENT_PATH and the host's HostInfo. It then polls until the path label shows the
 * expected folder and no dialog is up, and only then reads the rows through the adapter. The tests
 * cover listing order and navigation, creating a folder on the host and the result returned, the
 * password-rejection dialogs, and a host that stops answering mid-session.
 */
package com.valrezo.FolderSync.WiFi;

import static com.valrezo.FolderSync.WiFi.FindHostsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 9 (and issue 6): the host folder picker browses the stand-in host's folder and creates one there. */
@RunWith(RobolectricTestRunner.class)
public class HostFolderBrowseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SyncHostStub stub;
	private File share;
	private ActivityController<HostFolderBrowseActivity> controller;
	private HostFolderBrowseActivity picker;

	@Before
	public void setUp() throws Exception {
		share = tmp.newFolder("share");
		// The expected order A_dir, b_dir, c.jpg, z.txt puts the folders before the files.
		// A_dir/inner gives one level to descend into.
		new File(share, "b_dir").mkdir();
		new File(share, "A_dir/inner").mkdirs();
		new File(share, "z.txt").createNewFile();
		new File(share, "c.jpg").createNewFile();
		stub = new SyncHostStub(share, 0, "Password");
		stub.start();
	}

	@After
	public void tearDown() {
		AppHost.uninstall();
		stub.stop();
	}

	/**
	 * Starts the picker as the task list does when a task is created: at "", for the host. The
	 * intent reaches the activity as Android delivers it.
	 */
	private void openPicker() {
		// passwordDialogsLeftWithBackAskAgainNextTime opens the picker three times in one test, so
		// the app is installed only on the first call.
		if (AppHost.service == null) {
			AppHost.install();
		}
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(AppHost.app(), HostFolderBrowseActivity.class));
		intent.putExtra("CURRENT_PATH", "");
		// The cast selects the Parcelable overload of putExtra, so HostInfo travels parcelled in
		// the intent.
		intent.putExtra("HostInfo", (Parcelable) new HostInfo(stub.getAnnouncement()));
		controller = AppHost.start(HostFolderBrowseActivity.class, intent);
		picker = controller.get();
	}

	private String path() {
		return ((TextView) picker.findViewById(R.id.host_browse_path)).getText().toString();
	}

	private void waitForListing(String path) {
		// Listing is asynchronous. Waiting until the label equals path and no dialog is showing
		// ensures that rows read afterwards belong to that folder.
		AppHost.waitFor("listing of " + path, 20000, () -> path.equals(path()) && shown() == null);
	}

	private List<String> names() {
		ListView list = picker.getListView();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row from the adapter instead of reading laid-out children, so every
			// entry is read even if the list has not been laid out.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.host_text)).getText().toString());
		}
		return names;
	}

	@Test
	public void listsFoldersThenFilesOpensAFolderAndGoesUp() {
		openPicker();
		String root = stub.getRootPath();
		waitForListing(root);
		assertEquals(Arrays.asList("A_dir", "b_dir", "c.jpg", "z.txt"), names());

		ListView list = picker.getListView();
		// Position 3 is z.txt, a file, so the click only shows a toast. Position 0 is A_dir, which
		// opens.
		list.performItemClick(null, 3, 3);
		assertEquals(picker.getString(R.string.selectFoldersNotFiles), ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		waitForListing(root + "/A_dir");
		assertEquals(Arrays.asList("inner"), names());

		picker.findViewById(R.id.host_up).performClick();
		waitForListing(root);
		// Going up returns to the root, which has its four entries.
		assertEquals(4, picker.getListView().getCount());
	}

	@Test
	public void newFolderIsCreatedOnTheHostAndSelectReturnsThePath() {
		openPicker();
		String root = stub.getRootPath();
		waitForListing(root);

		picker.findViewById(R.id.host_new_folder).performClick();
		AlertDialog dialog = (AlertDialog) shown();
		((EditText) dialog.findViewById(R.id.folder_edit)).setText("New");
		// OK makes the host create "New" in the share. The test then checks the folder directly on
		// disk, not only in the list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("new folder listed", 20000, () -> names().contains("New"));
		assertTrue(new File(share, "New").isDirectory());

		picker.findViewById(R.id.host_select_folder).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Select returns the folder currently shown. That is still the root, because "New" was
		// created but never entered.
		assertEquals(root, shadowOf(picker).getResultIntent().getStringExtra("SELECTED_FOLDER"));
	}

	/** The host now wants a password other than the one the app has stored. */
	private void hostPasswordBecomes(String password) throws Exception {
		stub.stop();
		// Restarting on port 0 gives a new port. openPicker builds its HostInfo from the new
		// stub's announcement, so the picker reaches the new instance.
		stub = new SyncHostStub(share, 0, password);
		stub.start();
	}

	private void openPickerOnPasswordRejected() {
		openPicker();
		AppHost.waitFor("invalid password dialog", 20000, () -> showsTitle(R.string.change_password));
	}

	private static AlertDialog editPassword() {
		((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.pump();
		assertTrue(showsTitle(R.string.enter_password));
		return (AlertDialog) shown();
	}

	@Test
	public void rejectedPasswordIsAskedForAndTheFolderThenListed() throws Exception {
		hostPasswordBecomes("secret");
		openPickerOnPasswordRejected();
		AlertDialog enter = editPassword();
		((EditText) enter.findViewById(R.id.password_edit)).setText("secret");
		// OK retries with the typed password. Once it is accepted, the root lists its four
		// entries.
		enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForListing(stub.getRootPath());
		assertEquals(4, picker.getListView().getCount());
	}

	/** Leaving dialog 7 or 9 with Back closes the picker; the next rejection asks again. */
	@Test
	public void passwordDialogsLeftWithBackAskAgainNextTime() throws Exception {
		hostPasswordBecomes("secret");
		openPickerOnPasswordRejected();
		shown().onBackPressed();
		AppHost.pump();
		assertTrue(picker.isFinishing());
		// The controller destroys the finished picker so that the next openPicker starts a new
		// activity.
		controller.pause().stop().destroy();
		openPickerOnPasswordRejected();
		editPassword().onBackPressed();
		AppHost.pump();
		assertTrue(picker.isFinishing());
		controller.pause().stop().destroy();
		// The third opening still reaches change_password, so leaving either dialog with Back
		// stored nothing that stops the next prompt.
		openPickerOnPasswordRejected();
	}

	@Test
	public void hostThatStopsAnsweringShowsAnErrorInsteadOfTheListing() {
		openPicker();
		waitForListing(stub.getRootPath());
		stub.stop();
		// Opening A_dir needs a new listing from the stopped host, so the test waits up to 30
		// seconds for the sync_error dialog.
		picker.getListView().performItemClick(null, 0, 0);
		AppHost.waitFor("error dialog", 30000, () -> showsTitle(R.string.sync_error));
	}
}
