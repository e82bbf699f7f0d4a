/*
 * The right-pane form of the help screen, created by Launcher's FragmentNavigator. Like
 * HelpActivity, it forwards adapter setup, view creation, resume and list item clicks to a
 * HelpPage delegate, so both hosts behave the same.
 */
package com.valrezo.FolderSync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class HelpFragment extends BaseListFragment {

    private final HelpPage helpDelegate = new HelpPage(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	helpDelegate.setupAdapter(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	return helpDelegate.createView(inflater, savedInstanceState);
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
