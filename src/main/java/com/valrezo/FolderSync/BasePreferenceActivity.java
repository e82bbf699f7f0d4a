/*
 * Makes a PreferenceActivity a PreferenceHost. It serves as its own context and activity, refresh
 * closes it, and handleResult sets the result for the caller and then finishes.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.valrezo.FolderSync.ui.PreferenceHost;

public class BasePreferenceActivity extends PreferenceActivity implements PreferenceHost
{
	@Override
	public Activity getActivity()
	{
		return this;
	}
	
	@Override
	public void refresh() 
	{
		finish();
	}
	
	@Override
	public Context getContext()
	{
		return this;
	}
	
	@Override
	public void handleResult(int resultCode, Intent data)
	{
		
		// The result is set before finish so that it reaches the activity that started this one.
		setResult(resultCode, data);
		finish();
	}
}
