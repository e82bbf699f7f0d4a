/*
 * Application subclass whose onCreate runs before the app's other components. It publishes itself
 * as a static context, calls into SyncSettings and starts crash reporting. It then makes sure the
 * app's external files directory exists where Features allows, and loads AsyncTask early.
 */
package com.valrezo.FolderSync;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.tools.Features;
import com.valrezo.tools.Logger;

public class App extends Application {
	static {
		// The static block runs when the class is loaded, so the log tag is set before onCreate
		// and before any later logging.
		Logger.setTag("CheetahSync");
	}

	public static Context context;

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onCreate() {
		// Assigned before any other call so that the static context is already set while the rest
		// of onCreate runs.
		App.context = this;
		SyncSettings.onSyncStatusNoop(this, null);
		super.onCreate();
		
		Crashlytics.start(this);
		
		if (Features.canUseExternalFilesDir()) {
			// The return value is discarded; the platform call creates the app's external files
			// directory if it does not exist yet.
			getExternalFilesDir(null);
		}
		
		// Forces the AsyncTask class to be loaded and initialized here
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
}
