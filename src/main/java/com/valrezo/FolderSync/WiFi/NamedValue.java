package com.valrezo.FolderSync.WiFi;

/**
 * Simple holder for a single string value.
 */
public class NamedValue {
	public String value;
}
