package com.valrezo.FolderSync.WiFi;

/**
 * Receives sync progress; url identifies the host the event came from.
 */
public interface SyncCallback {
	void onSyncStatus(final SyncReport status);

	void onMessage(String message);

	void onSyncStart(String url, FolderPair folderPair);

	void onFolderCounts(String url, FolderPair folderPair, int currentFolder, int totalFolders);

	void onFolderStart(String url, FolderPair folderPair, DirSyncInfo folder);

	/**
	 * Reports file counts within one folder: the current file's position and the folder's total.
	 */
	void onFolderProgress(String url, FolderPair folderPair, DirSyncInfo folder, int currentFile, int totalFiles);

	void onFileStart(String url, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file);

	/**
	 * Reports how many bytes of the file have been sent, out of its total size.
	 */
	void onFileProgress(String url, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file, int bytesSent, int bytesTotal);

	void onFileBytes(String url, FolderPair folderPair, DirSyncInfo folder, FileSyncInfo file, long bytes);

	void onFinished();

	void onError(String message);

	void onCancel2();

	void onWarning(String warning);
}
