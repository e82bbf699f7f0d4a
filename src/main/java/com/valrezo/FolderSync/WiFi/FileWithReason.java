/*
 * Pairs a local file with the reason it is being synced.
 */
package com.valrezo.FolderSync.WiFi;

import java.io.File;

public class FileWithReason {
	public File file;
	public SyncReason reason;

	public FileWithReason(File file, SyncReason reason) {
		this.file = file;
		this.reason = reason;
	}
}
