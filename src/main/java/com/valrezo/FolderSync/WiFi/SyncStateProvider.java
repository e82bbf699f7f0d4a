/*
 * Lets a running sync ask whether another sync was requested meanwhile.
 */
package com.valrezo.FolderSync.WiFi;

public interface SyncStateProvider {

	public abstract boolean isSyncRequested();

}
