/*
 * A list fragment that passes its lifecycle to a WiFiSyncFragment created with this fragment.
 * State is restored in onCreate. The view comes from the helper in onCreateView, which the
 * framework calls after onCreate. onStart/onStop start and stop listening, and onResume/onPause
 * show and dismiss the helper's dialog. Saved state and list clicks also go to the helper after
 * the base class has handled them.
 */
package com.valrezo.FolderSync.WiFi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrezo.FolderSync.BaseListFragment;

public class SyncStatusFragment extends BaseListFragment
{
    private final WiFiSyncFragment statusHelper = new WiFiSyncFragment(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        statusHelper.initState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The container is not passed on; the helper builds its view from the inflater and saved
        // state alone.
        return statusHelper.createView(inflater, savedInstanceState);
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

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        statusHelper.saveState(outState);
    }

    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        statusHelper.onListItemClick(l, v, position, id);
    }
}
