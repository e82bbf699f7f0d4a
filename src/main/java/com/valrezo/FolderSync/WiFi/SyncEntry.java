/*
 * Abstract base holding mutable public fields that describe one synced item, such as names, paths,
 * size, timestamps, checksum and status flags, while subclasses decide whether the item is a file
 * or a folder.
 */
package com.valrezo.FolderSync.WiFi;

public abstract class SyncEntry {
	public String name = "";
	public String path = "";
	public String parentPath = "";
	public String description = "";
	public Long size = 0L;
	public long transferred = 0;
	public long bytesDone = 0;
	public Long modifiedSeconds = 0L;
	public Long lastSyncTime = 0L;
	public Long checksum = 0L;
	public boolean selected = false;
	public boolean checked =false;
	public boolean hidden = false;
	public boolean readOnly = false;
	public boolean deleted = false;
	public boolean exists = false;
	public boolean symlink = false;
	public boolean pending = false;
	public boolean conflict = false;
	
	public abstract boolean isFile();
	public abstract boolean isFolder();
}
