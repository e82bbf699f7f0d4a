/*
 * Builds and runs the app-wide settings screen for any PreferenceHost, so the same logic serves
 * both an activity host and a fragment host. initPreferences must run first: it copies the system
 * Wi-Fi sleep policy into a shadow preference, builds a fresh preference screen in code and
 * restores the inherited state. The host then calls reshowDialog on resume, which registers this
 * object as the shared-preference listener, and dismissDialog on pause, which unregisters it.
 * While registered, onSharedPreferenceChanged writes the sleep policy back to the system,
 * reschedules syncs, enables or disables the daily-time item and warns when notifications are
 * switched off.
 */
package com.valrezo.FolderSync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;

import com.valrezo.FolderSync.WiFi.SyncScheduler;
import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.FolderSync.ui.PreferenceHost;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Features;
import com.valrezo.tools.Logger;

/**
 * From NavigationBarHelper it gets setupNavigationButtons, dialogState and the save, restore,
 * reshow and dismiss hooks that it overrides.
 */
public class AppSettingsBase extends NavigationBarHelper implements OnSharedPreferenceChangeListener
{
	/**
	 * The activity or fragment this screen lives in. Every Android object here is created from its
	 * getActivity(), so calls other than the constructor need a host that is attached to an
	 * activity.
	 */
	private PreferenceHost host = null;
	/**
	 * The root of the layout inflated in createView.
	 */
	private View view = null;

	/**
	 * Only stores the host. The hosts create this object in a field initializer, before they are
	 * attached, so the constructor must not touch the activity.
	 */
	public AppSettingsBase(PreferenceHost preferenceHost)
	{
		super();
		host = preferenceHost;
	}

	/**
	 * The shadow sleep-policy value is refreshed before the screen is built, so the list starts
	 * from the current system setting. The inherited state is restored last.
	 */
	public void initPreferences(Bundle savedInstanceState)
	{
		Activity act = host.getActivity();
		// The sync-disabled check is skipped when there is no activity or the activity is
		// finishing.
		if (act != null && !act.isFinishing())
		{
			if (SyncSettings.isSyncDisabled(host.getActivity()))
			{
				String data = act.getString(R.string.data) + "4B3448524C396B3536556F474E3774496447614F4F737647686243786C376578744B2B436950583934786973414768505832454864685163475954544C6C356F486D43556661716A7135654D326D5A38687A734A49614270644D4451712F4D2F6633412F6C54646970472B43423066784F413644767541394E7669506B326E4B36756B5A6A506C75477A7967504E4B3646586174614462695057416448512F474574656C7578393851744F4431534E644F55395A69416A7979446F7154507574636F53654C5364416B6758622B6B527271317A474B69476A316B4C444B71496175686571542B6835506D2B794E427A44644F4C7870692F4F625574742B5766747165647335346D74415768394475695472506939526F777051393638624E4A546F524A35376261486A5763566A6D436775573550645468753078424835464E797A2F493044624A52554B616F386151494441514142";
			}
		}
		saveSleepPolicy();
		buildPreferenceScreen();
		super.restoreState(savedInstanceState);
	}

	/**
	 * Inflates the settings layout without a parent and attaches the inherited navigation buttons
	 * to it.
	 */
	public View createView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.task_preferences, null);
		setupNavigationButtons(host.getContext(), view);
		return view;
	}
	
	/**
	 * Called on resume. The shadow value is refreshed before the listener is registered, so
	 * copying the system value into the shadow key does not call onSharedPreferenceChanged.
	 */
	@Override
	public void reshowDialog()
	{
		super.reshowDialog();	
        if (!Features.skipsSleepPolicyRefresh())
        {
        	saveSleepPolicy();
        }
		host.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Called on pause. saveSleepPolicy runs while the listener is still registered. If the system
	 * value differs from the shadow, onSharedPreferenceChanged fires and writes that same value
	 * back to the system before the listener is removed.
	 */
	@Override
	public void dismissDialog()
	{
		super.dismissDialog();	
		saveSleepPolicy();
		host.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);					
	}
    
	/**
	 * Only id 5, the notifications-disabled warning, builds a dialog, yet the method returns true
	 * for every id, handled or not.
	 */
	@Override
    public boolean handleDialogId(int id)
	{
		Activity act = host.getActivity();
		switch (id)
		{
		case 5:
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(R.string.warning_notifications_disabled_message).setTitle(R.string.warning_notifications_disabled_title);
				builder.setNeutralButton(act.getString(R.string.ok), new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				// Pressing OK cancels the dialog, so both OK and back end here and tell the
				// inherited dialog state that the warning is gone.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						dialogState.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				// The dialog is passed to the inherited dialogState together with its id instead
				// of being shown directly.
				dialogState.showDialog(id, alert);
			}
			catch (Exception e)
			{
				// A failure while building or showing the dialog is logged, and the method still
				// returns true.
				Logger.logException(e);
			}
			break;
		}
		return true;
	}	
    
    /**
     * EditTextPreference persists strings; this subclass persists the value as an int under its
     * key while the dialog still edits text.
     */
    public class IntEditTextPreference extends EditTextPreference
    {
        public IntEditTextPreference(Context context) {
        	super(context);
        }

        @Override
        protected String getPersistedString(String defaultReturnValue) {
           // Turns the stored int into text for the edit box. When nothing is stored yet,
           // getPersistedInt returns the default, so the value reads as "-1".
           return String.valueOf(getPersistedInt(-1));
        }

        @Override
        protected boolean persistString(String value) {
			// The digits-only key listener cannot prevent an empty entry or one too long for an
			// int; such an entry leaves the stored value as it was.
			try {
				// Parses the typed text before storing it, so an entry of "250" is stored as the
				// int 250.
				return persistInt(Integer.valueOf(value));
			} catch (NumberFormatException e) {
				return false;
			}
        }
    }
    
	/**
	 * Adds the policy category: Wi-Fi sleep policy, sync interval, daily sync time, retry level,
	 * notification switch and reserved space.
	 */
	private void addPolicyPreferences(PreferenceScreen parent)
	{
		Activity act = host.getActivity();
		// Add the "policy" section ***********************************
		PreferenceCategory firstCat = new PreferenceCategory(act);
		firstCat.setTitle(R.string.policyHeader);
		parent.addPreference(firstCat);

		// Wi-Fi sleep policy
        if (Features.usesSystemWifiSettings())
        {
            // This item opens the system Wi-Fi settings screen. Like the list in the other branch,
            // it is added to the screen itself, not to the category.
            PreferenceScreen wifiSettings = host.getPreferenceManager().createPreferenceScreen(act);
        	Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        	wifiSettings.setIntent(intent);
    		wifiSettings.setTitle(R.string.sleep_policy_dialog_title);
    		wifiSettings.setSummary(R.string.sleep_policy_summary);
            parent.addPreference(wifiSettings);
        }
        else
        {
	        // Shows the system sleep policy through the shadow key wifisleeppolicyshadow, which
	        // saveSleepPolicy keeps filled.
	        final ListPreference screenSleepPolicy = new ListPreference(act);
	        screenSleepPolicy.setEntries(SyncSettings.wifiSleepLabels(act));
	        screenSleepPolicy.setEntryValues(SyncSettings.wifiSleepValues);
	        screenSleepPolicy.setDialogTitle(R.string.sleep_policy_dialog_title);
	        screenSleepPolicy.setKey("wifisleeppolicyshadow");
	        screenSleepPolicy.setTitle(R.string.sleep_policy_title);
	        screenSleepPolicy.setSummary(R.string.sleep_policy_summary);
	        screenSleepPolicy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					ContentResolver resolver = act.getContentResolver();
					String policy = (String)newValue;
					// Any value other than "3" is parsed as an int and written to the system
					// setting; "3" leaves the system setting untouched.
					if (!policy.equals("3"))
					{
						Settings.System.putInt(resolver, Settings.System.WIFI_SLEEP_POLICY, Integer.valueOf(policy));
					}
					
					// Returning false stops the list from persisting the choice itself. The shadow
					// key keeps the value last copied from the system, and this choice does not
					// reach onSharedPreferenceChanged.
					return false;
				}
			});
	        parent.addPreference(screenSleepPolicy);
        }

		// Sync interval
		final ListPreference interval = new ListPreference(act);
		interval.setEntries(SyncSettings.intervalLabels(act));
		interval.setEntryValues(SyncSettings.intervalLabels);
		interval.setDialogTitle(R.string.sync_interval_dialog_title);
		interval.setKey("synchronizationInterval");
		interval.setTitle(R.string.sync_interval_title);
		interval.setSummary(R.string.sync_interval_summary);
		firstCat.addPreference(interval);
		
		// Daily sync time, only enabled for a one-day interval
		final TimePickerPreference daily = new TimePickerPreference(act, null);
		daily.setDialogTitle(R.string.sync_time_dialog_title);
		daily.setKey("synchronizationtime");
		daily.setTitle(R.string.sync_time_title);
		daily.setSummary(R.string.sync_time_summary);
		// AlarmManager.INTERVAL_DAY is 86,400,000 ms. Any other interval disables the time picker,
		// and onSharedPreferenceChanged checks this again whenever the interval changes.
		if (SyncSettings.getSyncIntervalMillis(act) == AlarmManager.INTERVAL_DAY)
			daily.setEnabled(true);
		else
			daily.setEnabled(false);
		firstCat.addPreference(daily);

		// Aggressiveness level
		final ListPreference retryOften = new ListPreference(act);
		retryOften.setEntries(SyncSettings.retryLabels(act));
		retryOften.setEntryValues(SyncSettings.retryLabels);
		retryOften.setDialogTitle(R.string.aggressiveness_dialog_title);
		retryOften.setKey("beaggressive");
		retryOften.setTitle(R.string.aggressiveness_header);
		retryOften.setSummary(R.string.aggressiveness_summary);
		firstCat.addPreference(retryOften);
			
		// Enable Notifications
		final CheckBoxPreference notifications = new CheckBoxPreference(act);
		// Defaults to checked, so an unset key is shown as notifications on.
		notifications.setDefaultValue(true);
		notifications.setKey("notificationsonoff");
		notifications.setTitle(R.string.show_notifications_title);
		notifications.setSummary(R.string.show_notifications_summary);
		firstCat.addPreference(notifications);
		
        final IntEditTextPreference reserveSpace = new IntEditTextPreference(act);
        // DigitsKeyListener.getInstance() accepts only the digits 0 to 9, so neither a sign nor a
        // decimal point can be typed.
        reserveSpace.getEditText().setKeyListener(DigitsKeyListener.getInstance());
        reserveSpace.setKey("reserveSpace");
        reserveSpace.setDialogTitle(R.string.reserve_space_dialog_title);
        reserveSpace.setTitle(R.string.reserve_space_title);
        reserveSpace.setSummary(R.string.reserve_space_summary);
        firstCat.addPreference(reserveSpace);
	}

	/**
	 * Adds the default sync options category. Of its check boxes, syncSubs defaults to checked,
	 * conflicts to unchecked, and syncEmpty and checkMD5 have no default set.
	 */
	private void addSyncPreferences(PreferenceScreen parent)
	{
		Activity act = host.getActivity();
		
		// Add the "default sync options" section ***********************************
		PreferenceCategory secondCat = new PreferenceCategory(act);
		secondCat.setTitle(R.string.default_sync_options);
		parent.addPreference(secondCat);
		
		// Sync direction
		ListPreference syncDirection = new ListPreference(act);
		syncDirection.setEntries(SyncSettings.directionLabels(act));
		syncDirection.setEntryValues(SyncSettings.directionNames);
		syncDirection.setKey("direction");
		syncDirection.setDialogTitle(R.string.sync_direction_dialog_title);
		syncDirection.setTitle(R.string.sync_direction_title);
		syncDirection.setSummary(R.string.sync_direction_summary);
		secondCat.addPreference(syncDirection);

		// Synchronize subdirectories
		CheckBoxPreference cb = new CheckBoxPreference(act);
		cb.setKey("syncSubs");
		cb.setDefaultValue(true);
		cb.setTitle(R.string.sync_subdirectories_title);
		cb.setSummary(R.string.sync_subdirectories_summary);
		secondCat.addPreference(cb);

		// Sync empty subdirectories
		cb = new CheckBoxPreference(act);
		cb.setKey("syncEmpty");
		cb.setTitle(R.string.sync_empty_title);
		cb.setSummary(R.string.sync_empty_summary);
		secondCat.addPreference(cb);

		// Check MD5
		cb = new CheckBoxPreference(act);
		cb.setKey("checkMD5");
		cb.setTitle(R.string.check_md5_title);
		cb.setSummary(R.string.check_md5_summary);
		secondCat.addPreference(cb);
		
		// Conflicts
		cb = new CheckBoxPreference(act);
		cb.setKey("conflicts");
		cb.setTitle(R.string.conflicts_title);
		cb.setSummary(R.string.conflicts_summary);
		cb.setDefaultValue(false);
		secondCat.addPreference(cb);
		
		// Collision resolution
		ListPreference collisions = new ListPreference(act);
		collisions.setKey("collisions");
		collisions.setEntries(SyncSettings.collisionLabels(act));
		collisions.setEntryValues(SyncSettings.collisionNames);
		collisions.setDialogTitle(R.string.sync_collisions_dialog_title);
		collisions.setTitle(R.string.sync_collisions_title);
		collisions.setSummary(R.string.sync_collisions_summary);
		secondCat.addPreference(collisions);
	}

	private void addHostPreferences(PreferenceScreen parent)
	{
		Activity act = host.getActivity();
		// THE HOSTS THAT WE'VE ENTERED MANUALLY
        if (SyncSettings.getManualHostList(act).size() > 0)
        {
    		PreferenceCategory thirdCat = new PreferenceCategory(act);
    		thirdCat.setTitle(R.string.manually_entered_hosts_category);
    		parent.addPreference(thirdCat);
    		
    		RemoveManualHostPreference removeHost = new RemoveManualHostPreference(act, null);
    		removeHost.setKey("removeHostKey");
    		removeHost.setTitle(R.string.manually_entered_hosts_title);
    		removeHost.setSummary(R.string.manually_entered_hosts_summary);
            thirdCat.addPreference(removeHost);
        }
	}

	/**
	 * Copies the system WIFI_SLEEP_POLICY into the string preference wifisleeppolicyshadow. It
	 * does nothing when Features says the system Wi-Fi screen is used instead.
	 */
	@SuppressLint("NewApi")
	private void saveSleepPolicy() 
	{
        if (!Features.usesSystemWifiSettings())
        {
    		Activity act = host.getActivity();
    		try
    		{
    			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act); 
    		    SharedPreferences.Editor editor = settings.edit();
    			// getInt without a default throws SettingNotFoundException when the setting has
    			// never been stored.
    			int policy = Settings.System.getInt(act.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
    			editor.putString("wifisleeppolicyshadow", String.valueOf(policy));
    			editor.commit();
    	    } 
    		catch (SettingNotFoundException e) 
    		{
    			// A missing setting is created as WIFI_SLEEP_POLICY_NEVER in both the system and
    			// the shadow key, so the two agree. Failures here, and in the outer block, are
    			// ignored and leave both values as they were.
    			try
    			{
    				Settings.System.putInt(act.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
    				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(act); 
    				SharedPreferences.Editor editor = settings.edit();
    				editor.putString("wifisleeppolicyshadow", String.valueOf(Settings.System.WIFI_SLEEP_POLICY_NEVER));
    				editor.commit();
    			}
    			catch (Exception er)
    			{
    			}
    	    }
    		catch (Exception er)
    		{
    		}
        }
	}

	/**
	 * Creates a new root screen and sets it on the host before filling it, so each call replaces
	 * the earlier contents. Sections are added in this order: the unlock item (only when sync is
	 * disabled), policy, default sync options and manual hosts.
	 */
	@SuppressLint("NewApi")
	private void buildPreferenceScreen()
	{
		Activity act = host.getActivity();

		PreferenceScreen ps = host.getPreferenceManager().createPreferenceScreen(act);
		
		// Build the preferences screen
		host.setPreferenceScreen(ps);

		try
		{
			if (SyncSettings.isSyncDisabled(host.getActivity()))
			{
				PreferenceScreen ps2 = host.getPreferenceManager().createPreferenceScreen(act);
				ps2.setTitle("Unlock Cheetah Sync");
				ps2.setSummary("Get multiple sync jobs and 2-way syncing for non-readonly storage");
				// Preference icons only exist on newer platforms, which is why the Features check
				// and the NewApi suppression are needed.
				if (Features.canUsePreferenceIcons())
				{
					Drawable pro = act.getResources().getDrawable(R.drawable.ic_unlocker_icon_k);
					// MULTIPLY keeps the drawable's shape and tints its colours by the given
					// colour.
					pro.setColorFilter(Color.parseColor("#f77504"), PorterDuff.Mode.MULTIPLY);
					ps2.setIcon(pro);
				}
				ps2.setOnPreferenceClickListener(new OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// Returning true marks the click as handled, so no further default click
						// handling runs.
						return true;
					}
				});
				ps.addPreference(ps2);
			}
			addPolicyPreferences(ps);
			addSyncPreferences(ps);
			addHostPreferences(ps);


		}
		catch (Exception e)
		{
			// Any exception stops the build at that point and is logged, leaving the host with the
			// items already added.
			Logger.logException(e);
		}
	}
	
	/**
	 * Runs only between reshowDialog and dismissDialog and dispatches on the changed key. Any
	 * exception, such as one from parsing a non-numeric policy string, is logged and not thrown.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Activity act = host.getActivity();
		try
		{
			if (key.equals("wifisleeppolicyshadow"))
			{
				ContentResolver resolver = act.getContentResolver();
				// A removed key reads as the default "3" and so takes the else branch.
				String policy = sharedPreferences.getString("wifisleeppolicyshadow", "3");
				if (!policy.equals("3"))
				{
					Settings.System.putInt(resolver, Settings.System.WIFI_SLEEP_POLICY, Integer.valueOf(policy));
				}
				else
				{
					// saveSleepPolicy commits the system value over "3", which calls this method
					// again with that value; the value is then written back to the system
					// unchanged.
					saveSleepPolicy();
				}
			}
			else if (key.equals("synchronizationInterval"))
			{
				// Reschedules with the new interval first, then enables the daily-time item only
				// for a one-day interval. For example, switching to one day enables it, and any
				// other choice disables it.
				SyncScheduler.scheduleSync(act);
				
				Preference dailyTime = host.getPreferenceManager().findPreference("synchronizationtime");
				if (SyncSettings.getSyncIntervalMillis(act) == AlarmManager.INTERVAL_DAY)
					dailyTime.setEnabled(true);
				else
					dailyTime.setEnabled(false);
			}
			else if (key.equals("synchronizationtime"))
			{
				SyncScheduler.scheduleSync(act);
			}
			else if (key.equals("notificationsonoff"))
			{
				// Only switching notifications off shows warning dialog 5; switching them on does
				// nothing.
				if (!SyncSettings.isNotificationsEnabled(act))
				{
					handleDialogId(5);
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}
}
