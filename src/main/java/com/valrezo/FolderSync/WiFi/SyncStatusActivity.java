/*
 * An activity that hands its whole lifecycle to a WiFiSyncFragment built around itself. onCreate
 * restores state, builds the view through the helper and sets it as content. The start/stop and
 * resume/pause pairs call the helper's listening and dialog methods. Saving state and list clicks
 * go through the helper as well.
 */
package com.valrezo.FolderSync.WiFi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.valrezo.FolderSync.BaseListActivity;

public class SyncStatusActivity extends BaseListActivity
{
    /**
     * Made during field setup, before onCreate runs, so the helper already exists when the first
     * lifecycle call arrives.
     */
    private WiFiSyncFragment statusHelper = new WiFiSyncFragment(this);

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // State is restored before createView, so the view can be built from the restored state.
        statusHelper.initState(savedInstanceState);

        LayoutInflater li = LayoutInflater.from(this);
        View v = statusHelper.createView(li, savedInstanceState);

        setContentView(v);
    }

    public void onStart()
    {
        super.onStart();
        statusHelper.startListening();
    }

    public void onResume()
    {
        super.onResume();
        statusHelper.reshowDialog();
    }

    public void onPause()
    {
        super.onPause();

        statusHelper.dismissDialog();
    }

    public void onStop()
    {
        super.onStop();
        statusHelper.stopListening();
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        statusHelper.saveState(outState);
    }

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        statusHelper.onListItemClick(l, v, position, id);
    }
}
