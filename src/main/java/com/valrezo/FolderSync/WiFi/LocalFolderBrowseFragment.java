/*
 * A list fragment that hosts a LocalFolderBrowseBase, passing itself as the host, and forwards its
 * lifecycle, list-click, context-menu and activity-result calls to it.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrezo.FolderSync.BaseListFragment;

public class LocalFolderBrowseFragment extends BaseListFragment
{
	private final LocalFolderBrowseBase browser;

	public LocalFolderBrowseFragment()
	{
		// Passing a null intent makes setup fall back to the hosting activity's intent.
		browser = new LocalFolderBrowseBase(this, null);
	}

	public LocalFolderBrowseFragment(Intent startIntent)
	{
		browser = new LocalFolderBrowseBase(this, startIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setup loads the folder listing here, before onCreateView builds the layout.
		browser.setup(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return browser.createView(inflater, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		browser.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// reshowDialog also refreshes the list, which creates the adapter the first time the
		// fragment resumes.
		browser.reshowDialog();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Dialogs are dismissed on pause and brought back by reshowDialog on resume.
		browser.dismissDialog();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		browser.saveState(outState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		browser.onItemClick(l, v, position, id);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		browser.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		browser.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The browser returns true for every item, so any context item counts as handled.
		return browser.onContextMenuItem(item);
	}
}
