package com.valrezo.FolderSync.WiFi;

/**
 * <p/>
 * <p>A list of commands that the Android device and the sync host can pass to one
 * another.  These commands serve as the common language we use to communicate.
 */
public enum Commands
{
    /**
     * Commands travel by position, so these placeholders keep IdentifyHost at ordinal 14; removing
     * or reordering any constant shifts every code after it.
     */
    Reserved0,
    Reserved1,
    Reserved2,
    Reserved3,
    Reserved4,
    Reserved5,
    Reserved6,
    Reserved7,
    Reserved8,
    Reserved9,
    Reserved10,
    Reserved11,
    Reserved12,
    Reserved13,

    /** Ask the host to identify itself. */
    IdentifyHost, //14
    /** Confirm that the given password matches the stored password. */
    VerifyPassword, //15
    /** Ask whether a password is required. */
    PasswordRequired, //16
    /** Start the sync process. */
    StartSync, //17
    /** Return the default folder path. */
    GetDefaultFolder, //18
    /** Get the parent folder of a given path. */
    ParentFolder, //19
    /** See if a given folder/file path exists on the host. */
    PathExists, //20
    /** Look up information about a given folder. */
    FolderInfo, //21
    /** Read the list of sub-folders within a given folder. */
    FoldersInFolder, //22
    /** Read the list of files within a given folder. */
    FilesInFolder, //23
    /** Read the list of both folders and files within a given folder. */
    AllFilesInFolder, //24
    /** Retrieve the hash for a given list of files or folders. */
    CalculateFileHash, //25
    /** Download a list of files. */
    DownloadFileList, //26
    /** Upload a list of files. */
    UploadFileList, //27
    /** Create a list of folders. */
    CreateDirectories, //28
    /** Delete a list of files. */
    DeleteFiles, //29
    /** Delete a list of folders. */
    DeleteFolders, //30
    /** Rename a list of files or folders. */
    RenameFiles, //31
    /** Ask how much free space is left. */
    FreeSpace, //32
    /** Finish the sync process. */
    FinishSync, //33

    /**
     * The last constant; any new command must be added before it, or the numbering noted beside
     * each constant no longer holds.
     */
    Invalid, //34
}
