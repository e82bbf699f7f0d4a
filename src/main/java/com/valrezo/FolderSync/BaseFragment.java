/*
 * Makes a Fragment an ActivityHost. Its context is the hosting activity, and refresh finishes that
 * whole activity. handleResult navigates back when hosted by Launcher, then delivers the result to
 * the target fragment.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.valrezo.FolderSync.ui.ActivityHost;

public class BaseFragment extends Fragment implements ActivityHost
{
	@Override
	public Context getContext() 
	{
		return getActivity();
	}

	@Override
	public void refresh() 
	{
		getActivity().finish();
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
			// If no target fragment was set, the resulting exception is swallowed and the result
			// is dropped.
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
		}
		catch (Exception e)
		{
		}
	}
}
