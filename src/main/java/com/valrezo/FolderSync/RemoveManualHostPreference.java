/*
 * Preference whose dialog lists the manually added hosts as checkboxes and removes every checked
 * one when Remove is pressed. onPrepareDialogBuilder reloads the host list from SyncSettings each
 * time the dialog opens. The item listener records each toggle in selectedHosts, keyed by host,
 * and the positive button removes only the hosts whose last recorded state is checked. Any
 * exception while building is logged, and the builder still goes to the superclass.
 */
package com.valrezo.FolderSync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.valrezo.FolderSync.WiFi.HostInfo;
import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoveManualHostPreference extends DialogPreference {
    private Context context;

    /**
     * Hosts toggled in the current dialog, mapped to their latest checked state; a host checked
     * and then unchecked stays in the map with false.
     */
    private Map<HostInfo, Boolean> selectedHosts = new HashMap<HostInfo, Boolean>();
    /**
     * Holds the same order as the dialog items, so an item position indexes straight into it.
     */
    private List<HostInfo> hosts = null;
    
    public RemoveManualHostPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        try {
            hosts = SyncSettings.getManualHostList(context);
            // Every host starts unchecked, so ticks left from an earlier, cancelled dialog go too.
            selectedHosts.clear();

            final String[] hostLabels = new String[hosts.size()];
            boolean[] selectedItems = new boolean[hosts.size()];
            int pos = 0;
            for (HostInfo host : hosts) {
                hostLabels[pos] = host.describeAsString();
                selectedItems[pos] = false;
                pos++;
            }

            builder.setTitle(context.getString(R.string.manual_libraries)).setMultiChoiceItems(hostLabels, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                    // whichButton is the item position, the same index used to fill hostLabels.
                    HostInfo host = hosts.get(whichButton);
                    if(selectedHosts.containsKey(host)) {
                        selectedHosts.remove(host);
                    }
                    selectedHosts.put(host, isChecked);
                }
            }).setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Iterator<HostInfo> iter = selectedHosts.keySet().iterator();
                    while (iter.hasNext()) {
                        HostInfo host = iter.next();
                        // Entries with false are skipped, so a host that was ticked and then
                        // unticked is kept.
                        if(selectedHosts.get(host)) {
                            SyncSettings.removeManualHost(context, host);
                        }
                    }
                    // The removals are already done here; cancel only closes the dialog.
                    dialog.cancel();
                }
            }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            }).create();
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Runs even after a failure, so the dialog still opens with whatever the builder holds.
        super.onPrepareDialogBuilder(builder);
    }
}
