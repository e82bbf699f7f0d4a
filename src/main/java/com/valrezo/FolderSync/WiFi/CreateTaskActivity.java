/*
 * Hosts the task-creation preference screen as an activity and hands every lifecycle step to one
 * TaskPreferences helper: setup and view building on create, state saving, showing the dialog
 * again on resume, dismissing it on pause, and folder-picker results.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.valrezo.FolderSync.BasePreferenceActivity;

public class CreateTaskActivity extends BasePreferenceActivity
{
    TaskPreferences delegate = new TaskPreferences(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setup gets the saved state before createView is called, the same order the fragment
        // version keeps.
        delegate.setup(savedInstanceState);
        setContentView(delegate.createView(LayoutInflater.from(this), savedInstanceState));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        delegate.saveState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        delegate.reshowDialog();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        delegate.dismissDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is passed on as is; the helper gets the request and result codes to decide
        // what applies.
        delegate.handleFolderResult(requestCode, resultCode, data);
    }
}
