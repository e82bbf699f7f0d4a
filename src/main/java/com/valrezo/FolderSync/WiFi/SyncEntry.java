package com.valrezo.FolderSync.WiFi;

/**
 * Every field starts non-null: empty strings, zero Longs and false flags. The Longs are boxed, so
 * null can still be assigned.
 */
public abstract class SyncEntry {
	public String name = "";
	public String path = "";
	public String description = "";
	public Long size = 0L;
	public Long lastModified = 0L;
	public Long lastSynced = 0L;
	public Long checksum = 0L;
	public boolean selected = false;
	public boolean checked =false;
	public boolean hidden = false;
	public boolean readOnly = false;
	public boolean deleted = false;
	public boolean exists = false;
	
	public abstract boolean isSyncable();
	public abstract boolean isValid();
}
