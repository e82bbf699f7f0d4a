/*
 * Lets helper code reach a screen's activity and install an expandable list adapter.
 */
package com.valrezo.FolderSync.ui;

import android.app.Activity;
import android.widget.ExpandableListAdapter;

public interface ExpandableListHost {
	public Activity getActivity();
	public void setListAdapter(ExpandableListAdapter adapter);
}
