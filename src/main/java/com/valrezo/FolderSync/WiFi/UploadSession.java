/*
 * Gathers the upload work for one folder pair, checks it against the host's free space, then runs
 * it through the host connector and reports progress to the service. Callers fill the session with
 * addFile, addCreatedDir, addFileToDelete, addDeletedFolder and addRename, then call
 * checkFreeSpace and startUpload. startUpload creates directories, deletes files, deletes folders,
 * renames and uploads, in that order, stopping between steps if cancelled. The per-file and
 * per-folder reporting methods shrink the queued lists, advance the counters and, for two-way
 * pairs, record each result in the folder-pair database.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;

import com.valrezo.FolderSync.events.SyncNotifier;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects one upload pass for a folder pair: files grouped per directory, plus directories to
 * create, files and folders to delete, renames, and the byte and position counters used for the
 * free-space check and progress notices.
 */
public class UploadSession {
    /**
     * Insertion-ordered, so folders come out in the order their first file was added;
     * folderFinished removes entries, so the map holds only unfinished folders.
     */
    private LinkedHashMap<DirSyncInfo, ArrayList<FileSyncEntry>> folderFiles = new LinkedHashMap<DirSyncInfo, ArrayList<FileSyncEntry>>();
    private ArrayList<String> createdDirs = new ArrayList<String>();
    private ArrayList<String> filesToDelete = new ArrayList<String>();
    private ArrayList<String> deletedFolders = new ArrayList<String>();
    private LinkedHashMap<String, String> renameMap = new LinkedHashMap<String, String>();
    /**
     * Read once in the constructor and never refreshed during the session.
     */
    private long freeSpace = 0;
    /**
     * Net bytes the upload will add on the host; the remote size of overwritten files and, on a
     * Mac, deleted files are subtracted.
     */
    private long bytesPending = 0;
    /**
     * Positions are 1-based so they can be shown directly as "position/total".
     */
    private int folderIndex = 1, folderCount = 0;
    private int fileIndex = 1, fileCount = 0;
    /**
     * Filled by startUpload; fileFinished unboxes these values, so it relies on startUpload having
     * run first.
     */
    private HashMap<DirSyncInfo, Integer> fileIndexPerDir = new HashMap<DirSyncInfo, Integer>();
    private HashMap<DirSyncInfo, Integer> fileCountPerDir = new HashMap<DirSyncInfo, Integer>();
    /**
     * Bytes transferred per remote path; entries start at zero in addFile and are dropped in
     * fileFinished.
     */
    private HashMap<String, Long> progressMap = new HashMap<String, Long>();
    private HostConnector connector = null;
    private HostInfo hostInfo = null;
    private FolderPair folderPair = null;
    private Callback log = null;
    private boolean isMac = false;

    /**
     * The free-space query runs at construction, so a connector failure here stops the session
     * from being built.
     */
    public UploadSession(HostConnector _connector, FolderPair _folderPair, Callback _log) throws Exception {
        connector = _connector;
        hostInfo = connector.getHost();
        isMac = hostInfo.isMac();
        folderPair = _folderPair;
        log = _log;
        freeSpace = _connector.getFreeSpace(_folderPair.getHostPath());
    }

    public FolderPair getFolderPair() {
        return folderPair;
    }

    public boolean isMac() {
        return isMac;
    }

    /**
     * Multiplying with long keeps large reserves from overflowing int. Example: a reserve of 100
     * MB is 104857600 bytes; with 500 MB free and 450 MB pending only 50 MB would remain, so this
     * throws.
     */
    public void checkFreeSpace(Context ctx) throws Exception {
        int reserve = SyncSettings.getReserveSpace(ctx);
        if (freeSpace - bytesPending < reserve * 1024L * 1024L) {
            String msg = String.format("Not enough free space to upload files. Selected: %.2f MB. Free: %.2f MB. Reserve: %d MB.",
                    bytesPending / (1024.0f * 1024.0f), freeSpace / (1024.0f * 1024.0f), reserve);

            log.write(msg);
            // The readable message goes only to the log; the exception carries codes.
            throw new CustomException("", 118, 14);
        }
    }

    /**
     * Both positions restart at 1, and folderCount is taken from the folders queued at this
     * moment.
     */
    public void startUpload(WiFiService service) throws Exception {
        folderIndex = 1;
        folderCount = folderFiles.size();
        fileIndex = 1;

        // Sums every queued folder's files into the session total used by the "n/m" status text.
        for (DirSyncInfo dsi : folderFiles.keySet()) {
            if (dsi == null)
                continue;
            ArrayList<FileSyncEntry> items = folderFiles.get(dsi);
            if (items == null)
                continue;
            fileCount += items.size();
        }

        // Each folder gets its file total and a starting position of 1, and its start is announced
        // before any host operation runs.
        for (DirSyncInfo dsi : folderFiles.keySet()) {
            int size = folderFiles.get(dsi).size();
            fileCountPerDir.put(dsi, size);
            fileIndexPerDir.put(dsi, 1);
            service.requestDirStart(connector.getHost(), folderPair, dsi);
        }

        // Directories are created before uploads so target folders exist; each step is followed by
        // a cancellation check so a cancel stops before the next step begins.
        log.write("Creating directories on computer.");
        connector.createDirectories(service, this, getCreatedDirs());
        SyncFileHelper.throwIfCancelled(service);

        log.write("Deleting files on computer.");
        connector.deleteFiles(service, this);
        SyncFileHelper.throwIfCancelled(service);

        log.write("Deleting folders on computer.");
        connector.deleteFolders(service, this);
        SyncFileHelper.throwIfCancelled(service);

        log.write("Renaming files on computer.");
        connector.renameFiles(this);
        SyncFileHelper.throwIfCancelled(service);

        log.write("Uploading files to computer.");
        connector.uploadFileList(service, this, folderPair);
    }

    /**
     * Files ending in ".cheetah" are ignored: not queued, counted or tracked.
     */
    public void addFile(DirSyncInfo dsi, FileWithReason localFwr, FileSyncInfo remoteInfo) throws CustomException {
        File localFile = localFwr.file;
        SyncReason reason = localFwr.reason;

        FileSyncEntry fwr = new FileSyncEntry(remoteInfo, reason);

        if (!localFile.getName().endsWith(".cheetah")) {
            // Validation runs before any counter changes, so an over-long path throws and leaves
            // the totals untouched.
            SyncFileHelper.validatePathLength(remoteInfo.path, isMac);
            bytesPending += localFile.length();

            // When the remote copy exists and no conflict copy is kept, only the size difference
            // is counted. Example: local 10 MB over remote 8 MB adds 2 MB; a shrinking file lowers
            // the total.
            if (reason != SyncReason.DoesntExist && !folderPair.isKeepConflictCopies() && remoteInfo != null) {
                bytesPending -= remoteInfo.size;
            }

            // The folder and pair totals grow by the full local size, even when bytesPending
            // counts only the difference.
            dsi.size += localFile.length();
            folderPair.totalBytes = folderPair.totalBytes + localFile.length();

            ArrayList<FileSyncEntry> items = folderFiles.get(dsi);
            if (items != null) {
                items.add(fwr);
            } else {
                items = new ArrayList<FileSyncEntry>();
                items.add(fwr);
                folderFiles.put(dsi, items);
            }

            progressMap.put(remoteInfo.path, 0l);
        }
    }

    public Set<DirSyncInfo> getFolders() {
        return folderFiles.keySet();
    }

    /**
     * Returns the earliest queued folder still unfinished, or null once all have finished.
     */
    public DirSyncInfo getFirstFolder() {
        for (DirSyncInfo dsi : folderFiles.keySet()) {
            return dsi;
        }
        return null;
    }

    public void uploadFolder(WiFiService service, DirSyncInfo dsi) {
        log.write(String.format("Uploading folder: %s", dsi.path));
        service.requestDirStart(connector.getHost(), folderPair, dsi);
    }

    /**
     * The folder is reported with the current position, which then advances: with 3 folders the
     * first finished is reported as 1/3.
     */
    public void folderFinished(WiFiService service, DirSyncInfo dsi) {
        log.write(String.format("Finished uploading folder: %s", dsi.path));
        folderFiles.remove(dsi);
        service.requestDirResult(connector.getHost(), folderPair, dsi, folderIndex++, folderCount);
    }

    /**
     * Returns the live list; for an unknown folder a fresh empty list is returned and adding to it
     * does not queue anything.
     */
    public ArrayList<FileSyncEntry> getFiles(DirSyncInfo dsi) {
        ArrayList<FileSyncEntry> files = folderFiles.get(dsi);
        return files == null ? new ArrayList<FileSyncEntry>() : files;
    }

    public FileSyncEntry getFirstFile(DirSyncInfo dsi) {
        ArrayList<FileSyncEntry> items = folderFiles.get(dsi);
        if (items != null) {
            for (FileSyncEntry item : items) {
                return item;
            }
        }
        return null;
    }

    /**
     * Only the first attempt for a file logs and updates the status; the status shows the
     * session-wide position, e.g. "Uploading files 3/10".
     */
    public void uploadFile(WiFiService service, DirSyncInfo dsi, FileSyncEntry item, boolean isFirst) {
        if (isFirst) {
            String localName = SyncFileHelper.toLocalPath(item.fileInfo.path, folderPair, hostInfo);
            log.write(String.format("Uploading file: %s", localName));
            SyncNotifier.updateStatus(service.getString(R.string.uploading_files) + " " + fileIndex + "/" + fileCount, false);
        }
        service.requestFileStart(connector.getHost(), folderPair, dsi, item.fileInfo);
    }

    public void updateProgress(WiFiService service, DirSyncInfo dsi, FileSyncInfo remoteFile, long bytes) {
        progressMap.put(remoteFile.path, bytes);
        service.requestFileProgress(connector.getHost(), folderPair, dsi, remoteFile, bytes);
    }

    public void fileFinished(WiFiService service, DirSyncInfo dsi, FileSyncEntry item) {
        FileSyncInfo remoteFile = item.fileInfo;
        SyncReason reason = item.reason;
        String localName = SyncFileHelper.toLocalPath(remoteFile.path, folderPair, hostInfo);

        log.write(String.format("Finished uploading file: %s", localName));

        // The session-wide position advances even when the file is no longer in its folder's list.
        fileIndex++;

        ArrayList<FileSyncEntry> items = folderFiles.get(dsi);
        // A per-folder result is sent only while the folder still lists files; its position is
        // reported, then incremented.
        if (items != null && items.size() > 0) {
            items.remove(item);
            int index = fileIndexPerDir.get(dsi);
            service.requestFileResult(connector.getHost(), folderPair, dsi, item.fileInfo, index, fileCountPerDir.get(dsi));
            fileIndexPerDir.put(dsi, index + 1);
        }

        if (progressMap.containsKey(remoteFile.path)) {
            progressMap.remove(remoteFile.path);
        }

        // For two-way pairs the remote name is rebuilt from the local name before both are stored.
        if (folderPair.getDirection() == SyncDirection.TwoWay) {
            String remoteName = SyncFileHelper.toRemotePath(localName, folderPair, hostInfo);
            FolderPairDatabase.saveTwoWayFile(service, folderPair, remoteName, localName);
        }
    }

    public void fileDeleted(WiFiService service, String fileName) {
        log.write(String.format("Finished deleting file: %s", fileName));
        if (folderPair.getDirection() == SyncDirection.TwoWay) {
            String localName = SyncFileHelper.toLocalPath(fileName, folderPair, hostInfo);
            FolderPairDatabase.deleteTwoWayFile(service, folderPair, fileName, localName);
        }
    }

    public void folderDeleted(WiFiService service, String folderName) {
        log.write(String.format("Finished deleting folder: %s", folderName));
        if (folderPair.getDirection() == SyncDirection.TwoWay) {
            String localName = SyncFileHelper.toLocalPath(folderName, folderPair, hostInfo);
            FolderPairDatabase.deleteTwoWayFolder(service, folderPair, folderName, localName);
        }
    }

    public void folderCreated(WiFiService service, String folderName) {
        log.write(String.format("Finished creating folder: %s", folderName));
        if (folderPair.getDirection() == SyncDirection.TwoWay) {
            String localName = SyncFileHelper.toLocalPath(folderName, folderPair, hostInfo);
            FolderPairDatabase.saveTwoWayFolder(service, folderPair, folderName, localName);
        }
    }

    /**
     * Returns zero for paths never added or already finished.
     */
    public long getProgress(FileSyncEntry fwr) {
        if (progressMap.containsKey(fwr.fileInfo.path)) {
            return progressMap.get(fwr.fileInfo.path);
        } else {
            return 0;
        }
    }

    /**
     * Keeps the entry's own transferred count and the map in step.
     */
    public void setProgress(FileSyncEntry info, long progress) {
        info.fileInfo.transferred = progress;
        progressMap.put(info.fileInfo.path, progress);
    }

    /**
     * Counts only files still queued, so it falls as files finish, unlike the fixed total from
     * startUpload.
     */
    public int getTotalFileCount() {
        int size = 0;

        Collection<ArrayList<FileSyncEntry>> entries = folderFiles.values();

        for (ArrayList<FileSyncEntry> entry : entries) {
            size += entry.size();
        }

        return size;
    }

    public int getFileCount(DirSyncInfo dsi) {
        ArrayList<FileSyncEntry> files = folderFiles.get(dsi);
        if (files != null)
            return files.size();
        return 0;
    }

    /**
     * A name that fails validation throws and is not queued.
     */
    public void addCreatedDir(String dir) throws CustomException {
        SyncFileHelper.validateNameLength(dir, isMac);
        createdDirs.add(dir);
    }

    public ArrayList<String> getCreatedDirs() {
        return createdDirs;
    }

    /**
     * Every deletion is queued; only the byte adjustment below depends on the host.
     */
    public void addFileToDelete(FileSyncInfo fsi) {
        filesToDelete.add(fsi.path);

        // On a Mac host a deleted file's size comes off the pending bytes, so the space check
        // counts the space it frees.
        if (isMac) {
            bytesPending -= fsi.size;
        }
    }

    public ArrayList<String> getFilesToDelete() {
        return filesToDelete;
    }

    public void addDeletedFolder(String dir) {
        deletedFolders.add(dir);
    }

    public ArrayList<String> getDeletedFolders() {
        return deletedFolders;
    }

    /**
     * A second rename of the same old name replaces the first; the first insertion order is kept.
     */
    public void addRename(String oldName, String newName) throws CustomException {
        SyncFileHelper.validatePathLength(newName, isMac);
        renameMap.put(oldName, newName);
    }

    /**
     * Returns the live map, so changes made through it affect this session.
     */
    public Map<String, String> getRenameMap() {
        return renameMap;
    }
}
