/*
 * Gives UI helper code access to a hosting screen's context, activity, refresh and result
 * handling.
 */
package com.valrezo.FolderSync.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface ActivityHost {
	public Context getContext();
	public Activity getActivity();
	public void refresh();
	public void handleResult(int resultCode, Intent result);
}
