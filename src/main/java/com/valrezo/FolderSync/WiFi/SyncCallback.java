package com.valrezo.FolderSync.WiFi;

/**
 * Receives sync progress; hostLabel identifies the host the event came from.
 */
public interface SyncCallback {
	void onSyncStatus(final SyncReport report);

	void onHostStarted(String hostLabel);

	void onSyncStart(String hostLabel, FolderPair folderPair);

	void onFolderCounts(String hostLabel, FolderPair folderPair, int currentFolder, int totalFolders);

	void onFolderStart(String hostLabel, FolderPair folderPair, DirSyncInfo folder);

	/**
	 * Reports file counts within one folder: the current file's position and the folder's total.
	 */
	void onFolderProgress(String hostLabel, FolderPair folderPair, DirSyncInfo folder, int currentFile, int totalFiles);

	void onFileStart(String hostLabel, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file);

	/**
	 * Reports how many bytes of the file have been sent, out of its total size.
	 */
	void onFileProgress(String hostLabel, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file, int bytesSent, int bytesTotal);

	void onFileBytes(String hostLabel, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file, long bytes);

	void onReset();

	void onHostFinished(String hostLabel);

	void onSyncDone();

	void onWarning(String warning);
}
