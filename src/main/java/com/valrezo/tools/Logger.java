/*
 * Static logging front end over android.util.Log that writes under one shared, changeable tag and
 * drops every message unless logging is enabled, which it is by default only in debug builds.
 */
package com.valrezo.tools;

import android.util.Log;

public class Logger {
	private static boolean loggingEnabled = false;
	private static String logTag = "ValreZoTools";

	static {
		loggingEnabled = BuildConfig.DEBUG;
	}

	public static void enableLogging() {
		loggingEnabled = true;
	}

	public static void setTag(String logTag) {
		Logger.logTag = logTag;
	}

	public static void logException(Throwable ex) {
		if (isLoggingEnabled()) {
			// Logs the full stack trace as one error entry.
			Log.e(logTag, FileNameUtils.stackTraceToString(ex));
		}
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	public static void logDebug(String text) {
		if (isLoggingEnabled()) {
			Log.d(logTag, text);
		}
	}
	public static void logError(String text) {
		if (isLoggingEnabled()) {
			Log.e(logTag, text);
		}
	}
	public static void logVerbose(String text) {
		if (isLoggingEnabled()) {
			Log.v(logTag, text);
		}
	}
}
