/*
 * Pairs a remote file's details with the reason it is being synced.
 */
package com.valrezo.FolderSync.WiFi;

public class FileSyncEntry {
	public FileSyncInfo fileInfo;
	public SyncReason reason;

	public FileSyncEntry(FileSyncInfo fileInfo, SyncReason reason) {
		this.fileInfo = fileInfo;
		this.reason = reason;
	}
}
