/*
 * Makes a PreferenceFragment a PreferenceHost. Its context is the hosting activity, and refresh
 * finishes that whole activity. handleResult navigates back when hosted by Launcher, then passes
 * the result to the target fragment.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.valrezo.FolderSync.ui.PreferenceHost;

public class BasePreferenceFragment extends PreferenceFragment implements PreferenceHost
{
	@Override
	public void refresh() 
	{
		getActivity().finish();
	}

	@Override
	public Context getContext() 
	{
		return getActivity();
	}
	
	@Override
	public void handleResult(int resultCode, Intent data)
	{
		try
		{
			Activity activity = getActivity();
			if (activity instanceof Launcher)
			{
				Launcher main = (Launcher)activity;
				main.goBack();
			}
			// If no target fragment was set, the exception is swallowed and the result is dropped.
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
		}
		catch (Exception e)
		{
		}
	}
}
