/*
 * The fragment form of the FAQ screen, placed in the Launcher's right pane by FragmentNavigator.
 * It hands adapter setup, view creation and context-menu handling to a FaqPage delegate, with
 * setupAdapter run in onCreate before the framework calls onCreateView.
 */
package com.valrezo.FolderSync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valrezo.FolderSync.ui.ExpandableListHost;

public class FAQFragment extends ExpandableListFragment implements ExpandableListHost {

    private final FaqPage faqDelegate = new FaqPage(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	faqDelegate.setupAdapter(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	return faqDelegate.createView(inflater, savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem aItem) {
	return faqDelegate.showContextToast(aItem);
    }
}
