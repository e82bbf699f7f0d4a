/*
 * Shows the FAQ as a standalone screen by hosting a FaqPage delegate, which sets up the adapter,
 * builds the content view and answers context-menu selections.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;

import com.valrezo.FolderSync.ui.ExpandableListHost;

public class FAQActivity extends ExpandableListActivity implements ExpandableListHost {
    private final FaqPage faqDelegate = new FaqPage(this);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	faqDelegate.setupAdapter(savedInstanceState);

	setContentView(faqDelegate.createView(LayoutInflater.from(this), savedInstanceState));
    }

    @Override
    public boolean onContextItemSelected(final MenuItem aItem) {
	return faqDelegate.showContextToast(aItem);
    }

    @Override
    public Activity getActivity() {
	return this;
    }
}
