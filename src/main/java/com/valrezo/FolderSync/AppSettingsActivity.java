/*
 * Activity host for the app-wide settings screen. It passes itself to an AppSettingsBase and
 * forwards onCreate, resume, pause and state saving to it. This lets that helper build the
 * preferences, register its listener and manage its dialog around the activity lifecycle.
 */
package com.valrezo.FolderSync;

import android.os.Bundle;
import android.view.LayoutInflater;

public class AppSettingsActivity extends BasePreferenceActivity
{
	AppSettingsBase settings = new AppSettingsBase(this);
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The preference screen is built and the saved state restored before the content view is
        // inflated and set.
        settings.initPreferences(savedInstanceState);
        setContentView(settings.createView(LayoutInflater.from(this), savedInstanceState));
    }
    
    @Override 
    protected void onResume()
    {
    	super.onResume();
    	settings.reshowDialog();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	settings.dismissDialog();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	settings.saveState(outState);
	}
}
