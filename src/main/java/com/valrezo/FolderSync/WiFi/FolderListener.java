package com.valrezo.FolderSync.WiFi;

public interface FolderListener {

	public abstract void onFolderUpdated(String newFolder, int numTotal, int numMine, boolean progressPercent);
}
