/*
 * Fragment form of the task-creation screen, forwarding the same lifecycle steps as the activity
 * version to a TaskPreferences helper. The helper is built with this fragment and an optional
 * launching intent.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrezo.FolderSync.BasePreferenceFragment;

public class CreateTaskFragment
    extends BasePreferenceFragment
{
    private final TaskPreferences delegate;

    /**
     * The platform needs a public no-argument constructor to recreate a fragment, and this form
     * passes a null intent to the helper.
     */
    public CreateTaskFragment()
    {
        delegate = new TaskPreferences(this, null);
    }

    public CreateTaskFragment(Intent activityIntent)
    {
        delegate = new TaskPreferences(this, activityIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setup runs here, before onCreateView asks the helper for its view.
        delegate.setup(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return delegate.createView(inflater, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        delegate.reshowDialog();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        delegate.dismissDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The helper adds its own state after the base class has written to the same bundle.
        delegate.saveState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        delegate.handleFolderResult(requestCode, resultCode, data);
    }
}
