/*
 * Drives a preference screen for creating or editing one folder-sync task. setup() looks for a
 * Launcher host, then either loads the task from an intent or restores saved state, builds the
 * preference tree and adjusts the collision options. Edits to the keyed "create*" preferences
 * reach onSharedPreferenceChanged, which may uncheck deletes and show a dialog through
 * handleDialogId; that listener is registered in reshowDialog and removed in dismissDialog. The
 * folder pickers start browse screens with request codes 1 and 2, and handleFolderResult writes
 * the chosen path back. Save returns a new FolderPair with RESULT_OK through
 * prefHost.handleResult; cancel returns RESULT_CANCELED.
 */
package com.valrezo.FolderSync.WiFi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valrezo.FolderSync.Launcher;
import com.valrezo.FolderSync.NavigationBarHelper;
import com.valrezo.FolderSync.ui.PreferenceHost;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;
import com.valrezo.tools.StringUtils;

/**
 * Holds no preference values itself: every option is read and written through SyncSettings or the
 * preference manager, while this class keeps only mode, index and host details.
 */
public class TaskPreferences extends NavigationBarHelper implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * True when the EDIT_TASK extra or saved value is non-zero. It chooses the header, whether
	 * name, folder and direction rows are shown, and which start path the folder browsers get.
	 */
	private boolean editMode = false;
	/**
	 * Used only in edit mode: it is read from TASK_INDEX (default 0) and returned with the saved
	 * task.
	 */
	private int taskIndex = 0;

	/**
	 * Set from the intent or the saved bundle. addPreferences calls isMac() on it, so it must be
	 * set before buildPreferences runs.
	 */
	private HostInfo hostInfo = null;

	private PreferenceHost prefHost = null;

	/**
	 * Stays null when the host activity is not a Launcher or cannot be fetched; the browse methods
	 * then fall back to startActivityForResult.
	 */
	private Launcher launcher = null;

	private View view = null;
	/**
	 * When set, loadTask reads the task extras from it instead of the host activity's intent.
	 */
	Intent intent = null;

	public TaskPreferences(PreferenceHost prefHost)
	{
		this.prefHost = prefHost;
	}

	public TaskPreferences(PreferenceHost prefHost, Intent intent)
	{
		this.prefHost = prefHost;
		this.intent = intent;
	}

	/**
	 * Order matters: state must be known before buildPreferences, and updateCollisionOptions runs
	 * last because it finds the preferences by key and casts them without a null check.
	 */
	public void setup(Bundle savedInstanceState)
	{
		try
		{
			Activity a = prefHost.getActivity();
			if (a instanceof Launcher)
			{
				launcher = (Launcher)a;
			}
		}
		catch(Exception ex) {}

		// On recreation the saved bundle is used and loadTask is skipped, so the task is not
		// copied from the intent a second time.
		if (savedInstanceState != null)
		{
			restoreInstanceState(savedInstanceState);
		}
		else
		{
			loadTask();
		}

		buildPreferences();

		updateCollisionOptions(prefHost.getContext());
	}

	/**
	 * The layout is inflated without a parent. The returned view then gets the navigation buttons
	 * and the save and cancel handlers.
	 */
	public View createView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.task_preferences, null);
		setupNavigationButtons(prefHost.getContext(), view);
		bindButtons();
		return view;
	}

	@Override
	public void saveState(Bundle outState)
	{
		super.saveState(outState);

		// editMode is stored as 1 or 0 under the same keys that restoreInstanceState reads back.
		outState.putInt("EDIT_TASK", editMode ? 1 : 0);
		outState.putInt("TASK_INDEX", taskIndex);
		outState.putParcelable("HostInfo", hostInfo);
	}

	@Override
	public void reshowDialog()
	{
		super.reshowDialog();
		// The change listener is live only while this screen's dialog is shown.
		prefHost.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void dismissDialog()
	{
		super.dismissDialog();
		prefHost.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Request codes 1 and 2 match those sent by browseHostFolder and browseLocalFolder. A canceled
	 * result or missing data leaves the stored path unchanged.
	 */
	public void handleFolderResult(int requestCode, int resultCode, Intent data)
	{
		Context context = prefHost.getContext();

		if (requestCode == 1)
		{ // host folder
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				String hostPath = data.getStringExtra("SELECTED_FOLDER");
				SyncSettings.setCreateHostPath(context, hostPath);
			}
		}
		else if (requestCode == 2)
		{ // local folder
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				String localPath = data.getStringExtra("SELECTED_FOLDER");
				SyncSettings.setCreateLocalPath(context, localPath);
			}
		}
	}

	/**
	 * Handles three keys. Example: the user checks createSyncDeletes while direction is TwoWay and
	 * isSyncDisabled is true, so the box is unchecked again and dialog 35 is shown. In other cases
	 * dialog 28, a delete warning, is shown if the stored setting is on. A null key throws on
	 * equals; the catch block logs it.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		Activity activity = prefHost.getActivity();
		try
		{
			if (key.equals("createLocalPath"))
			{
				updateCollisionOptions(activity);
			}
			else if (key.equals("createSyncDeletes"))
			{
				CheckBoxPreference checkPref = (CheckBoxPreference)prefHost.getPreferenceManager().findPreference("createSyncDeletes");
				if (checkPref.isChecked())
				{
					SyncDirection direction = SyncSettings.getCreateDirection(activity);
					if (SyncSettings.isSyncDisabled(activity) && direction.equals(SyncDirection.TwoWay))
					{
						checkPref.setChecked(false);
						handleDialogId(35);
					}
					else
					{
						if (SyncSettings.isCreateSyncDeletes(activity))
						{
							handleDialogId(28);
						}
					}
				}
			}
			else if (key.equals("createDirection"))
			{
				SyncDirection direction = SyncSettings.getCreateDirection(activity);
				// Switching to TwoWay while deletes are on and sync is disabled turns deletes off
				// again and explains why with dialog 36.
				if (SyncSettings.isCreateSyncDeletes(activity) && SyncSettings.isSyncDisabled(activity) && direction.equals(SyncDirection.TwoWay))
				{
					CheckBoxPreference checkPref = (CheckBoxPreference)prefHost.getPreferenceManager().findPreference("createSyncDeletes");
					checkPref.setChecked(false);
					handleDialogId(36);
				}
			}
		}
		catch(Exception ex)
		{
			Logger.logException(ex);
		}
	}

	/**
	 * Dialogs 35, 36 and 28 close on OK. If they are canceled, for example with back, they also
	 * report RESULT_CANCELED to the host. Dialog 34 has no cancel listener. Unknown ids show
	 * nothing, and the method returns true in every case, including after a logged exception.
	 */
	@Override
	public boolean handleDialogId(int id)
	{
		Activity activity = prefHost.getActivity();
		try
		{
			switch (id)
			{
				case 35:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.twsd_requires_premium_title));
					builder.setMessage(activity.getString(R.string.twsd_requires_premium_message));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Dismissing through dialogState keeps its record of the shown dialog
							// in step with the screen.
							dialogState.dismiss();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							dialogState.dismiss();
							prefHost.handleResult(Activity.RESULT_CANCELED, null);
						}
					});
					dialogState.showDialog(id, builder.create());
					break;
				}
				case 36:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.twsd_deletes_disabled_title));
					builder.setMessage(activity.getString(R.string.twsd_requires_premium_message));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialogState.dismiss();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							dialogState.dismiss();
							prefHost.handleResult(Activity.RESULT_CANCELED, null);
						}
					});
					dialogState.showDialog(id, builder.create());
					break;
				}
				case 28:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setIcon(R.drawable.alert_dialog_icon);
					builder.setTitle(activity.getString(R.string.delete_warning_title));
					builder.setMessage(activity.getString(R.string.delete_warning_message));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialogState.dismiss();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							dialogState.dismiss();
							prefHost.handleResult(Activity.RESULT_CANCELED, null);
						}
					});
					dialogState.showDialog(id, builder.create());
					break;
				}
				case 34:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setIcon(R.drawable.alert_dialog_icon);
					builder.setTitle(activity.getString(R.string.invalid_filter_title));
					builder.setMessage(activity.getString(R.string.invalid_filter_message));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialogState.dismiss();
						}
					});
					dialogState.showDialog(id, builder.create());
					break;
				}
			}
		}
		catch(Exception ex)
		{
			Logger.logException(ex);
		}
		return true;
	}

	/**
	 * With no valid local path, MD5 checking is forced on and locked, and only the host collision
	 * choices are offered. A stored Newer or Older policy is then replaced by direction:
	 * AndroidToHost becomes Android, while HostToAndroid and TwoWay become Host. With a valid
	 * path, the MD5 box is unlocked but keeps its checked state, and the full collision list
	 * returns.
	 */
	private void updateCollisionOptions(Context context)
	{
		if (!StringUtils.isValid(SyncSettings.getCreateLocalPath(context)))
		{
			CheckBoxPreference checkPref = (CheckBoxPreference)prefHost.getPreferenceManager().findPreference("createCheckMD5");
			checkPref.setChecked(true);
			checkPref.setEnabled(false);

			ListPreference listPref = (ListPreference)prefHost.getPreferenceManager().findPreference("createCollisions");
			listPref.setEntries(SyncSettings.hostCollisionLabels(context));
			listPref.setEntryValues(SyncSettings.hostCollisionNames);
			CollisionPolicy policy = SyncSettings.getCreateCollisionPolicy(context);
			// Any other stored policy, or any other direction value, leaves the list value as it
			// is.
			if (policy == CollisionPolicy.Newer || policy == CollisionPolicy.Older)
			{
				// replace a Newer/Older policy based on the sync direction
				SyncDirection direction = SyncSettings.getCreateDirection(context);
				if (direction == SyncDirection.AndroidToHost)
				{
					listPref.setValue(CollisionPolicy.Android.name());
				}
				else if (direction == SyncDirection.HostToAndroid)
				{
					listPref.setValue(CollisionPolicy.Host.name());
				}
				else if (direction == SyncDirection.TwoWay)
				{
					listPref.setValue(CollisionPolicy.Host.name());
				}
			}
		}
		else
		{
			CheckBoxPreference checkPref = (CheckBoxPreference)prefHost.getPreferenceManager().findPreference("createCheckMD5");
			checkPref.setEnabled(true);

			ListPreference listPref = (ListPreference)prefHost.getPreferenceManager().findPreference("createCollisions");
			listPref.setEntries(SyncSettings.collisionLabels(context));
			listPref.setEntryValues(SyncSettings.collisionNames);
		}
	}

	private void loadTask()
	{
		Context context = prefHost.getContext();
		Intent taskIntent = null;
		if (intent != null)
		{
			taskIntent = intent;
		}
		else
		{
			taskIntent = prefHost.getActivity().getIntent();
		}

		// A missing EDIT_TASK extra defaults to 0, which means a new task.
		editMode = taskIntent.getIntExtra("EDIT_TASK", 0) != 0;
		if (editMode)
		{
			// Editing copies the incoming FolderPair into the create settings, so the preferences
			// open showing that task's values.
			FolderPair task = taskIntent.getParcelableExtra("FOLDER_PAIR");
			SyncSettings.saveCreateTask(context, task);
			taskIndex = taskIntent.getIntExtra("TASK_INDEX", 0);
		}
		else
		{
			// new task
			SyncSettings.saveCreateDefaults(context);
		}

		// Without a HostInfo extra the field keeps whatever value it already had.
		if (taskIntent.hasExtra("HostInfo"))
			hostInfo = taskIntent.getParcelableExtra("HostInfo");
	}

	private void restoreInstanceState(Bundle savedInstanceState)
	{
		// Mirrors saveState: it uses the same three keys, and HostInfo is optional.
		super.restoreState(savedInstanceState);

		editMode = savedInstanceState.getInt("EDIT_TASK") != 0;

		taskIndex = savedInstanceState.getInt("TASK_INDEX");

		if (savedInstanceState.containsKey("HostInfo"))
			hostInfo = savedInstanceState.getParcelable("HostInfo");
	}

	/**
	 * Both buttons are looked up in the inflated view and skipped if the layout lacks them. Each
	 * is made visible and forwards its click to cancelTask or saveTask.
	 */
	private void bindButtons()
	{
		Button button= (Button)view.findViewById(R.id.cancel_new_task_button);
		if (button != null)
		{
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					cancelTask(v);
				}
			});
		}
		button = (Button)view.findViewById(R.id.save_new_task_button);
		if (button != null)
		{
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					saveTask(v);
				}
			});
		}
	}

	private void buildPreferences()
	{
		// create the root of the preferences hierarchy
		PreferenceScreen root = prefHost.getPreferenceManager().createPreferenceScreen(prefHost.getContext());
		prefHost.setPreferenceScreen(root);

		// add the preferences
		try
		{
			// An exception while adding rows is only logged, which can leave a partly built
			// screen.
			addPreferences(root);
		}
		catch(Exception ex) { Logger.logException(ex); }
	}

	private void addPreferences(PreferenceScreen root)
	{
		Context context = prefHost.getContext();

		PreferenceCategory prefCat = new PreferenceCategory(context);
		// Only the header text depends on the mode here; the edit-only rows follow below.
		if (editMode)
		{
			prefCat.setTitle(R.string.editTaskHeader);
		}
		else
		{
			prefCat.setTitle(R.string.createTaskHeader);
		}
		root.addPreference(prefCat);

		// New tasks get no name, folder or direction rows, only the option checkboxes, collision
		// list and filters.
		if (editMode)
		{
			// task name
			final EditTextPreference taskNamePref = new EditTextPreference(context);
			EditText editText = taskNamePref.getEditText();
			editText.setHint(R.string.task_name_title);
			taskNamePref.setKey("createTaskName");
			taskNamePref.setDialogTitle(R.string.task_name_dialog_title);
			taskNamePref.setTitle(R.string.task_name_title);
			taskNamePref.setSummary(R.string.task_name_summary);

			editText.addTextChangedListener(new TextWatcher()
			{
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				// OK is disabled while the name is empty. getDialog() returns null when the edit
				// dialog is not open, and then nothing is changed.
				public void afterTextChanged(Editable s)
				{
					// Enable\disable the OK button based on wether or not the
					// EditText
					// is empty.
					AlertDialog dialog = (AlertDialog)taskNamePref.getDialog();
					if (dialog != null)
					{
						String text = s.toString();
						if (text.equals(""))
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						else
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}

			});
			prefCat.addPreference(taskNamePref);

			// pick host folder
			PreferenceScreen hostFolderPreferenceScreen = prefHost.getPreferenceManager().createPreferenceScreen(context);
			hostFolderPreferenceScreen.setTitle(R.string.host_folder_title);
			hostFolderPreferenceScreen.setSummary(R.string.host_folder_summary);
			// Borrows the task-name preference's widget layout for the folder row.
			hostFolderPreferenceScreen.setWidgetLayoutResource(taskNamePref.getWidgetLayoutResource());
			hostFolderPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				// Returning true marks the click as handled, so the empty sub-screen is not
				// opened.
				public boolean onPreferenceClick(Preference preference)
				{
					browseHostFolder();
					return true;
				}
			});
			prefCat.addPreference(hostFolderPreferenceScreen);

			// pick local folder
			PreferenceScreen localFolderPreferenceScreen = prefHost.getPreferenceManager().createPreferenceScreen(context);
			localFolderPreferenceScreen.setTitle(R.string.local_folder_title);
			localFolderPreferenceScreen.setSummary(R.string.local_folder_summary);
			localFolderPreferenceScreen.setWidgetLayoutResource(taskNamePref.getWidgetLayoutResource());
			localFolderPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					browseLocalFolder();
					return true;
				}
			});
			prefCat.addPreference(localFolderPreferenceScreen);

			// direction
			final ListPreference listPref = new ListPreference(context);
			listPref.setEntries(SyncSettings.directionLabels(context));
			listPref.setEntryValues(SyncSettings.directionNames);
			listPref.setKey("createDirection");
			listPref.setDialogTitle(R.string.sync_direction_dialog_title);
			listPref.setTitle(R.string.sync_direction_title);
			listPref.setSummary(R.string.sync_direction_summary);
			prefCat.addPreference(listPref);

		}

		CheckBoxPreference checkPref = new CheckBoxPreference(context);
		checkPref.setKey("createSyncSubs");
		checkPref.setTitle(R.string.sync_subdirectories_title);
		checkPref.setSummary(R.string.sync_subdirectories_summary);
		prefCat.addPreference(checkPref);

		checkPref = new CheckBoxPreference(context);
		checkPref.setKey("createSyncDeletes");
		checkPref.setTitle(R.string.sync_deletes_title);
		checkPref.setSummary(R.string.sync_deletes_summary);
		prefCat.addPreference(checkPref);

		checkPref = new CheckBoxPreference(context);
		checkPref.setKey("createSyncEmpty");
		checkPref.setTitle(R.string.sync_empty_title);
		checkPref.setSummary(R.string.sync_empty_summary);
		prefCat.addPreference(checkPref);

		// skip illegal names, only offered for Mac hosts
		if (hostInfo.isMac())
		{
			checkPref = new CheckBoxPreference(context);
			checkPref.setKey("createSkipIllegal");
			checkPref.setTitle(R.string.skip_illegal_title);
			checkPref.setSummary(R.string.skip_illegal_summary);
			prefCat.addPreference(checkPref);
		}

		checkPref = new CheckBoxPreference(context);
		checkPref.setKey("createCheckMD5");
		checkPref.setTitle(R.string.check_md5_title);
		checkPref.setSummary(R.string.check_md5_summary);
		prefCat.addPreference(checkPref);

		checkPref = new CheckBoxPreference(context);
		checkPref.setKey("createConflicts");
		checkPref.setTitle(R.string.conflicts_title);
		checkPref.setSummary(R.string.conflicts_summary);
		prefCat.addPreference(checkPref);

		// collisions
		final ListPreference collisionPref = new ListPreference(context);
		collisionPref.setKey("createCollisions");
		collisionPref.setEntries(SyncSettings.collisionLabels(context));
		collisionPref.setEntryValues(SyncSettings.collisionNames);
		collisionPref.setDialogTitle(R.string.sync_collisions_dialog_title);
		collisionPref.setTitle(R.string.sync_collisions_title);
		collisionPref.setSummary(R.string.sync_collisions_summary);
		prefCat.addPreference(collisionPref);

		// wildcards
		FiltersDialog dialog = new FiltersDialog(context, null, this, true);
		dialog.setKey("createWildcards");
		dialog.setDialogTitle(R.string.wildcard_dialog_title);
		dialog.setTitle(R.string.wildcard_title);
		dialog.setSummary(R.string.wildcard_summary);
		prefCat.addPreference(dialog);

		// regular expressions
		dialog = new FiltersDialog(context, null, this, false);
		dialog.setKey("createRegexes");
		dialog.setDialogTitle(R.string.regex_dialog_title);
		dialog.setTitle(R.string.regex_title);
		dialog.setSummary(R.string.regex_summary);
		prefCat.addPreference(dialog);
	}

	private void browseHostFolder()
	{
		try
		{
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(prefHost.getContext(), HostFolderBrowseActivity.class));
			// New tasks start the host browser with an empty CURRENT_PATH; edit mode passes the
			// stored host path.
			if (editMode)
				intent.putExtra("CURRENT_PATH", SyncSettings.getCreateHostPath(prefHost.getContext()));
			else
				intent.putExtra("CURRENT_PATH", "");

			// The cast makes putExtra use its Parcelable overload for HostInfo.
			intent.putExtra("HostInfo", (Parcelable)hostInfo);

			if (launcher != null)
			{
				// Request code 1 must match the host-folder branch in handleFolderResult.
				launcher.showHostFolderBrowser(1, intent);
			}
			else
			{
				prefHost.getActivity().startActivityForResult(intent, 1);
			}
		}
		catch(Exception ex)
		{
			Logger.logException(ex);
		}
	}

	private void browseLocalFolder()
	{
		try
		{
			Context context = prefHost.getContext();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(context, LocalFolderBrowseActivity.class));
			if (editMode)
				intent.putExtra("CURRENT_PATH", SyncSettings.getCreateLocalPath(context));
			else
				intent.putExtra("CURRENT_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());

			if (launcher != null)
			{
				// Request code 2 must match the local-folder branch in handleFolderResult.
				launcher.showLocalFolderBrowser(2, intent);
			}
			else
			{
				prefHost.getActivity().startActivityForResult(intent, 2);
			}
		}
		catch(Exception ex)
		{
			Logger.logException(ex);
		}
	}

	private void cancelTask(View v)
	{
		// Returns no data, so the host receives only the canceled result.
		prefHost.handleResult(Activity.RESULT_CANCELED, null);
	}

	private void saveTask(View v)
	{
		Context context = prefHost.getContext();
		// The result is a new FolderPair built from the context, returned under the FOLDER_PAIR
		// key that loadTask reads.
		FolderPair task = new FolderPair(context);

		Intent results = new Intent();
		results.putExtra("FOLDER_PAIR", task);
		if (editMode)
			results.putExtra("TASK_INDEX", taskIndex);
		prefHost.handleResult(Activity.RESULT_OK, results);
	}
}
