/*
 * Makes a plain Activity an ActivityHost. It serves as its own context and activity, refresh
 * closes it, and handleResult hands the result code and data to the caller.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valrezo.FolderSync.ui.ActivityHost;

public class BaseActivity extends Activity implements ActivityHost
{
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
	public Activity getActivity()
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
