/*
 * Callback receiving the subfolders and files listed for one remote folder.
 */
package com.valrezo.FolderSync.WiFi;

import java.util.ArrayList;

public interface FileListListener {
	void onFilesListed(String remoteFolder, ArrayList<DirSyncInfo> folders, ArrayList<FileSyncInfo> files);
}
