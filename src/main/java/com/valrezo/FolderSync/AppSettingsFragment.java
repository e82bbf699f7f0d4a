/*
 * Fragment host for the app-wide settings screen, sharing AppSettingsBase with the activity host.
 * Preferences are built in onCreate, the helper's layout is returned from onCreateView, and
 * resume, pause and state saving are forwarded. This lets the helper register its listener and
 * manage its dialog around the fragment lifecycle.
 */
package com.valrezo.FolderSync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppSettingsFragment extends BasePreferenceFragment
{
	AppSettingsBase settings = new AppSettingsBase(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The activity is attached by onCreate, which initPreferences needs. The view is made
        // later, in onCreateView.
        settings.initPreferences(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
       // The parent argument is ignored; the helper inflates its layout without a parent.
       return settings.createView(inflater, savedInstanceState);
    }

    @Override 
    public void onResume()
    {
    	super.onResume();
    	settings.reshowDialog();
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	settings.dismissDialog();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	settings.saveState(outState);
	}
}
