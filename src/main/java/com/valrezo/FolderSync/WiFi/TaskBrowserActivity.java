/*
 * An activity that routes its lifecycle to a HostTaskListFragment built around itself. The
 * launcher is attached in onCreate and the helper's view is set as content. Listening follows
 * start and stop, and the dialog follows resume and pause. A list tap opens the helper's task
 * menu, and activity results go to the helper.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.valrezo.FolderSync.BaseListActivity;

public class TaskBrowserActivity extends BaseListActivity
{
    private HostTaskListFragment browserHelper = new HostTaskListFragment(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The launcher is attached before createView, so the helper is ready when its view is
        // built.
        browserHelper.attachLauncher(savedInstanceState);

        LayoutInflater li = LayoutInflater.from(this);
        View v = browserHelper.createView(li, savedInstanceState);

        setContentView(v);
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

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        browserHelper.saveState(outState);
    }

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // The tapped row's list, view, position and id are passed straight through to choose which
        // task's menu appears.
        browserHelper.showTaskMenu(l, v, position, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result goes only to the helper; the base activity's onActivityResult is not called
        // here.
        browserHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
