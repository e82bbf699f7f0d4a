package com.valrezo.FolderSync.WiFi;

/**
 * <p/>
 * <p>The policy for handling collisions during a sync.  It tells how to pick a winner
 * between the local and remote files.
 */
public enum CollisionPolicy
{
    /** We keep the newer of the two files. */
    Newer,
    /** We keep the older of the two files. */
    Older,
    /** We keep the remote file. */
    Host,
    /** We keep the local file. */
    Android,
    /** We keep the larger file. */
    Larger,
    /** We keep the smaller file. */
    Smaller,
}
