package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting service, which is not available here. It sends nothing
 * anywhere: it only logs locally.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "Crash reporting is not available; exceptions are logged locally.");
    }

    /**
     * Only logs, unlike Crashlytics, which records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
