package com.valrezo.FolderSync.WiFi;

/**
 * Receives sync progress; hostLabel identifies the host the event came from.
 */
public interface SyncCallback {
	void onSyncStatus(final SyncReport report);

	void onHostStarted(String hostLabel);

	void onTaskStart(String hostLabel, FolderPair folderPair);

	void onTaskFinished(String hostLabel, FolderPair folderPair, int taskNumber, int taskCount);

	void onFolderStart(String hostLabel, FolderPair folderPair, DirSyncInfo folder);

	/**
	 * Reports a finished folder: its position among the task's folders and the folder count.
	 */
	void onFolderFinished(String hostLabel, FolderPair folderPair, DirSyncInfo folder, int folderNumber, int folderCount);

	void onFileStart(String hostLabel, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file);

	/**
	 * Reports a finished file: its position among the folder's files and the file count.
	 */
	void onFileFinished(String hostLabel, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file, int fileNumber, int fileCount);

	void onFileBytes(String hostLabel, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file, long bytes);

	void onReset();

	void onHostFinished(String hostLabel);

	void onSyncDone();

	void onWarning(String warning);
}
