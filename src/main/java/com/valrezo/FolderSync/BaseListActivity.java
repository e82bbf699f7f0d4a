/*
 * Makes a ListActivity a ListViewHost. It serves as its own context and activity, setAdapter maps
 * onto setListAdapter, refresh closes it, and handleResult hands the result code and data to the
 * caller before finishing.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valrezo.FolderSync.ui.ListViewHost;

public class BaseListActivity extends ListActivity implements ListViewHost
{

	@Override
	public Context getContext() 
	{
		return this;
	}

	@Override
	public void refresh() 
	{
		finish();
	}

	@Override
	public ListView getListView() 
	{
		return super.getListView();
	}

	@Override
	public void setAdapter(ListAdapter adapter) 
	{
		// The host interface's setAdapter is routed to ListActivity's own list adapter setter.
		super.setListAdapter(adapter);
	}

	@Override
	public Activity getActivity() 
	{
		return this;
	}

	@Override
	public void handleResult(int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();
	}
}
