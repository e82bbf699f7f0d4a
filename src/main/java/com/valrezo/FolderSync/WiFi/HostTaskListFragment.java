/*
 * Shows and edits the list of sync tasks (folder pairs) for one connected host, inside a list
 * owned by a ListViewHost. Host discovery callbacks (onHostsListed, onHostFound, onHostState,
 * onHostServiceReady) pick a host and check its password. They then load that host's pairs from
 * FolderPairDatabase into folderPairs, which TaskAdapter displays directly. Creating or editing a
 * task runs a chain of sub-activities (host folder browser, local folder browser, task editor)
 * whose results come back through handleActivityResult, with interim choices held in SyncSettings.
 * Dialogs are shown by numeric id through handleDialogId and tracked in dialogState, and
 * bindingDisabled stops refreshList from rebinding the list while a sub-activity is open.
 */
package com.valrezo.FolderSync.WiFi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrezo.FolderSync.ActionMenus;
import com.valrezo.FolderSync.Launcher;
import com.valrezo.FolderSync.events.SyncNotifier;
import com.valrezo.FolderSync.ui.ListViewHost;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Features;
import com.valrezo.tools.Logger;
import com.valrezo.tools.WifiApChecker;
import com.valrezo.tools.ui.QuickActionItem;
import com.valrezo.tools.ui.QuickActionPopup;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostTaskListFragment extends HostDiscoveryDialogs implements HostListener, FolderListener {
    /**
     * Static, so every instance shares it; createView sets it and TaskAdapter.getView inflates
     * rows with it, so rows cannot be built before createView has run at least once.
     */
    private static LayoutInflater inflater = null;
    private Launcher launcher = null;
    private View rootView = null;
    private TaskAdapter taskAdapter = null;
    /**
     * Key under which this host's pairs are loaded from and written to FolderPairDatabase, and
     * also the text of the list header; set from describeAsString once a host is unlocked, or
     * restored from saved state.
     */
    private String hostName = "";
    /**
     * Final because TaskAdapter is built on this very list, so clear, addAll, remove and set here
     * show in the list after notifyDataSetChanged without a new adapter.
     */
    private final ArrayList<FolderPair> folderPairs = new ArrayList<FolderPair>();
    /**
     * Hosts offered in the host picker dialog.
     */
    volatile List<HostInfo> hosts = null;
    /**
     * Holds the last popup built by showTaskMenu.
     */
    QuickActionPopup contextMenu;
    /**
     * Reorders tasks after a drag on the TouchInterceptor list; the whole list is then written
     * back so the stored order matches the shown order.
     */
    private TouchInterceptor.DragListener dragListener = new TouchInterceptor.DragListener() {
        public void drag(int from, int to) {
            // A drop past the last row arrives as to == size; after the remove below the list is
            // one shorter, so the index is clamped. Example: 3 pairs, drag from 0 to 3 gives to =
            // 2, and add(2) on the 2 remaining pairs puts the pair last.
            if (to == folderPairs.size()) {
                to--;
            }
            final FolderPair pair = folderPairs.remove(from);
            folderPairs.add(to, pair);
            FolderPairDatabase.replaceFolderPairs(hostActivity.getContext(), hostName, folderPairs);
            refreshList();
        }
    };

    private HostTaskListFragment() {

    }

    /**
     * Sets hostActivity, which nearly every method reads for its context, activity and list view.
     */
    public HostTaskListFragment(ListViewHost hostActivity) {
        super();
        this.hostActivity = hostActivity;
    }

    /**
     * Needs hostActivity set first. When the hosting activity is a Launcher it is kept and used to
     * open the browser and editor sub-activities; otherwise those are started with
     * startActivityForResult on the activity. Any failure while getting the activity is ignored,
     * leaving launcher null.
     */
    public void attachLauncher(Bundle savedInstanceState) {
        try {
            final Activity parent = hostActivity.getActivity();
            if (parent instanceof Launcher) {
                launcher = (Launcher) parent;
            }
        } catch (Exception e) {
        }
        // Saved state brings back the host and host name and reloads that host's pairs.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    /**
     * Inflates the task list layout, records the inflater for row creation and wires the new-task
     * and upgrade buttons.
     */
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        HostTaskListFragment.inflater = inflater;
        rootView = inflater.inflate(R.layout.task_list_activity, null);
        Button taskButton = (Button) rootView.findViewById(R.id.task_button);
        taskButton.setVisibility(View.VISIBLE);
        taskButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createTask();
            }
        });
        // The upgrade button is hidden but still wired to showMarketError.
        Button upgradeButton = (Button) rootView.findViewById(R.id.upgrade_button);
        upgradeButton.setVisibility(View.GONE);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMarketError(v);
            }
        });

        setupNavigationButtons(hostActivity.getContext(), rootView);
        // Dropping the adapter makes the next refreshList create a fresh one and bind it to the
        // new view instead of only notifying the old one.
        taskAdapter = null;
        return rootView;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Keys match those written by saveState; a missing host name gives null, which
        // loadFolderPairs ignores.
        hostName = savedInstanceState.getString("HOSTNAME_USER");
        host = (HostInfo) savedInstanceState.get("HOST_INFO");
        loadFolderPairs(hostName);
    }

    /**
     * A null key leaves the current list untouched; otherwise the list is refilled in place so the
     * adapter's backing list stays the same object.
     */
    private void loadFolderPairs(String key) {
        if (key != null) {
            folderPairs.clear();
            folderPairs.addAll(FolderPairDatabase.loadFolderPairs(hostActivity.getContext(), key));
        }
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // Stored under the same keys restoreState reads.
        outState.putString("HOSTNAME_USER", hostName);
        outState.putParcelable("HOST_INFO", host);
    }

    /**
     * Binds or updates the list only when bindingDisabled is false, which the sub-activity
     * launchers set.
     */
    private void refreshList() {
        if (!bindingDisabled) {
            if (taskAdapter == null) {
                taskAdapter = new TaskAdapter();
                hostActivity.setAdapter(taskAdapter);
            } else {
                // Later refreshes only notify, since the adapter already reads folderPairs.
                taskAdapter.notifyDataSetChanged();
            }
            final ListView listView = hostActivity.getListView();
            if (listView != null) {
                ((TouchInterceptor) listView).setDragListener(dragListener);
                listView.setDivider(null);
                listView.setSelector(R.drawable.list_selector_background);

                // An empty task list opens dialog 22, the no-tasks prompt from showNoTasksDialog;
                // the id check keeps a refresh from opening it again while it is already showing.
                if (folderPairs.size() < 1 && dialogState.getShownDialogId() != 22) {
                    handleDialogId(22);
                }

                TextView header = (TextView) rootView.findViewById(R.id.task_header);
                if (header != null) {
                    header.setText(hostName);

                }
            }
        }
    }

    /**
     * Adapter over folderPairs that renders each pair's name, host path, local path and sync
     * direction.
     */
    private class TaskAdapter extends ArrayAdapter<FolderPair> {

        public TaskAdapter() {
            // Passing folderPairs itself makes the adapter read that list; ArrayAdapter keeps the
            // given list rather than copying it.
            super(hostActivity.getContext(), R.layout.task_row, R.id.task_name, folderPairs);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = null;
            try {
                Context context = hostActivity.getContext();
                final FolderPair pair = getItem(position);
                TaskViewHolder holder;
                // Only the task name view is cached in the holder; the other three text views are
                // looked up by id on each bind.
                if (convertView == null) {
                    row = inflater.inflate(R.layout.task_row, null);
                    holder = new TaskViewHolder();

                    holder.taskName = (TextView) row.findViewById(R.id.task_name);

                    row.setTag(holder);
                } else {
                    row = convertView;
                    holder = (TaskViewHolder) row.getTag();
                }

                holder.taskName.setText(pair.getTaskName());
                TextView textView = (TextView) row.findViewById(R.id.host_folder);
                textView.setText(context.getString(R.string.computer_path) + " " + pair.getHostPath());
                // Marking the view selected lets long paths scroll when the layout sets marquee
                // ellipsizing.
                textView.setSelected(true);
                textView = (TextView) row.findViewById(R.id.local_folder);
                textView.setText(context.getString(R.string.droid_path) + " " + pair.getLocalPath());
                textView.setSelected(true);
                textView = (TextView) row.findViewById(R.id.syncdirectiontext);
                String directionText = context.getString(R.string.sync_direction) + " ";
                // Any direction other than the two one-way values, TwoWay included, is labelled
                // two-way.
                if (pair.getDirection() == SyncDirection.AndroidToHost) {
                    directionText += context.getString(R.string.android_to_computer);
                } else if (pair.getDirection() == SyncDirection.HostToAndroid) {
                    directionText += context.getString(R.string.computer_to_android);
                } else {
                    directionText += context.getString(R.string.two_way);
                }
                textView.setText(directionText);

            } catch (Exception e) {
                // On any failure the error is logged and null is returned in place of the row.
                Logger.logException(e);
                row = null;
            }
            return row;
        }

        class TaskViewHolder {
            TextView taskName;

        }
    }

    /**
     * Pops up a two-item action menu anchored on the pressed row; position is captured when the
     * menu opens and used when an action is picked.
     */
    public void showTaskMenu(ListView list, View view, final int position, long id) {
        final Context context = hostActivity.getContext();
        // menu actions: 1 edits the task, 2 deletes it
        contextMenu = ActionMenus.buildMenu(context, new int[] {
                1, 2
        });

        contextMenu.setListener(new QuickActionPopup.OnActionSelectedListener() {
            @Override
            public void onActionSelected(QuickActionItem item) {
                // Ids 1 and 2 match the ids passed to ActionMenus.buildMenu above.
                switch (item.getId()) {
                    case 1:
                        editTask(position);
                        break;
                    case 2:

                        // Deletion removes the pair's two-way file and folder entries and its
                        // stored record from FolderPairDatabase before dropping it from the list
                        // by the captured position; refreshList then updates the adapter, or shows
                        // the no-tasks prompt if this was the last task.
                        final FolderPair pair = folderPairs.get(position);
                        FolderPairDatabase.deleteTwoWayFiles(context, pair);
                        FolderPairDatabase.deleteTwoWayFolders(context, pair);
                        FolderPairDatabase.deleteFolderPair(context, pair);
                        folderPairs.remove(position);
                        Toast.makeText(context, R.string.task_deleted, Toast.LENGTH_SHORT).show();

                        refreshList();
                        break;
                    default:
                        break;
                }
            }
        });

        contextMenu.show(view);

    }

    /**
     * Starts the new-task flow by replacing any open dialog with dialog 37, the new-task dialog
     * from showNewTaskDialog.
     */
    private void createTask() {
        dialogState.dismissDialog();
        handleDialogId(37);
    }

    /**
     * Opens the host folder browser as request 0, starting at an empty path on the current host;
     * its result arrives in handleActivityResult.
     */
    private void browseHostFolder() {
        try {

            // Rebinding is suspended while the browser is open.
            bindingDisabled = true;
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(hostActivity.getContext(), HostFolderBrowseActivity.class));
            intent.putExtra("CURRENT_PATH", "");
            intent.putExtra("HostInfo", (Parcelable) host);
            if (launcher != null) {
                launcher.showHostFolderBrowser(0, intent);
            } else {
                bindingDisabled = true;
                final Activity parent = hostActivity.getActivity();
                parent.startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Opens the local folder browser as request 1, starting at the external storage root; its
     * result arrives in handleActivityResult.
     */
    private void browseLocalFolder() {
        try {
            bindingDisabled = true;
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(hostActivity.getContext(), LocalFolderBrowseActivity.class));
            intent.putExtra("CURRENT_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
            if (launcher != null) {
                launcher.showLocalFolderBrowser(1, intent);
            } else {
                bindingDisabled = true;
                final Activity parent = hostActivity.getActivity();
                parent.startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Opens the task editor as request 2 in create mode (EDIT_TASK 0); only the host travels in
     * the intent, while the name, direction and paths chosen so far were stored in SyncSettings by
     * the earlier steps.
     */
    private void startCreateTask() {
        try {

            bindingDisabled = true;
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(hostActivity.getContext(), CreateTaskActivity.class));
            intent.putExtra("EDIT_TASK", 0);
            intent.putExtra("HostInfo", (Parcelable) host);
            if (launcher != null) {
                launcher.showCreateTask(2, intent);
            } else {
                bindingDisabled = true;
                final Activity parent = hostActivity.getActivity();
                parent.startActivityForResult(intent, 2);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Opens the task editor as request 3 in edit mode with the pair and its index; the index comes
     * back in the result to say which slot to replace. Here bindingDisabled is set only on the
     * path that starts the activity directly.
     */
    private void editTask(int position) {
        try {
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(hostActivity.getContext(), CreateTaskActivity.class));
            intent.putExtra("EDIT_TASK", 1);
            intent.putExtra("FOLDER_PAIR", folderPairs.get(position));
            intent.putExtra("TASK_INDEX", position);
            intent.putExtra("HostInfo", (Parcelable) host);
            if (launcher != null) {
                launcher.showCreateTaskNow(3, intent);
            } else {
                bindingDisabled = true;
                final Activity parent = hostActivity.getActivity();
                parent.startActivityForResult(intent, 3);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // ////////////////////////Events from sub activities//////////////////////

    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Drives the new-task chain. The direction chosen in the new-task dialog decides the
        // order: HostToAndroid and TwoWay browse the host first (request 0), then local (1), then
        // create (2); AndroidToHost browses local first, then host, then create. Each browser
        // result is stored as a create path in SyncSettings before the next step starts.
        final Context context = hostActivity.getContext();
        if (requestCode == 0) {
            // Chose a host folder
            if (resultCode == Activity.RESULT_OK) {

                // A cancelled or empty host-folder result ends the chain here with no toast,
                // unlike the local-folder step.
                if (data != null) {
                    SyncSettings.setCreateHostPath(context, data.getStringExtra("SELECTED_FOLDER"));
                    SyncDirection dir = SyncSettings.getCreateDirection(context);
                    // With HostToAndroid or TwoWay the host was browsed first, so the local folder
                    // comes next; with AndroidToHost the local folder is already set, so the
                    // editor opens.
                    if (dir == SyncDirection.HostToAndroid || dir == SyncDirection.TwoWay) {
                        // Ask the ui to start browsing local folders
                        browseLocalFolder();
                    } else {
                        // create a new task now
                        startCreateTask();
                    }
                }
            }
        } else if (requestCode == 1) {
            // Chose a local folder
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    SyncSettings.setCreateLocalPath(context, data.getStringExtra("SELECTED_FOLDER"));
                    SyncDirection dir = SyncSettings.getCreateDirection(context);
                    // HostToAndroid and TwoWay reach this step second, so both paths are now set;
                    // AndroidToHost arrives here first and still needs a host folder.
                    if (dir == SyncDirection.HostToAndroid || dir == SyncDirection.TwoWay) {
                        // create a new task now
                        startCreateTask();
                    } else {
                        // Ask the ui to start browsing host folders
                        browseHostFolder();
                    }
                }
            } else {
                Toast.makeText(context, R.string.task_canceled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // The new pair is appended, the host is saved, and the full list for hostName is
                // rewritten so stored order equals list order.
                if (data != null) {
                    Toast.makeText(context, R.string.task_created, Toast.LENGTH_SHORT).show();
                    FolderPair pair = data.getParcelableExtra("FOLDER_PAIR");
                    folderPairs.add(pair);
                    SyncSettings.saveHost(context, host);
                    FolderPairDatabase.replaceFolderPairs(context, hostName, folderPairs);
                }
            } else {
                Toast.makeText(context, R.string.task_canceled, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 3) {
            // Edited an existing task
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Toast.makeText(context, R.string.task_edited, Toast.LENGTH_SHORT).show();
                    // A missing index falls back to 0, the first pair.
                    int index = data.getIntExtra("TASK_INDEX", 0);

                    FolderPair oldPair = folderPairs.get(index);
                    FolderPair pair = data.getParcelableExtra("FOLDER_PAIR");

                    // Nothing is written when the editor returned an equal pair.
                    if (!pair.equals(oldPair)) {
                        FolderPairDatabase.updateFolderPair(context, pair);

                        // A change of direction or of either path leaves the old pair's two-way
                        // file and folder entries stale, so they are removed; changes to other
                        // fields keep them.
                        if (pair.getDirection() != oldPair.getDirection()
                                || !pair.getHostPath().equals(oldPair.getHostPath())
                                || !pair.getLocalPath().equals(oldPair.getLocalPath())) {
                            FolderPairDatabase.deleteTwoWayFiles(context, oldPair);
                            FolderPairDatabase.deleteTwoWayFolders(context, oldPair);
                        }

                        folderPairs.set(index, pair);
                    }
                    // The host is saved even when the pair is unchanged.
                    SyncSettings.saveHost(context, host);
                }
            } else {

                Toast.makeText(context, R.string.edit_canceled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the market communication failure toast.
     */
    private void showMarketError(View view) {
        if (wifiService != null) {
        }
        Toast.makeText(hostActivity.getContext(), hostActivity.getContext().getString(R.string.market_communication_failed),
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onHostsListed(List<HostInfo> hosts) {
        // host lists are ignored while dialog 10 is showing
        if (dialogState.getShownDialogId() == 10)
            return;
        try {
            dialogState.dismissDialog();
            // An empty list, or one whose first entry is null, counts as no hosts found and opens
            // dialog 20.
            if (hosts.size() == 0 || hosts.get(0) == null) {
                handleDialogId(20);
            } else if (hosts.size() >= 1) {
                // create an AlertDialog with the results
                this.hosts = hosts;
                // Sorting uses HostInfo's natural order, so HostInfo must be Comparable. Sorting
                // before appending null keeps the null last, where showHostPickerDialog labels it
                // as the manual host entry. The caller's list object itself is sorted, extended
                // and kept.
                Collections.sort(this.hosts);
                this.hosts.add(null);
                handleDialogId(21);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public synchronized void onHostFound(HostInfo candidate) {
        // The method is synchronized, so concurrent discovery callbacks cannot interleave dialog
        // changes and connections on this object. A null candidate opens dialog 20, the same one
        // used for an empty listing.
        try {
            dialogState.dismissDialog();
            if (candidate == null) {
                handleDialogId(20);
            } else {
                connectToHost(candidate);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * A null host, such as the manual entry from the picker, opens dialog 10. Otherwise the stored
     * password is checked; on success the host, its name and its pairs become current. On failure
     * the host is still kept so dialog 7 can ask for its password.
     */
    private void connectToHost(HostInfo host) throws NoSuchAlgorithmException, CustomException {
        dialogState.dismissDialog();
        if (host == null) {

            handleDialogId(10);

        } else {
            // NoSuchAlgorithmException and CustomException from getting or checking the password
            // pass to the caller.
            String password = SyncSettings.getPassword(host, wifiService);

            if (host.checkPassword(hostActivity.getContext(), password)) {
                // password is valid
                this.host = host;
                // describeAsString becomes the database key, so a host must describe itself the
                // same way each time for its pairs to load.
                this.hostName = this.host.describeAsString();
                loadFolderPairs(hostName);
                refreshList();
            } else {
                // need password
                this.host = host;
                handleDialogId(7);
            }
        }

    }

    @Override
    public void onHostState(HostInfo host, boolean unlocked) {
        // Same outcome as connectToHost when the lock state is already known, with no password
        // check here.
        if (unlocked) {
            this.host = host;
            this.hostName = this.host.describeAsString();
            loadFolderPairs(hostName);
            refreshList();
        } else {
            this.host = host;
            handleDialogId(7);
        }
    }

    /**
     * Builds and shows the dialog for the given id.
     */
    @Override
    public boolean handleDialogId(int id) {
        // The superclass gets the first chance at every id; only ids it does not handle reach the
        // switch. result is set only by the cases below, so it stays false for ids the superclass
        // handled, for unknown ids and when building a dialog throws.
        boolean result = false;

        try {
            if (!super.handleDialogId(id)) {
                switch (id) {
                    case 21:
                        result = showHostPickerDialog(id);
                        break;
                    case 22:
                        result = showNoTasksDialog(id);
                        break;
                    case 23:
                        result = showMarketErrorDialog(id);
                        break;
                    case 24:
                        result = showMarketOutOfDateDialog(id);

                        break;
                    case 29:
                        result = showMarketUnavailableDialog(id);
                        break;
                    case 30:
                        result = showMarketBillingDialog(id);
                        break;
                    case 31:
                        result = showMarketSuccessDialog(id);
                        break;
                    case 37:
                        result = showNewTaskDialog(id);
                        break;
                    case 38:
                        result = showNewTaskDialogWithoutDefault(id);
                        break;
                }

            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return result;
    }

    @Override
    protected void onHostServiceReady() {
        // A host already set, for example from restored state, is reconnected directly instead of
        // scanning.
        if (this.host != null) {
            try {
                try {
                    connectToHost(host);
                } catch (CustomException e) {
                    SyncNotifier.handleException(e);
                }
            } catch (NoSuchAlgorithmException e) {
                Logger.logException(e);
            }
        } else {
            // A listing already in progress only reshows dialog 18 without asking for a new scan.
            if (wifiService.isListingHosts()) {
                handleDialogId(18);
            } else {
                WifiManager wifi = (WifiManager) wifiService.getSystemService(Context.WIFI_SERVICE);
                if (wifi.isWifiEnabled() == true || WifiApChecker.isHotspotEnabled(wifi) == true) {
                    // Wi-Fi switched on with a null SSID opens dialog 26; a hotspot with Wi-Fi off
                    // skips this check and goes on to scan.
                    if (wifi.isWifiEnabled() == true && wifi.getConnectionInfo().getSSID() == null) {
                        handleDialogId(26);
                    } else {

                        // A scan starts only when dialog 18 is already up or no dialog is shown
                        // (-1); with any other dialog open nothing happens, so that dialog is not
                        // replaced.
                        if (dialogState.getShownDialogId() == 18) {
                            handleDialogId(18);
                            wifiService.requestHostScan();
                        } else if (dialogState.getShownDialogId() == -1) {
                            handleDialogId(18);
                            wifiService.requestHostScan();
                        }
                    }
                } else {
                    // Neither Wi-Fi nor a hotspot is on, so dialog 25 opens.
                    handleDialogId(25);

                }
            }
        }
    }

    @Override
    protected void onHostServiceLost() {
    }

    // //MESSAGE BOXES

    private boolean showHostPickerDialog(int id) {

        // Labels each host as hostname - username and the trailing null as the manual host entry;
        // when hosts is null a single placeholder item is shown, and picking it does nothing.
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CharSequence[] list = null;
        if (hosts != null) {
            list = new CharSequence[hosts.size()];
            for (int i = 0; i < hosts.size(); i++) {
                String line = "";
                if (hosts.get(i) != null) {
                    line = String.format("%s - %s", hosts.get(i).getHostname(), hosts.get(i).getUserName());
                    list[i] = line;
                } else {
                    line = context.getString(R.string.manual_host);
                    list[i] = line;
                }

            }
        } else {
            list = new CharSequence[] {
                    "test"
            };
        }

        builder.setTitle(context.getString(R.string.pick_library));
        // Item 0 starts checked. A pick connects to that entry, so choosing the null entry makes
        // connectToHost open dialog 10.
        builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialogState.dismissDialog();

                try {
                    if (hosts != null) {
                        connectToHost(hosts.get(which));
                    }

                } catch (CustomException e) {
                    SyncNotifier.handleException(e);
                } catch (NoSuchAlgorithmException e) {
                    Logger.logException(e);
                }

            }
        });

        // Cancelling dismisses the picker and asks the host activity to refresh.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });
        dialogState.showDialog(id, builder.create());
        return true;
    }

    /**
     * No-tasks prompt: declining or cancelling refreshes the host activity, while accepting starts
     * the new-task flow through createTask, which opens dialog 37.
     */
    private boolean showNoTasksDialog(int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setMessage(R.string.need_task_message);
        alertDialog.setTitle(R.string.need_task_title);
        alertDialog.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });
        alertDialog.setPositiveButton(R.string.create_task, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogState.dismissDialog();
                createTask();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialogState.dismissDialog();
                hostActivity.refresh();
            }
        });

        dialogState.showDialog(id, alertDialog.create());
        return true;
    }

    /**
     * Builds new-task dialog 37 with a name field and a direction spinner; Create stores both and
     * starts the folder browsing chain.
     */
    @SuppressLint("NewApi")
    private boolean showNewTaskDialog(final int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.new_task);

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.new_task_dialog, null);
        final Spinner directionSpinner = (Spinner) view.findViewById(R.id.taskdirection);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(hostActivity.getContext(),
                R.array.sync_directions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        directionSpinner.setAdapter(adapter);
        // A new task starts with the default direction chosen in settings.
        directionSpinner.setSelection(SyncSettings.getDirection(context).ordinal());
        final EditText nameEdit = (EditText) view.findViewById(R.id.taskname);
        alert.setView(view);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialogState.dismissDialog();
            }
        });
        alert.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialogState.dismissDialog();
                // The spinner position indexes SyncDirection.values() directly, so the entries of
                // R.array.sync_directions must follow the enum's order.
                SyncDirection value = SyncDirection.values()[directionSpinner.getSelectedItemPosition()];
                final String taskName = nameEdit.getText().toString();

                // Name and direction go into SyncSettings, where handleActivityResult reads the
                // direction to order the browse steps.
                SyncSettings.setCreateTaskName(hostActivity.getContext(), taskName);
                SyncSettings.setCreateDirection(hostActivity.getContext(), value);
                // TwoWay starts with the host folder like HostToAndroid; handleActivityResult then
                // asks for the local folder.
                switch (value) {
                    case HostToAndroid:
                        // Ask the ui to start browsing host folders
                        browseHostFolder();
                        break;
                    case AndroidToHost:
                        // Ask the ui to start browsing local folders
                        browseLocalFolder();
                        break;
                    case TwoWay:
                        // Ask the ui to start browsing host folders
                        browseHostFolder();
                        break;
                    default:
                        break;
                }
            }
        });

        final AlertDialog dialog = alert.create();
        // Where dialogs have a show listener, Create starts disabled, so an empty name cannot be
        // submitted before any text is typed.
        if (Features.supportsDialogShowListener()) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            });
        }
        // Each edit enables or disables Create by whether the text is empty; getButton returns the
        // button only once the dialog is shown, which typing implies.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("")) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        dialogState.showDialog(id, dialog);
        return true;
    }

    /**
     * Builds dialog 38, the same as dialog 37 except that the spinner keeps its first entry
     * instead of the default direction from SyncSettings.
     */
    @TargetApi(8)
    private boolean showNewTaskDialogWithoutDefault(final int id) {
        final Context context = hostActivity.getContext();
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.new_task);

        LayoutInflater factory = LayoutInflater.from(context);
        final View view = factory.inflate(R.layout.new_task_dialog, null);
        final Spinner directionSpinner = (Spinner) view.findViewById(R.id.taskdirection);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(hostActivity.getContext(),
                R.array.sync_directions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        directionSpinner.setAdapter(adapter);
        final EditText nameEdit = (EditText) view.findViewById(R.id.taskname);
        alert.setView(view);

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialogState.dismissDialog();
            }
        });
        alert.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialogState.dismissDialog();
                // Same position-to-enum mapping and SyncSettings hand-off as in showNewTaskDialog.
                SyncDirection value = SyncDirection.values()[directionSpinner.getSelectedItemPosition()];
                final String taskName = nameEdit.getText().toString();

                SyncSettings.setCreateTaskName(hostActivity.getContext(), taskName);
                SyncSettings.setCreateDirection(hostActivity.getContext(), value);
                switch (value) {
                    case HostToAndroid:
                        // Ask the ui to start browsing host folders
                        browseHostFolder();
                        break;
                    case AndroidToHost:
                        // Ask the ui to start browsing local folders
                        browseLocalFolder();
                        break;
                    case TwoWay:
                        // Ask the ui to start browsing host folders
                        browseHostFolder();
                        break;
                    default:
                        break;
                }
            }
        });

        final AlertDialog dialog = alert.create();
        // Create starts disabled where show listeners are supported, as in dialog 37.
        if (Features.supportsDialogShowListener()) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            });
        }
        // Same empty-name check as in dialog 37.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("")) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        // Shown through dialogState under its id, like the other dialogs built here.
        dialogState.showDialog(id, dialog);

        return true;
    }

}
