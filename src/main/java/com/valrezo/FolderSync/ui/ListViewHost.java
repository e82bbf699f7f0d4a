/*
 * Extends ActivityHost with access to the screen's ListView and an adapter setter.
 */
package com.valrezo.FolderSync.ui;

import android.widget.ListAdapter;
import android.widget.ListView;

public interface ListViewHost extends ActivityHost {
	public void setAdapter(ListAdapter adapter);
	public ListView getListView();
}
