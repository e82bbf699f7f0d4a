/*
 * Extends ActivityHost so helper code can read and replace a screen's preference manager and
 * preference screen.
 */
package com.valrezo.FolderSync.ui;

import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public interface PreferenceHost extends ActivityHost {
	public PreferenceManager getPreferenceManager();
	public PreferenceScreen getPreferenceScreen();
	public void setPreferenceScreen(PreferenceScreen screen);
}
