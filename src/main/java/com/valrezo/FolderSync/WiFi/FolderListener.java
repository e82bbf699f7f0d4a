/*
 * Callback for sync messages carrying a state, a reason and a pending-sync flag.
 */
package com.valrezo.FolderSync.WiFi;

public interface FolderListener {

	public abstract void onSyncMessage(String message, int state, int reason, boolean pendingSync);
}
