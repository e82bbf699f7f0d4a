/*
 * Eight plain reason constants, with no fields or methods beyond their names.
 */
package com.valrezo.FolderSync.WiFi;

public enum SyncReason
{
    None,
    DoesntExist,
    Newer,
    Older,
    Host,
    Android,
    Larger,
    Smaller,
}
