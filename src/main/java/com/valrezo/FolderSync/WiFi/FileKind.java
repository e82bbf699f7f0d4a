package com.valrezo.FolderSync.WiFi;

/**
 * <p/>
 * <p>The general kind of the content found in this file.
 */
public enum FileKind
{
    /**
     * Order matters because FileSyncInfo reads the kind from a byte index into values().
     */
    Archive,
    Audio,
    Code,
    Document,
    Graphic,
    Other,
    Photo,
    Video,
    Web
}
