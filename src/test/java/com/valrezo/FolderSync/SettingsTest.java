/*
 * Robolectric tests that drive the app's settings screen the way a user does. Each test launches
 * the dashboard through AppHost, taps the settings button, taps preference rows, answers the
 * dialogs they open, and then checks the values SyncSettings reads back. The package-visible
 * static helpers openSettings, tapRow, latest and pick call AppHost.pump after each click, so
 * dialogs and started intents settle before the next assertion. tearDown runs after every test and
 * stops the host stub only when a test has created one.
 */
package com.valrezo.FolderSync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.valrezo.FolderSync.WiFi.AppHost;
import com.valrezo.FolderSync.WiFi.CollisionPolicy;
import com.valrezo.FolderSync.WiFi.HostInfo;
import com.valrezo.FolderSync.WiFi.LocalFolderPickerTest;
import com.valrezo.FolderSync.WiFi.SyncDirection;
import com.valrezo.FolderSync.WiFi.SyncSettings;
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Stays null except in defaultDirectionIsPreselectedForANewTask, the only test that creates a
	 * host stub, so tearDown checks it before stopping.
	 */
	private SyncHostStub stub;
	/**
	 * Set by the private openSettings and kept so a test can go back to the dashboard after using
	 * settings.
	 */
	private ActivityController<Launcher> launcher;

	@After
	public void tearDown() {
		// Closes the dashboard and service that launch set up and clears the shared database
		// instance, so the next test starts from fresh state.
		AppHost.uninstall();
		if (stub != null)
			stub.stop();
	}

	/** Opens settings from the dashboard. */
	static ActivityController<AppSettingsActivity> openSettings(Launcher launcher) {
		// The click only records the started intent. AppHost.next checks that the intent names
		// AppSettingsActivity, builds that activity from it, and fails if it does not match.
		launcher.findViewById(R.id.home_btn_settings).performClick();
		return AppHost.next(launcher, AppSettingsActivity.class);
	}

	/** Taps the row whose preference has the given key or title, as the user does. */
	static void tapRow(AppSettingsActivity settings, String keyOrTitle) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference row = (Preference) adapter.getItem(i);
			// A row matches by key or by its displayed title; the sleep policy row is found by
			// title. The first matching position wins.
			if (keyOrTitle.equals(row.getKey()) || keyOrTitle.equals(String.valueOf(row.getTitle()))) {
				// Clicking through the ListView shadow reaches the preference's own click
				// handling, as a real tap would. The pump then lets any dialog or started intent
				// settle.
				shadowOf(list).performItemClick(i);
				AppHost.pump();
				return;
			}
		}
		// Reached only when no adapter row had that key or title, which fails the test with the
		// text it looked for.
		throw new AssertionError("no row " + keyOrTitle);
	}

	static AlertDialog latest() {
		// Robolectric records the most recently created AlertDialog, whether or not it is showing.
		// The tests compare its identity to tell whether a new dialog appeared.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the row and picks an entry of the list it opens. */
	static void pick(AppSettingsActivity settings, String key, int index) {
		tapRow(settings, key);
		// The index is the position in the list the row opened; for example, 1 on beaggressive
		// selects its second entry.
		shadowOf(latest()).clickOnItem(index);
		AppHost.pump();
	}

	/** Starts the app and opens settings from the dashboard. */
	private ActivityController<AppSettingsActivity> openSettings() {
		launcher = AppHost.launch();
		// The controller is stored in the launcher field so a test can return to the dashboard
		// afterwards.
		return openSettings(launcher.get());
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppHost.pump();
	}

	@Test
	public void sleepPolicyRowOpensTheSystemWifiSettings() {
		AppSettingsActivity settings = openSettings().get();
		// The sleep policy row is looked up by its title string. The test expects it to start the
		// system WiFi settings intent rather than open a dialog.
		tapRow(settings, settings.getString(R.string.sleep_policy_dialog_title));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void aggressivenessSetsTheRetryCount() {
		AppSettingsActivity settings = openSettings().get();
		// Entry 1 gives 50 retries and entry 0 gives 4, so picking both checks that the setting
		// changes back as well as forward.
		pick(settings, "beaggressive", 1);
		assertEquals(50, SyncSettings.getRetryCount(settings));
		pick(settings, "beaggressive", 0);
		assertEquals(4, SyncSettings.getRetryCount(settings));
	}

	@Test
	public void untickingNotificationsWarnsUntilTheWarningIsClosed() {
		ActivityController<AppSettingsActivity> screen = openSettings();
		AppSettingsActivity settings = screen.get();
		tapRow(settings, "notificationsonoff");
		// One tap turns notifications off, and the warning is expected to show at once with its
		// own title.
		assertFalse(SyncSettings.isNotificationsEnabled(settings));
		assertTrue(latest().isShowing());
		assertEquals(settings.getString(R.string.warning_notifications_disabled_title), shadowOf(latest()).getTitle());

		screen.pause(); // leaving the screen puts the warning away, coming back shows it again
		assertFalse(latest().isShowing());
		screen.resume();
		AlertDialog warning = latest();
		assertTrue(warning.isShowing());
		// The neutral button closes the warning for good: after another pause and resume, no new
		// dialog is made and the old one stays hidden.
		press(warning, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(warning.isShowing());
		screen.pause().resume();
		assertSame(warning, latest());
		assertFalse(warning.isShowing());

		tapRow(settings, "notificationsonoff"); // ticking it again warns of nothing
		assertTrue(SyncSettings.isNotificationsEnabled(settings));
		// assertSame shows that turning notifications back on created no new dialog.
		assertSame(warning, latest());
	}

	@Test
	public void reserveSpaceTakesDigitsOnlyAndKeepsItOnBlank() {
		AppSettingsActivity settings = openSettings().get();
		tapRow(settings, "reserveSpace");
		EditText field = ((EditTextPreference) settings.findPreference("reserveSpace")).getEditText();
		// Cleared first so the typed keys make up the whole value.
		field.setText("");
		// Sends the keycodes for 2, A and 5 as down/up pairs; the field is expected to drop the
		// letter and hold 25.
		for (int key : new int[] { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_5 }) {
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals("25", field.getText().toString());
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(25, SyncSettings.getReserveSpace(settings));

		tapRow(settings, "reserveSpace");
		field.setText("");
		// Confirming an empty field is expected to leave the stored value at 25 instead of
		// clearing it.
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(25, SyncSettings.getReserveSpace(settings));
	}

	@Test
	public void defaultTaskOptionsSeedANewTask() {
		AppSettingsActivity settings = openSettings().get();
		// Each checkbox is tapped once, flipping its starting value. The assertions below expect
		// subfolders, empty folders and conflicts off and MD5 on.
		for (String key : new String[] { "syncSubs", "syncEmpty", "checkMD5", "conflicts" })
			tapRow(settings, key);
		// Entry 4 of the collision list is expected to be CollisionPolicy.Larger.
		pick(settings, "collisions", 4);

		// The isCreate getters are read only after saveCreateDefaults, which is expected to carry
		// the defaults just set into them.
		SyncSettings.saveCreateDefaults(settings);
		assertFalse(SyncSettings.isCreateSyncSubs(settings));
		assertFalse(SyncSettings.isCreateSyncEmpty(settings));
		assertTrue(SyncSettings.isCreateCheckMD5(settings));
		assertFalse(SyncSettings.isCreateConflicts(settings));
		assertEquals(CollisionPolicy.Larger, SyncSettings.getCreateCollisionPolicy(settings));
	}

	@Test
	public void defaultDirectionIsPreselectedForANewTask() throws Exception {
		// A running host is needed here because the new-task dialog is opened for a host; this one
		// serves a temporary share folder.
		stub = new SyncHostStub(tmp.newFolder("share"), 0, "Password");
		stub.start();
		// The enum ordinal is used as the list position, so the direction list follows
		// SyncDirection's order.
		pick(openSettings().get(), "direction", SyncDirection.TwoWay.ordinal());
		// Back on the dashboard kept in launcher, the helper from LocalFolderPickerTest opens the
		// new-task dialog for this stub.
		LocalFolderPickerTest.openNewTaskDialog(launcher.get(), stub);
		Spinner direction = latest().findViewById(R.id.taskdirection);
		// The spinner is expected to preselect the position that was picked in settings.
		assertEquals(SyncDirection.TwoWay.ordinal(), direction.getSelectedItemPosition());
	}

	@Test
	public void removeManualHostsRemovesOnlyTheTickedOnes() {
		// Three manual hosts are added in the order office, lab, home, and the removal dialog
		// positions below follow that order.
		HostInfo office = new HostInfo("CheetahSync4PC 1.0.1:office:ann:127.0.0.1:40001:x");
		HostInfo lab = new HostInfo("CheetahSync4PC 1.0.1:lab:bob:127.0.0.1:40002:x");
		SyncSettings.addManualHost(AppHost.app(), office);
		SyncSettings.addManualHost(AppHost.app(), lab);
		HostInfo home = new HostInfo("CheetahSync4PC 1.0.1:home:cy:127.0.0.1:40003:x");
		SyncSettings.addManualHost(AppHost.app(), home);
		AppSettingsActivity settings = openSettings().get();

		tapRow(settings, "removeHostKey");
		shadowOf(latest()).clickOnItem(2); // ticked, then cancelled: kept
		// The negative button discards the tick on index 2, so home is kept.
		press(latest(), DialogInterface.BUTTON_NEGATIVE);
		tapRow(settings, "removeHostKey");
		AlertDialog dialog = latest();
		assertEquals(settings.getString(R.string.manual_libraries), shadowOf(dialog).getTitle());
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(1);
		shadowOf(dialog).clickOnItem(1); // ticked and unticked again: kept
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Only office, ticked at index 0 and confirmed, is removed; lab and home remain in their
		// original order.
		assertEquals(Arrays.asList(lab, home), SyncSettings.getManualHostList(settings));
	}
}
