/*
 * Makes a ListFragment a ListViewHost. Its context is the hosting activity and setAdapter maps
 * onto setListAdapter. refresh and handleResult both navigate back through Launcher, and
 * handleResult also delivers the result to the target fragment.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valrezo.FolderSync.ui.ListViewHost;

public abstract class BaseListFragment extends ListFragment implements ListViewHost
{

	@Override
	public Context getContext() 
	{
		return getActivity();
	}

	@Override
	public void refresh() 
	{
		try
		{
			Activity activity = getActivity();
			// Unlike BaseFragment, refresh does not finish the activity. When the host is not a
			// Launcher, the cast throws and the swallowed exception makes refresh do nothing.
			Launcher launcher = (Launcher)activity;
			launcher.goBack();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public ListView getListView() 
	{
		return super.getListView();
	}

	@Override
	public void setAdapter(ListAdapter adapter) 
	{
		super.setListAdapter(adapter);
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
			// Runs after goBack. A missing target fragment causes an exception that is swallowed,
			// so the result is dropped.
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
		}
		catch (Exception e)
		{
		}
	}
}
