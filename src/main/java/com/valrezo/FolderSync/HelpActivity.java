/*
 * Standalone help screen that delegates to HelpPage: the delegate sets up the adapter and builds
 * the view in onCreate, re-shows its dialog on every resume, and receives each list item click.
 */
package com.valrezo.FolderSync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

public class HelpActivity extends BaseListActivity {

    private final HelpPage helpDelegate = new HelpPage(this);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	helpDelegate.setupAdapter(savedInstanceState);

	setContentView(helpDelegate.createView(LayoutInflater.from(this), savedInstanceState));
    }

    @Override
    public void onResume() {
	super.onResume();
	helpDelegate.reshowDialog();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
	helpDelegate.onItemClick(l, v, position, id);
    }
}
