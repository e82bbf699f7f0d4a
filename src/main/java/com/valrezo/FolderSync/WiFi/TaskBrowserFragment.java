/*
 * A list fragment that passes its lifecycle to a HostTaskListFragment made with this fragment.
 * onCreate attaches the launcher, and onCreateView returns the helper's view. The start/stop and
 * resume/pause pairs drive the helper's listening and dialog. Saved state, list taps (which open
 * the task menu) and activity results go to the helper after the base class has seen them.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrezo.FolderSync.BaseListFragment;

public class TaskBrowserFragment extends BaseListFragment
{
    private final HostTaskListFragment browserHelper = new HostTaskListFragment(this);

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Attached in onCreate, which the framework calls before onCreateView builds the view.
        browserHelper.attachLauncher(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return browserHelper.createView(inflater, savedInstanceState);
    }

    public void onStart()
    {
        super.onStart();
        browserHelper.startListening();
    }

    public void onResume()
    {
        super.onResume();

        browserHelper.reshowDialog();
    }

    public void onPause()
    {
        super.onPause();

        browserHelper.dismissDialog();
    }

    public void onStop()
    {
        super.onStop();
        browserHelper.stopListening();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        browserHelper.saveState(outState);
    }

    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        browserHelper.showTaskMenu(l, v, position, id);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The base fragment sees the result first, then the helper handles it with the same
        // request code, result code and data.
        browserHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
