/*
 * Shows the Wi-Fi sync screen as a flat list of host, task, folder and file rows with progress
 * bars, and sends start and stop requests to WiFiService. When the host service is ready, saved
 * hosts are applied again or a host scan is requested; listed hosts get a password check, and each
 * unlocked host becomes a row carrying its stored folder pairs. Sync callbacks then update the
 * progress of these rows, from a full SyncReport or one task, folder or file at a time. After each
 * change refreshView rebuilds visibleItems, the list the adapter shows. Forced refreshes always
 * redraw, while other refreshes are limited to one per 500 ms by a static timer and flag.
 * initState and createView must run before the first refresh, since they create the lists and the
 * root view it uses.
 */
package com.valrezo.FolderSync.WiFi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrezo.FolderSync.ui.ListViewHost;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;
import com.valrezo.tools.WifiApChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiSyncFragment extends HostDiscoveryDialogs implements SyncCallback {
    /**
     * Static, so every instance shares this one timer and the refreshScheduled flag that it
     * clears.
     */
    private static volatile Timer refreshTimer = new Timer();
    /**
     * Set while a throttled refresh window is open; RefreshResetTask clears it 500 ms later. Any
     * refreshView(false) call made while it is set is dropped rather than queued.
     */
    private static volatile boolean refreshScheduled = false;
    /**
     * Set when the adapter is first created in refreshView; getView inflates new rows with it, so
     * rows can only be built after that.
     */
    private static LayoutInflater inflater = null;
    /**
     * Created on the first refreshView; null means the list has not been bound yet.
     */
    private SyncStatusAdapter adapter = null;
    private boolean paused = false;
    /**
     * Hosts that passed the password check, in the order they were added; this is what startSync
     * sends. Null until a scan result or a restored state arrives, and onHostServiceReady scans
     * again only while it is null.
     */
    private List<HostInfo> hosts = null;
    /**
     * Top-level rows; a host gets one only if its label is stored in FolderPairDatabase.
     */
    private ArrayList<HostStatusItem> hostItems = null;
    /**
     * Filled by addHost under the host's description string.
     */
    private Map<String, HostStatusItem> hostItemsByName = new HashMap<>();

    private ArrayList<SyncStatusItem> visibleItems = null;
    /**
     * When false, applyHosts only redraws the list and skips reloading tasks and password checks.
     * It starts true and becomes false after the first applyHosts or after restoreState of hosts.
     */
    private volatile boolean needsHostRefresh = true;
    volatile List<HostInfo> pendingHosts = null;
    private View rootView = null;
    /**
     * Found on the first setStatus call and kept after that.
     */
    TextView statusText = null;

    public WiFiSyncFragment(ListViewHost activity) {
        this.hostActivity = activity;
    }


    /**
     * Both lists are created before restoreState runs, so the restored hostItems replace the empty
     * one. The lists must exist before any refreshView call.
     */
    public void initState (Bundle savedInstanceState) {
        Context context = this.hostActivity.getContext();

        hostItems = new ArrayList<>();
        visibleItems = new ArrayList<>();

        SyncStatusItem.loadBitmaps(context);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    /**
     * Also marks the screen as paused; the flag is saved and restored with the state.
     */
    @Override
    public void dismissDialog() {
        super.dismissDialog();
        paused = true;
    }

    @Override
    public void saveState(Bundle out) {
        super.saveState(out);
        // The cast holds because hosts is always built as an ArrayList, or read back from a bundle
        // as one.
        out.putParcelableArrayList("HOST_INFO", (ArrayList<HostInfo>) hosts);
        out.putParcelableArrayList("SYNC_ITEMS", hostItems);
        out.putBoolean("WAS_PAUSED", paused);
        // The host that onHostState last reported as locked, kept so its password dialog can be
        // shown again.
        out.putParcelable("LOCKED_HOST", host);
    }

    @Override
    public void restoreState(Bundle in) {
        super.restoreState(in);
        hosts = in.getParcelableArrayList("HOST_INFO");
        hostItems = in.getParcelableArrayList("SYNC_ITEMS");
        paused = in.getBoolean("WAS_PAUSED");
        host = in.getParcelable("LOCKED_HOST");
        // Hosts restored from a saved state are reused as they are, so the next applyHosts redraws
        // the list instead of scanning again; a state saved before the scan ended has none.
        needsHostRefresh = hosts == null;
    }

    // Re-allows throttled list refreshes once the delay has passed.
    public static class RefreshResetTask extends TimerTask {
        @Override
        public void run() {
            refreshScheduled = false;
        }
    }

    /**
     * Must run before setStatus and refreshView, since both look up views under rootView.
     */
    public View createView(LayoutInflater inflater, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sync_activity, null);
        setupNavigationButtons(hostActivity.getContext(), rootView);
        setStatus(hostActivity.getContext().getString(R.string.status_default));
        return rootView;
    }

    /**
     * With now set, the list is always redrawn and no throttle window opens. Without it, a redraw
     * happens only if no window is open, and then a new 500 ms window opens. Three onFileBytes
     * calls within 500 ms therefore redraw once, and the last values show only at the next redraw.
     */
    private void refreshView (boolean now) {
        if (!refreshScheduled || now) {
            if (!now) {
                refreshScheduled = true;
                refreshTimer.schedule (new RefreshResetTask(), 500);
            }

            Context context = hostActivity.getContext();

            // Each host has a row; a visible host adds the task rows that its open state shows.
            // The adapter wraps this same list object, so it is cleared and refilled here, never
            // replaced.
            visibleItems.clear();
            for (HostStatusItem item : hostItems) {
                visibleItems.add(item);
                if (item.isVisible()) {
                    visibleItems.addAll(item.getFlatItems());
                }
            }

            // The first call also binds the adapter, wires the start and stop buttons and styles
            // the list; later calls only tell the adapter its list changed.
            if (adapter == null) {
                inflater = LayoutInflater.from(context);
                adapter = new SyncStatusAdapter(context, R.layout.sync_row, R.id.sync_text, visibleItems);
                hostActivity.setAdapter(adapter);

                Button startButton = (Button) rootView.findViewById(R.id.start_sync_image);
                Button stopButton = (Button) rootView.findViewById(R.id.stop_sync_button);

                startButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startSync();
                    }
                });

                stopButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        stopSync(v);
                    }
                });

                ListView listView = hostActivity.getListView();

                listView.setDivider(null);
                listView.setSelector(R.drawable.list_selector_background);

            } else {
                adapter.notifyDataSetChanged();
            }

            // Before the service connects, the start and stop controls keep their current
            // visibility.
            if (wifiService != null) {
                boolean syncing = wifiService.isSyncing();

                if (syncing) {
                    showRunningControls();
                } else {
                    showIdleControls();
                }
            }
        }
    }

    private void startSync() {
        Context context = hostActivity.getContext();
        WiFiService.startSync(context, hosts);
    }

    /**
     * The view argument is not read; the service is only asked to cancel.
     */
    private void stopSync(View view) {
        wifiService.requestCancelSync();
    }

    private void showRunningControls() {
        View layout = rootView.findViewById(R.id.stop_sync);
        if (layout != null) layout.setVisibility(View.VISIBLE);

        layout = rootView.findViewById(R.id.start_sync);
        if (layout != null) layout.setVisibility(View.GONE);

        layout = rootView.findViewById(R.id.status_bar_text);
        if (layout != null) layout.setVisibility(View.VISIBLE);
    }

    private void showIdleControls() {
        View layout = rootView.findViewById(R.id.stop_sync);
        if (layout != null) layout.setVisibility(View.GONE);

        layout = rootView.findViewById(R.id.start_sync);
        if (layout != null) layout.setVisibility(View.VISIBLE);

        layout = rootView.findViewById(R.id.status_bar_text);
        if (layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * rootView must already exist, so createView must have run.
     */
    private void setStatus (String statusStr) {
        if (statusText == null) {
            statusText = (TextView) rootView.findViewById(R.id.status_text);
        }
        statusText.setText(statusStr);
    }

    /**
     * pos indexes visibleItems, which is the adapter's own list, so it matches the tapped row.
     * Toggling changes which child rows are shown, so the refresh is forced rather than throttled.
     */
    protected void onListItemClick(android.widget.ListView listView, View view, int pos, long id) {
        SyncStatusItem item = this.visibleItems.get(pos);

        if (item instanceof HostStatusItem) {
            ((HostStatusItem) item).toggleOpen();
        } else if (item instanceof TaskStatusItem) {
            ((TaskStatusItem) item).toggleOpen();
        } else if (item instanceof FolderStatusItem) {
            ((FolderStatusItem) item).toggleOpen();
        }

        refreshView(true);
    }

    @Override
    public void onHostsListed(List<HostInfo> newHosts) {
        try {
            dialogState.dismiss();
            // An empty result, or one whose first entry is null, goes to dialog 20 instead of
            // applyHosts.
            if (newHosts.size() == 0 || newHosts.get(0) == null) {
                handleDialogId(20);
            } else {
                applyHosts(newHosts);
            }
        } catch (Exception e) {
            Logger.logException (e);
        }
    }

    @Override
    public void onHostFound(HostInfo newHost) {
    }

    /**
     * On the first call, hosts and hostItems are reset and the folder pairs of every listed host
     * are counted from the database. With none at all, dialog 27 is shown and the method returns.
     * Otherwise a password check is sent for each host, and rows appear later as onHostState adds
     * unlocked hosts.
     */
    private void applyHosts(List<HostInfo> newHosts) {
        if (needsHostRefresh) {
            needsHostRefresh = false;
            hosts = new ArrayList<HostInfo>();
            hostItems.clear();

            int numTasks = 0;
            for (HostInfo host : newHosts) {
                String hostLabel = host.describeAsString();
                List<FolderPair> pairs = FolderPairDatabase.loadFolderPairs(wifiService, hostLabel);
                numTasks += pairs.size();
            }

            // This return also skips the syncing check below.
            if (numTasks == 0) {
                handleDialogId(27);
                return;
            }

            for (HostInfo host : newHosts) {
                wifiService.requestPasswordCheck(host);
            }
        } else {
            refreshView(true);
        }

        // If the screen attaches while a sync is already running, it shows the refreshing dialog
        // and asks the service to send the sync's progress so far.
        if (wifiService.isSyncing()) {
            handleDialogId(33);
            wifiService.requestProgressRefresh();
        }
    }

    /**
     * An unlocked host is added and shown at once; a locked one is stored in host, and dialog 7 is
     * shown for it.
     */
    @Override
    public void onHostState(HostInfo host, boolean unlocked) {
        if (unlocked) {
            addHost(host);
            refreshView(true);
        } else {
            this.host = host;
            handleDialogId(7);
        }
    }

    /**
     * Every host reported here is added to hosts, even one with no stored tasks, but only a host
     * whose label is in the database gets a row. Its task rows start open or closed to match the
     * host row.
     */
    private void addHost(HostInfo host) {
        Context context = hostActivity.getContext();
        hosts.add(host);

        List<String> dbHosts = FolderPairDatabase.listHostnames(context);
        String hostLabel = host.describeAsString();

        if (dbHosts.contains(hostLabel)) {
            HostStatusItem item = new HostStatusItem(host);
            hostItems.add(item);
            hostItemsByName.put(hostLabel, item);
            List<FolderPair> pairs = FolderPairDatabase.loadFolderPairs(context, hostLabel);
            for (FolderPair pair : pairs) {
                item.addTask(new TaskStatusItem(pair, item.isOpen()));
            }
        }
    }


    /**
     * The checks run in order: reuse known hosts, wait on a scan already running (dialog 18),
     * Wi-Fi and hotspot both off (dialog 25), Wi-Fi on with a null SSID (dialog 26). Otherwise a
     * new scan starts only if dialog 18 or no dialog (-1) is showing; with any other dialog open,
     * nothing happens.
     */
    @Override
    protected void onHostServiceReady() {
        try {
            if (hosts != null) {
                applyHosts(hosts);
            } else if (wifiService.isListingHosts()) {
                handleDialogId(18);
            } else {
                WifiManager wifiMan = (WifiManager) wifiService.getSystemService(Context.WIFI_SERVICE);

                if (!wifiMan.isWifiEnabled() && !WifiApChecker.isHotspotEnabled(wifiMan)) {
                    handleDialogId(25);
                } else if (wifiMan.isWifiEnabled() && (wifiMan.getConnectionInfo().getSSID() == null)) {
                    handleDialogId(26);
                } else if (dialogState.getShownDialogId() == 18) {
                    handleDialogId(18);
                    wifiService.requestHostScan();
                } else if (dialogState.getShownDialogId() == -1) {
                    handleDialogId(18);
                    wifiService.requestHostScan();
                }

            }
        } catch (Exception e) {
            Logger.logException (e);
        }
    }

    @Override
    protected void onHostServiceLost() {
    }

    /**
     * Rebuilds folder and file rows from a whole report. Each host's progress is reset first, then
     * each task is compared with every pair in the report, and a matching task gets all of that
     * pair's directories and files added.
     */
    @Override
    public void onSyncStatus(SyncReport report) {
        setStatus(report.status);

        for (HostStatusItem item : hostItems) {
            item.resetProgress();

            for (TaskStatusItem task : item.getTasks()) {
                for (FolderPair pair : report.dirsByPair.keySet()) {
                    if (task.matchesPair(pair)) {

                        for (DirSyncInfo dsi : report.dirsByPair.get(pair)) {
                            // A new folder row is visible only when its host and task rows are
                            // both open, and a file row also needs its folder open.
                            FolderStatusItem folderItem = new FolderStatusItem(dsi, (item.open && task.open));
                            task.addFolder(folderItem);
                            for (FileSyncInfo fsi : report.filesByDir.get(dsi)) {
                                FileStatusItem fileItem = new FileStatusItem(fsi, item.isOpen() && task.isOpen() && folderItem.isOpen());
                                // The ratio is taken in double and truncated, so 999 of 1000 bytes
                                // gives 99; a zero size leaves the progress as it was made.
                                if (fsi.size != 0)
                                    fileItem.progress = (int) (((double)fsi.bytesDone / (double)fsi.size) * 100);
                                folderItem.addFile(fileItem);
                            }
                            if (dsi.size != 0)
                                folderItem.progress = (int) (((double)dsi.bytesDone / (double)dsi.size) * 100);
                        }

                        // Percent of the task's bytes done: 300/1200 gives 25.
                        if (pair.totalBytes != 0)
                            task.progress = (int) (((double)pair.bytesDone / (double)pair.totalBytes) * 100);
                        // The report's totals are copied into the task's own pair, which later
                        // callbacks and the checkbox also use.
                        task.getPair().bytesDone = pair.bytesDone;
                        task.getPair().totalBytes = pair.totalBytes;
                    }
                }
            }

            item.updateProgress();
        }

        // Closes whichever dialog is showing, such as the refreshing dialog 33 opened by
        // applyHosts.
        dialogState.dismiss();
        refreshView(true);
    }

    @Override
    public void onReset() {
        for (HostStatusItem item : hostItems) {
            item.resetProgress();
        }
        setStatus(hostActivity.getContext().getString(R.string.status_default));
        refreshView(true);
    }

    @Override
    public void onHostStarted(String hostLabel) {
        for (HostStatusItem host : hostItems) {
            // The label is compared with each host's description, and the first match opens
            // that host so all its tasks show.
            if (host.matchesDescription(hostLabel)) {
                host.open();
                refreshView(false);
                return;
            }
        }
    }

    @Override
    public void onTaskStart(String hostLabel, FolderPair pair) {
        // The host is matched by getLabel equality, while the other callbacks use
        // matchesDescription. Only a throttled redraw follows, and no state changes.
        for (HostStatusItem item : hostItems) {
            if (item.getLabel().equals(hostLabel)) {
                TaskStatusItem task = item.getTaskById(pair.getSyncId());
                if (task != null) {
                    refreshView(false);
                    return;
                }
            }
        }

        return;
    }

    @Override
    public void onFolderStart(String hostLabel, FolderPair pair, DirSyncInfo dirSyncInfo) {
        // Adds one folder row under the matching task; if the host or task is not found, nothing
        // is drawn.
        for (HostStatusItem item : hostItems) {
            if (item.matchesDescription(hostLabel)) {
                TaskStatusItem task = item.getTaskById(pair.getSyncId());
                if (task != null) {
                    task.addFolder(new FolderStatusItem(dirSyncInfo, item.open && task.open));
                    refreshView(false);
                    return;
                }
            }
        }

        return;
    }

    @Override
    public void onFileStart(String hostLabel, FolderPair pair, DirSyncInfo dirSyncInfo, FileSyncInfo fileSyncInfo) {
        for (HostStatusItem item : hostItems) {
            if (item.matchesDescription(hostLabel)) {
                TaskStatusItem task = item.getTaskById(pair.getSyncId());
                if (task != null) {
                    FolderStatusItem folder = task.getFolder(dirSyncInfo.path);
                    if (folder != null) {
                        FileStatusItem newFile = new FileStatusItem(fileSyncInfo, item.isOpen() && task.isOpen() && folder.isOpen());
                        if (fileSyncInfo.size != 0)
                            newFile.progress = (int) (100L * fileSyncInfo.bytesDone / fileSyncInfo.size);
                        folder.addFile(newFile);
                        refreshView(false);
                        return;
                    }
                }
            }
        }

        return;
    }

    /**
     * Progress is taken from the bytesDone fields of fsi, dirSyncInfo and pair, and the file,
     * folder and task bars are all updated in one pass.
     */
    @Override
    public void onFileBytes(String hostLabel, FolderPair pair, DirSyncInfo dirSyncInfo, FileSyncInfo fsi, long fileBytes) {
        for (HostStatusItem item : hostItems) {
            if (item.matchesDescription(hostLabel)) {
                TaskStatusItem task = item.getTaskById(pair.getSyncId());
                if (task != null) {
                    FolderStatusItem folder = task.getFolder(dirSyncInfo.path);
                    if (folder != null) {
                        FileStatusItem currentFile = folder.getFile(fsi.path);
                        // A file with no row yet moves the search on to the next host, so no
                        // redraw happens for this call.
                        if (currentFile == null) continue;

                        if (fsi.size != 0)
                            currentFile.progress = (int) (100L * fsi.bytesDone / fsi.size);
                        if (dirSyncInfo.size != 0)
                            folder.progress = (int) (100L * dirSyncInfo.bytesDone / dirSyncInfo.size);
                        if (pair.totalBytes != 0)
                            task.progress = (int) (100L * pair.bytesDone / pair.totalBytes);
                        task.getPair().bytesDone = pair.bytesDone;
                        task.getPair().totalBytes = pair.totalBytes;

                        item.updateProgress();

                        refreshView(false);

                        return;
                    }
                }
            }
        }

        return;
    }

    @Override
    public void onFileFinished(String hostLabel, FolderPair pair, DirSyncInfo dirSyncInfo, FileSyncInfo fileSyncInfo, int fileNumber, int fileCount) {

    }

    @Override
    public void onFolderFinished(String hostLabel, FolderPair pair, DirSyncInfo dirSyncInfo, int folderNumber, int folderCount) {

    }

    @Override
    public void onTaskFinished(String hostLabel, FolderPair pair, int taskNumber, int taskCount) {
        for (HostStatusItem item : hostItems) {
            if (item.matchesDescription(hostLabel)) {
                TaskStatusItem task = item.getTaskById(pair.getSyncId());
                if (task != null) {
                    // The task has finished, so its bar is shown as full, and the host row counts
                    // it as done even with nothing to move.
                    task.progress = 100;
                    // A task with zero total bytes gets 1 of 1, which lets the host row count it
                    // as complete.
                    task.getPair().bytesDone = task.getPair().totalBytes = Math.max(1, pair.totalBytes);
                    item.updateProgress();
                    refreshView(false);
                    return;
                }
            }
        }

        return;
    }

    @Override
    public void onHostFinished(String hostLabel) {
    }

    @Override
    public void onSyncDone() {
        // The forced refresh below switches the controls back to idle once the service reports
        // that it is not syncing.
        Toast.makeText(hostActivity.getContext(), hostActivity.getContext().getString(R.string.syncfinished), Toast.LENGTH_LONG).show();

        refreshView(true);
    }

    @Override
    public void onWarning(String warning) {
        // A warning replaces the status text until the next status update.
        setStatus(warning);
    }

    /**
     * Builds the no-tasks dialog (27) and the refreshing dialog (33) here, and hands the market
     * ids to their helpers. Any other id, or an exception while building a dialog, goes to the
     * superclass.
     */
    @Override
    public boolean handleDialogId (final int id) {
        Context context = hostActivity.getContext();

        try {
            switch (id) {
                case 23:
                    return showMarketErrorDialog(id);
                case 24:
                    return showMarketOutOfDateDialog(id);
                case 27:
                    final AlertDialog.Builder builderTasks = new AlertDialog.Builder(context);
                    builderTasks.setTitle(context.getString(R.string.no_tasks_found_title))
                            .setMessage(context.getString(R.string.no_tasks_found_message))
                            .setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick (DialogInterface dialog, int which) {
                                    // Both OK and cancel close the dialog and make the host
                                    // activity refresh.
                                    dialogState.dismiss();
                                    hostActivity.refresh();
                                }
                            }
                            )
                            .setOnCancelListener(new DialogInterface.OnCancelListener (){
                                @Override
                                public void onCancel (DialogInterface dialog) {
                                    dialogState.dismiss();
                                    hostActivity.refresh();
                                }
                            });
                    dialogState.showDialog(id, builderTasks.create());
                    return true;
                case 29:
                    return showMarketUnavailableDialog(id);
                case 30:
                    return showMarketBillingDialog(id);
                case 31:
                    return showMarketSuccessDialog(id);
                case 33:
                    // Indeterminate, since it waits only for the service's progress resend;
                    // onSyncStatus dismisses it, or cancelling does.
                    ProgressDialog syncingProgress = new ProgressDialog(context);
                    syncingProgress.setMessage(context.getString(R.string.refreshing_UI));
                    syncingProgress.setIndeterminate(true);
                    syncingProgress.setOnCancelListener(new DialogInterface.OnCancelListener (){
                        @Override
                        public void onCancel (DialogInterface dialog) {
                            dialogState.dismiss();
                            hostActivity.refresh();
                        }
                    });
                    dialogState.showDialog(id, syncingProgress);
                    return true;
            }
        } catch (Exception e) {
            Logger.logException(e);
            return super.handleDialogId(id);
        }
        return super.handleDialogId(id);
    }

    /**
     * Wraps visibleItems directly, so refreshView changes that list in place rather than giving
     * the adapter a new one.
     */
    private class SyncStatusAdapter extends ArrayAdapter<SyncStatusItem> {
        SyncStatusAdapter (Context context, int layout, int textId, ArrayList<SyncStatusItem> items) {
            super(context, layout, textId, items);
        }

        /**
         * Writes a task's enabled flag to the database on its own thread, so the click handler
         * does not wait on the write; errors are only logged.
         */
        private class FolderPairUpdater implements Runnable {
            boolean enabled;
            TaskStatusItem task;
            public FolderPairUpdater (TaskStatusItem task, boolean enabled) {
                this.enabled = enabled;
                this.task = task;
            }
            @Override
            public void run() {
                try {
                    FolderPair pair = task.getPair();
                    pair.setEnabled(enabled);
                    FolderPairDatabase.updateFolderPair(getContext(), pair);
                } catch (Exception e) {
                    Logger.logDebug(String.format("Exception updating folder pair: %s", e.toString()));
                }
            }
        }


        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            SyncStatusItem item;
            ViewHolder viewHolder;

            try {
                item = getItem(position);

                // New rows get a ViewHolder and a checkbox listener once; recycled rows reuse
                // both.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.sync_row, null);
                    viewHolder = new ViewHolder();
                    viewHolder.enabledBox = (CheckBox) convertView.findViewById(R.id.sync_enabled);
                    viewHolder.enabledBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v instanceof CompoundButton) {
                                CompoundButton b = (CompoundButton)v;
                                boolean checked = b.isChecked();

                                Object tagObj = b.getTag();

                                // The tag is the row's current item, and only task rows change a
                                // folder pair's enabled state.
                                if (tagObj == null) return;
                                if (!(tagObj instanceof TaskStatusItem)) return;
                                TaskStatusItem task = (TaskStatusItem)tagObj;

                                FolderPairUpdater updater = new FolderPairUpdater(task, checked);
                                Thread t = new Thread(updater);
                                t.start();
                            }
                        }
                    });

                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.sync_icon);
                    viewHolder.titleText = (TextView) convertView.findViewById(R.id.sync_text);
                    viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.sync_progress);
                    viewHolder.arrow = convertView.findViewById(R.id.iv_right_arrow);

                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // The tag is set on every bind because a recycled view may now show a different
                // item.
                viewHolder.enabledBox.setTag(item);
                viewHolder.titleText.setText(item.getLabel());
                viewHolder.titleText.setSelected(true);
                viewHolder.icon.setImageBitmap(SyncStatusItem.getIconBitmap(wifiService, item.iconNumber));
                viewHolder.progressBar.setProgress(item.progress);
                if (item.showsExpandArrow()) {
                    viewHolder.arrow.setVisibility(View.VISIBLE);
                } else
                    viewHolder.arrow.setVisibility(View.GONE);
                // Task rows show the checkbox instead of the icon only while no sync runs; during
                // a sync every row shows its icon.
                if (item instanceof TaskStatusItem && !wifiService.isSyncing()) {
                    FolderPair pair = ((TaskStatusItem)item).getPair();
                    viewHolder.enabledBox.setVisibility(View.VISIBLE);
                    viewHolder.enabledBox.setChecked(pair.isEnabled());
                    viewHolder.icon.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.enabledBox.setVisibility(View.INVISIBLE);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Logger.logException(e);
                // A row that fails to bind logs the exception and returns null to the list.
                return null;
            }

            return convertView;
        }

        /**
         * Caches a row's child views so that binding does not look them up again.
         */
        class ViewHolder {
            TextView titleText;
            ImageView icon;
            ProgressBar progressBar;
            CheckBox enabledBox;
            View arrow;
        }
    }
}
