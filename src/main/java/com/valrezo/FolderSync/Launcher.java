/*
 * Dashboard activity that routes the home buttons either to separate activities or, on layouts
 * with a right pane, to fragments swapped into that pane. The inner FragmentNavigator makes each
 * swap as a back-stack transaction and keeps fragmentStack, a stack of fragment names, in step
 * with the back stack. This lets it skip opening the fragment already on top; onBackPressed,
 * restoreFragment and goBack keep the same pairing. Intents and saved state can name a fragment
 * through the whichfragment extra. Host discovery is acquired on resume and released on pause and
 * destroy.
 */
package com.valrezo.FolderSync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.valrezo.FolderSync.WiFi.CreateTaskFragment;
import com.valrezo.FolderSync.WiFi.HostFolderBrowseFragment;
import com.valrezo.FolderSync.WiFi.LocalFolderBrowseFragment;
import com.valrezo.FolderSync.WiFi.SyncNowButton;
import com.valrezo.FolderSync.WiFi.SyncStatusActivity;
import com.valrezo.FolderSync.WiFi.SyncStatusFragment;
import com.valrezo.FolderSync.WiFi.TaskBrowserActivity;
import com.valrezo.FolderSync.WiFi.TaskBrowserFragment;
import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.FolderSync.WiFi.HostDiscovery;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

import java.util.Stack;
import java.util.UUID;

public class Launcher extends Activity {
	/**
	 * Set in onCreate from whether the dashboard layout has a rightpane view, and decides between
	 * fragment navigation and starting activities.
	 */
	private boolean hasRightPane = false;
	/**
	 * Names of the fragments in the back stack, top last. It mirrors the FragmentManager back
	 * stack so peek can tell which fragment is showing.
	 */
	private Stack<String> fragmentStack = new Stack<String>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The empty bottom entry keeps peek from failing before any fragment is shown, and it
		// matches no fragment name.
		fragmentStack.push("");
		
		SyncSettings.initDefaults(this);
		setContentView(R.layout.dashboard);
		
		hasRightPane = findViewById(R.id.rightpane) != null;
		
		SyncSettings.setHasFragments(this, hasRightPane);
		
		if (hasRightPane) {
		    try {
			navigator = new FragmentNavigator();
			
			// After a configuration change the framework restores the pane's fragment, so the help
			// fragment is added only when the pane is empty.
			if (navigator.currentFragment() == null) {
			    navigator.addHelpFragment();
			}

		    } catch (Exception ex) {
		    }
		}

		// Saved state takes priority; the launching intent's whichfragment extra is read only on a
		// fresh start.
		if (savedInstanceState != null) {
			restoreFragment(savedInstanceState);
		} else {
			readIntent();
		}
		
		// Logging is switched on only for debuggable builds.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Logger.enableLogging();
		}

		// Each button is optional in the layout, so listeners are attached only to the ones found.
		installationButton = (Button) findViewById(R.id.home_btn_installation);
		if (installationButton != null) {
			installationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onInstallationClick(view);
				}
			});
		}
		taskButton = (Button) findViewById(R.id.home_btn_task);
		if (taskButton != null) {
			taskButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onTasksClick(view);
				}
			});
		}
		settingsButton = (Button) findViewById(R.id.home_btn_settings);
		if (settingsButton != null) {
			settingsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onSettingsClick(view);
				}
			});
		}
		helpButton = (Button) findViewById(R.id.home_btn_help);
		if (helpButton != null) {
			helpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onHelpClick(view);
				}
			});
		}
		syncNowButton = (SyncNowButton) findViewById(R.id.home_btn_music);
		if (syncNowButton != null) {
			syncNowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					openSyncStatus();
				}
			});
		}
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.roateslowly);
		syncNowButton.startSpinning(rotateAnimation);

		rateButton = (Button) findViewById(R.id.home_btn_rate);
		if (rateButton != null) {
			rateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onOtherAppsClick(view);
				}
			});
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopHostDiscovery();
	}
	
	@Override
	public void onBackPressed() {
		// Back in the pane goes through goBack, so fragmentStack stays in step with the back stack.
		if (hasRightPane && getFragmentManager().getBackStackEntryCount() > 0) {
			goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    // A running Launcher that receives a new intent switches the pane to the named fragment;
	    // without a right pane the extra is ignored.
	    String fragmentName = intent.getStringExtra("whichfragment");
	    if ((fragmentName != null) && hasRightPane) {
		showFragment(fragmentName);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Clears the exittodashboard preference if it was set, so the flag is consumed once the
		// dashboard is shown.
		if (settings.getBoolean("exittodashboard", false) == true) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("exittodashboard", false);
			editor.commit();
		}
		onLauncherResume(this);
		TextView statusText = (TextView) findViewById(R.id.syncstatus);
		if (statusText != null) {
		    statusText.setText(SyncSettings.getSyncStatus(this));
		}
		
		// Discovery runs only while the dashboard is in the foreground: it is acquired here and
		// released in onPause and onDestroy.
		startHostDiscovery();
	}
	
	/**
	 * Static hook called from onResume with this activity; its body is empty.
	 */
	public static void onLauncherResume(Launcher activity) {
	}

	@Override
	public void onPause() {
		super.onPause();
		stopHostDiscovery();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private Button installationButton = null;
	private Button taskButton = null;
	private Button settingsButton = null;
	private Button helpButton = null;
	private SyncNowButton syncNowButton = null;
	private Animation rotateAnimation = null;
	private Button rateButton = null;

	// called by the gui in call back
	public void onInstallationClick(View v) {
		try {
			// Id 0 makes onCreateDialog build the dialog that offers to email a download link.
			// Exceptions are logged, not rethrown.
			showDialog(0);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	// called by the gui in call back
	public void onTasksClick(View v) {
		try {
			// The pane route needs both a right pane and a fragment already in it; otherwise
			// TaskBrowserActivity is started as a new task.
			if (hasRightPane && (navigator.currentFragment() != null)) {
				navigator.showTaskBrowser();
			} else {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(new ComponentName(this, TaskBrowserActivity.class));
				startActivity(intent);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	// called by the gui in call back
	public void onSettingsClick(View v) {
		try {
			// Settings follow the same rule, falling back to AppSettingsActivity.
			if (hasRightPane && (navigator.currentFragment() != null)) {
				navigator.showSettings();
			} else {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(new ComponentName(this, AppSettingsActivity.class));
				startActivity(intent);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	// called by the gui in call back
	public void onHelpClick(View v) {
		try {
			if (hasRightPane && (navigator.currentFragment() != null)) {
				navigator.showHelp();
			} else {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(new ComponentName(this, HelpActivity.class));
				startActivity(intent);
			}
		} catch (Exception ex) {
		}
	}

	public void openSyncStatus() {
		try {
			// Sync status makes the same choice: it opens in the pane when the pane holds a
			// fragment, and as its own activity otherwise.
			if (hasRightPane && (navigator.currentFragment() != null)) {
				navigator.showSyncStatus();
			} else {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(new ComponentName(this, SyncStatusActivity.class));
				startActivity(intent);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}
	
	// called by the gui in call back
	public void onOtherAppsClick(View v) {
		try {
			openRateApp();
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	String[] projection = new String[] { "_id", "name" };

	private void readIntent() {
		Intent intent = getIntent();
		String fragmentName = intent.getStringExtra("whichfragment");
		if (fragmentName != null) {
			showFragment(fragmentName);
		}
	}

	private void restoreFragment(Bundle bundle) {
	    // The back stack comes back with the activity; its entries' titles refill fragmentStack
	    // so the two stay in step.
	    FragmentManager manager = getFragmentManager();
	    // Entries are read from index 0 up. For example, after help and then settings were shown,
	    // the stack holds the empty entry, helpFragment and settingsFragment, and peek returns
	    // settingsFragment.
	    for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
		fragmentStack.push(String.valueOf(manager.getBackStackEntryAt(i).getBreadCrumbTitle()));
	    }
	    String fragmentName = bundle.getString("whichfragment");
	    // A fragment named in saved state is reopened only with a right pane. The navigator's
	    // top-of-stack check skips it if it is already showing.
	    if ((fragmentName != null) && hasRightPane) {
		showFragment(fragmentName);
	    }
	}

	private void openRateApp() {
		try {
			// The store link depends on the build flag in SyncSettings; a failure to start a
			// viewer is logged.
			if (SyncSettings.isAmazonBuild) {
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName())));
			} else {
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	public static void openChangelog(Context context) {
		try {
			// Static, so it needs only a Context rather than a Launcher instance; a failure to
			// start a viewer is logged.
			context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.appmaker.example/CheetahSync/Changelog")));
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	private void startHostDiscovery() {
		try {
			HostDiscovery.acquire(this);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private void stopHostDiscovery() {
		try {
			HostDiscovery.release();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds dialogs by id: 0 offers to email a download link, 5 warns about disabled
		// notifications, and any other id yields null.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		switch (id) {
		case 0:
			builder = new AlertDialog.Builder(this);
			// The positive button sends an email intent of type text/html, with subject and body
			// taken from string resources.
			builder.setMessage(R.string.need_to_send_email_summary).setTitle(R.string.need_to_send_email_title).setPositiveButton(R.string.need_to_send_email_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_link_to_download_subject));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.email_link_to_download_message));
						startActivity(emailIntent);
					} catch (Exception ex) {
					}
					// The dialog is cancelled whether or not the email intent could be started.
					dialog.cancel();
				}
			}).setNegativeButton(R.string.need_to_send_email_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog = builder.create();
			dialog = alertDialog;
			break;
		case 5:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.warning_notifications_disabled_message).setTitle(R.string.warning_notifications_disabled_title).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alertDialog = builder.create();
			dialog = alertDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	
	@SuppressLint("NewApi")
	class FragmentNavigator {
	    void addHelpFragment() {
		// Added without a back-stack entry, so it stays beneath every later entry, and
		// fragmentStack's empty bottom entry stands for it.
		Fragment fragment = new HelpFragment();
		getFragmentManager().beginTransaction().add(R.id.rightpane, fragment).commit();
	    }
	    
	    public Fragment currentFragment() {
		if (!hasRightPane) {
		    return null;
		} else {
		    // Null when nothing has been placed in the pane yet, which sends the button handlers
		    // down the activity route.
		    return getFragmentManager().findFragmentById(R.id.rightpane);
		}
	    }
	    
	
	    public void showHelp() {
		// The name is pushed only when it differs from the top, so pressing Help twice adds one
		// entry, not two.
		if (!fragmentStack.peek().equals("helpFragment")) {
		    fragmentStack.push("helpFragment");

		    Fragment fragment = new HelpFragment();
	        
		    // The breadcrumb title must equal the pushed name, since restoreFragment rebuilds
		    // fragmentStack from it. newBackStackId gives every entry a distinct random name.
		    getFragmentManager().beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("helpFragment").addToBackStack(newBackStackId()).commit();
		}
	    }
	
	    public void showFaq() {
		if (!fragmentStack.peek().equals("faqFragment")) {
		    fragmentStack.push("faqFragment");
	        
		    Fragment fragment = new FAQFragment();
		    getFragmentManager().beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("faqFragment").addToBackStack(newBackStackId()).commit();
		}
	    }

	    public void showSettings() {
		if (!fragmentStack.peek().equals("settingsFragment")) {
		    fragmentStack.push("settingsFragment");

		    Fragment fragment = new AppSettingsFragment();
		    getFragmentManager().beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("settingsFragment").addToBackStack(newBackStackId()).commit();
		}
	    }
	
	    public void showTutorial() {
		if (!fragmentStack.peek().equals("tutorialFragment")) {
		    fragmentStack.push("tutorialFragment");

		    Fragment fragment = new TutorialFragment();
		    getFragmentManager().beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("tutorialFragment").addToBackStack(newBackStackId()).commit();
		}
	    }

	    public void showSyncStatus() {
		if (!fragmentStack.peek().equals("syncStatusFragment")) {
		    fragmentStack.push("syncStatusFragment");

		    Fragment fragment = new SyncStatusFragment();
		    getFragmentManager().beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("syncStatusFragment").addToBackStack(newBackStackId()).commit();
		}
	    }

	    public void showTaskBrowser() {
		if (!fragmentStack.peek().equals("taskBrowserFragment")) {
		    fragmentStack.push("taskBrowserFragment");

		    Fragment fragment = new TaskBrowserFragment();
		    getFragmentManager().beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("taskBrowserFragment").addToBackStack(newBackStackId()).commit();
		}
	    }

	    public void showHostFolderBrowser(int requestCode, Intent intent) {
		if (!fragmentStack.peek().equals("hostFolderFragment")) {
		    fragmentStack.push("hostFolderFragment");
		    FragmentManager manager = getFragmentManager();
		    // Runs pending commits first so currentFragment returns the fragment actually in the
		    // pane. That fragment is then set as the new fragment's target with requestCode.
		    manager.executePendingTransactions();
		    Fragment oldFragment = currentFragment();
		    Fragment fragment = new HostFolderBrowseFragment(intent);
		    fragment.setTargetFragment(oldFragment, requestCode);
		    manager.beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("hostFolderFragment").addToBackStack(newBackStackId()).commit();
		}
	    }

	    public void showLocalFolderBrowser(int requestCode, Intent intent) {
		if (!fragmentStack.peek().equals("localFolderFragment")) {
		    fragmentStack.push("localFolderFragment");
		    FragmentManager manager = getFragmentManager();
		    manager.executePendingTransactions();
		    Fragment oldFragment = currentFragment();
		    Fragment fragment = new LocalFolderBrowseFragment(intent);
		    fragment.setTargetFragment(oldFragment, requestCode);
		    manager.beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("localFolderFragment").addToBackStack(newBackStackId()).commit();
		}
	    }

	    public void showCreateTask(int requestCode, Intent intent) {
		if (!fragmentStack.peek().equals("createTaskFragment")) {
		    fragmentStack.push("createTaskFragment");
		    FragmentManager manager = getFragmentManager();
		    manager.executePendingTransactions();
		    Fragment oldFragment = currentFragment();
		    Fragment fragment = new CreateTaskFragment(intent);
		    fragment.setTargetFragment(oldFragment, requestCode);
		    manager.beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("createTaskFragment").addToBackStack(newBackStackId()).commit();
		}
	    }

	    public void showCreateTaskNow(int requestCode, Intent intent) {
		// Same steps as showCreateTask under the same createTaskFragment name, so either one skips
		// if a create-task fragment is already on top.
		if (!fragmentStack.peek().equals("createTaskFragment")) {
		    fragmentStack.push("createTaskFragment");
		    getFragmentManager().executePendingTransactions();
		    Fragment oldFragment = currentFragment();
		    Fragment fragment = new CreateTaskFragment(intent);
		    fragment.setTargetFragment(oldFragment, requestCode);
		    getFragmentManager().beginTransaction().replace(R.id.rightpane, fragment).setBreadCrumbTitle("createTaskFragment").addToBackStack(newBackStackId()).commit();
		}
	    }
	       
	    public void goBack() {
		// Pops both stacks together so peek keeps matching the pane. popBackStack is asynchronous,
		// while fragmentStack changes at once.
		fragmentStack.pop();
		getFragmentManager().popBackStack();
	    }
	    
	    private String newBackStackId() {
		return UUID.randomUUID().toString();
	    }
	}
	
	/**
	 * Non-null only when onCreate found a right pane.
	 */
	private FragmentNavigator navigator = null;
	
	public void goBack() {
	    navigator.goBack();
	}
	
	public void showFragment(String fragmentName) {
	    // Unknown names do nothing; settings and the folder and create-task screens cannot be
	    // opened by name here.
	    if (hasRightPane) {
		    if (fragmentName.equals("helpFragment")) {
			    showHelp();
		    } else if (fragmentName.equals("faqFragment")) {
			    showFaq();
		    } else if (fragmentName.equals("tutorialFragment")) {
			    showTutorial();
		    } else if (fragmentName.equals("syncStatusFragment")) {
			    showSyncStatus();
		    } else if (fragmentName.equals("taskBrowserFragment")) {
			    showTaskBrowser();
		    }
	    }
	}
	
	public void showHelp() {
	    navigator.showHelp();
	}
	
	public void showFaq() {
	    navigator.showFaq();
	}
	
	public void showTutorial() {
	    navigator.showTutorial();
	}

	public void showSyncStatus() {
	    navigator.showSyncStatus();
	}

	public void showTaskBrowser() {
	    navigator.showTaskBrowser();
	}
	
	public void showHostFolderBrowser(int requestCode, Intent intent) {
	    navigator.showHostFolderBrowser(requestCode, intent);
	}
	
	public void showLocalFolderBrowser(int requestCode, Intent intent) {
	    navigator.showLocalFolderBrowser(requestCode, intent);
	}

	public void showCreateTask(int requestCode, Intent intent) {
	    navigator.showCreateTask(requestCode, intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Only a successful result for request code 42 is handed to SdCardAccess; all other
	    // results are ignored.
	    if ((requestCode == 42) && (resultCode == RESULT_OK)) {
		SdCardAccess.verifySdCardAccess(this, intent);
	    }
	}
	
	public void showCreateTaskNow(int requestCode, Intent intent) {
	    navigator.showCreateTaskNow(requestCode, intent);
	}

}
