package com.valrezo.FolderSync.WiFi;

/**
 * Result of looking for a file on both sides of a sync.
 */
public enum TwoWayFileExists {
	Yes,						// file exists in two places with the same name (file system is case sensitive)
	
	No,							// file does not exist in two places 
	
	DifferentCase				// file exists only in two places with different casing (case insensitive file systems)
}
