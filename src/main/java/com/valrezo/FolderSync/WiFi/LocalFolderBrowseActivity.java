/*
 * A list screen that hands its work to a LocalFolderBrowseBase helper and forwards lifecycle,
 * clicks, results and context-menu events to it. Listening is started and stopped in
 * onStart/onStop, and the dialog is reshown in onResume and dismissed in onPause. Unlike the host
 * browser activity, this one calls the superclass first for activity results and context-menu
 * creation.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.valrezo.FolderSync.BaseListActivity;

public class LocalFolderBrowseActivity extends BaseListActivity {
	private LocalFolderBrowseBase browser;

	public LocalFolderBrowseActivity() {
		// Created in the constructor, so the helper is ready before onCreate.
		browser = new LocalFolderBrowseBase(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		browser.setup(savedInstanceState);
		setContentView(browser.createView(LayoutInflater.from(this), savedInstanceState));
	}

	@Override
	public void onStart() {
		super.onStart();
		browser.startListening();
	}

	@Override
	public void onResume() {
		super.onResume();
		browser.reshowDialog();
	}

	@Override
	public void onPause() {
		super.onPause();

		browser.dismissDialog();
	}

	@Override
	public void onStop() {
		super.onStop();
		browser.stopListening();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The helper's file list is what survives a configuration change.
		return browser.getFiles();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		browser.saveState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Clicks go to the helper's onItemClick after the superclass has handled them.
		browser.onItemClick(l, v, position, id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		browser.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		browser.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The superclass is not consulted; whatever the helper returns is the result.
		return browser.onContextMenuItem(item);
	}
}
