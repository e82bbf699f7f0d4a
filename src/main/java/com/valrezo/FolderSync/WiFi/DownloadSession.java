/*
 * Collects one download pass from a remote host into a local Android folder, then carries it out.
 * Callers first queue files with queueFile and register directories, files and folders to delete,
 * while pendingBytes tracks the net space needed so that checkFreeSpace can refuse the pass.
 * runSync announces every queued folder, then creates directories, deletes files and deletes
 * folders. It then hands the session to the connector's downloadFileList, which drives the
 * per-folder and per-file start, progress and finish calls. Folder queues shrink as files finish,
 * and two-way pairs record each local change in the pair database.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.os.StatFs;

import com.valrezo.FolderSync.SdCardFiles;
import com.valrezo.FolderSync.events.SyncNotifier;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Callback;
import com.valrezo.tools.FileNameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class DownloadSession {
	/**
	 * Queued files per remote folder. The LinkedHashMap keeps folders in the order their first
	 * file was queued, so getFirstFolder returns the earliest one. finishFolderDownload removes a
	 * folder's entry.
	 */
	private LinkedHashMap<DirSyncInfo, ArrayList<FileSyncEntry>> fileQueues = new LinkedHashMap<DirSyncInfo, ArrayList<FileSyncEntry>>();
	private ArrayList<String> directories = new ArrayList<String>();
	private ArrayList<File> filesToDelete = new ArrayList<File>();
	private ArrayList<File> foldersToDelete = new ArrayList<File>();
	/**
	 * These counters are 1-based and reset by runSync. finishFolderDownload post-increments
	 * folderIndex, and finishFileDownload advances fileIndex for the x/y status text.
	 */
	private int folderIndex = 1;
	private int folderCount = 0;
	private int fileIndex = 1;
	/**
	 * runSync adds each queue's size to this total.
	 */
	private int totalFiles = 0;
	/**
	 * These hold each folder's 1-based position of the next finished file and its file count as
	 * taken in runSync.
	 */
	private HashMap<DirSyncInfo, Integer> fileIndexByFolder = new HashMap<DirSyncInfo, Integer>();
	private HashMap<DirSyncInfo, Integer> folderFileCounts = new HashMap<DirSyncInfo, Integer>();
	/**
	 * Bytes received so far for each remote path. An entry starts at 0 when its file is queued and
	 * is removed when the file finishes.
	 */
	private HashMap<String, Long> transferredBytes = new HashMap<String, Long>();
	private HostConnector connection = null;
	private HostInfo hostInfo = null;
	private Callback logger = null;
	/**
	 * freeBytes is the space available at the destination. pendingBytes is the net size queued: it
	 * grows for new files and shrinks by the local files they replace and by files to delete.
	 */
	private long freeBytes = 0;
	private long pendingBytes = 0;
	private FolderPair folderPair = null;
	private boolean macHost = false;

	public DownloadSession(HostConnector connection, FolderPair folderPair, File destinationRoot, Callback logger) {
		this.connection = connection;
		this.hostInfo = this.connection.getHost();
		this.macHost = hostInfo.isMac();
		this.folderPair = folderPair;
		this.logger = logger;
		updateFreeSpace(destinationRoot);
	}

	/**
	 * Free space is block size times available blocks; for example, 4096-byte blocks with 1000
	 * available give 4,096,000 bytes.
	 */
	public void updateFreeSpace(File dest) {
		StatFs stat = new StatFs(dest.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availBlocks = stat.getAvailableBlocks();
		freeBytes = blockSize * availBlocks;
	}

	/**
	 * Example: with a reserve of 100, 500 MB free and 450 MB pending, only 50 MB would remain,
	 * below the reserve, so the figures are logged and the exception is thrown. Pending bytes can
	 * go negative when deletions outweigh downloads.
	 */
	public void checkFreeSpace(Context context) throws Exception {
		int reserveSpace = SyncSettings.getReserveSpace(context);
		// The selected download must leave at least the configured reserve (in MB) free
		if ((freeBytes - pendingBytes) < ((long) reserveSpace * 1024 * 1024)) {
			String text = String.format("Not enough free space to download files. Selected: %.2f MB. Free: %.2f MB. Reserve: %d MB.",
					(float) pendingBytes / (float) (1024 * 1024), (float) freeBytes / (float) (1024 * 1024),
					reserveSpace);
			logger.log(text);
			throw new CustomException("", 117, 14);
		}
	}

	/**
	 * Call this after all queueing, since folderCount and the per-folder counts are read from the
	 * queues here. Each local step is followed by throwIfCancelled, and only then does
	 * downloadFileList start the transfers, calling back into this session.
	 */
	public void runSync(WiFiService comms) throws Exception {
		folderIndex = 1;
		folderCount = fileQueues.size();
		fileIndex = 1;
		for (DirSyncInfo folder : fileQueues.keySet()) {
			ArrayList<FileSyncEntry> queue = fileQueues.get(folder);
			if (queue != null) {
				totalFiles += queue.size();
			}
			// Every key maps to a list because queueFile only puts a folder together with its
			// first entry.
			int fileCount = fileQueues.get(folder).size();
			folderFileCounts.put(folder, fileCount);
			fileIndexByFolder.put(folder, 1);
			comms.requestDirStart(connection.getHost(), folderPair, folder);
		}

		logger.log("Creating directories on Android.");
		createDirectories(comms);
		SyncFileHelper.throwIfCancelled(comms);

		logger.log("Deleting files on Android.");
		deleteFiles(comms);
		SyncFileHelper.throwIfCancelled(comms);

		logger.log("Deleting folders on Android.");
		deleteFolders(comms);
		SyncFileHelper.throwIfCancelled(comms);

		logger.log("Downloading files to Android.");
		connection.downloadFileList(comms, this, folderPair);
	}

	/**
	 * Files whose name ends in ".cheetah" are never queued. On a Mac host, a path with a character
	 * invalid on Android fails the session unless illegal names are skipped; in that case the file
	 * is only logged and skipped.
	 */
	public void queueFile(DirSyncInfo info, FileSyncEntry entry) throws CustomException {
		FileSyncInfo syncInfo = entry.fileInfo;
		SyncReason reason = entry.reason;

		if (!syncInfo.name.endsWith(".cheetah")) {
			if (connection.getHost().isMac() && FileNameUtils.hasInvalidFileNameChar(syncInfo.path)) {
				if (!folderPair.isSkipIllegalNames()) {
					throw new CustomException(syncInfo.path, 117, 13);
				} else {
					logger.log(String.format("Skipping invalid file: %s", syncInfo.path));
				}
			} else {
				// Example: a 10 MB remote file replacing an existing 4 MB local file adds 10 MB
				// and then subtracts 4 MB, a net 6 MB. When conflict copies are kept, the full 10
				// MB counts.
				pendingBytes += syncInfo.size;
				// An existing local file gets replaced, so its size needs no extra space
				if (reason != SyncReason.DoesntExist && !folderPair.isKeepConflictCopies()) {
					String localPath = SyncFileHelper.toLocalPath(syncInfo.path, folderPair, hostInfo);
					File file = new File(localPath);
					if (file.exists()) {
						pendingBytes -= file.length();
					}
				}

				// Folder and pair totals count the full remote size, unlike pendingBytes.
				info.size += syncInfo.size;
				folderPair.totalBytes += syncInfo.size;

				ArrayList<FileSyncEntry> queue = fileQueues.get(info);
				if (queue != null) {
					queue.add(entry);
				} else {
					queue = new ArrayList<FileSyncEntry>();
					queue.add(entry);
					fileQueues.put(info, queue);
				}
				// Queueing a path again resets its progress to zero.
				transferredBytes.put(syncInfo.path, 0L);
			}
		}
	}

	/**
	 * This is a live key view, so removals made by finishFolderDownload show through it.
	 */
	public Set<DirSyncInfo> getFolders() {
		return fileQueues.keySet();
	}

	/**
	 * Returns null once no folder remains queued.
	 */
	public DirSyncInfo getFirstFolder() {
		Iterator<DirSyncInfo> iterator = fileQueues.keySet().iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}

	public void startFolderDownload(WiFiService comms, DirSyncInfo folder) {
		logger.log(String.format("Downloading folder: %s", folder.path));
		comms.requestDirStart(connection.getHost(), folderPair, folder);
	}

	public void finishFolderDownload(WiFiService comms, DirSyncInfo folder) {
		logger.log(String.format("Finished downloading folder: %s", folder.path));
		fileQueues.remove(folder);
		// Reports this folder's 1-based position, then advances folderIndex for the next finished
		// folder.
		comms.requestDirResult(connection.getHost(), folderPair, folder, folderIndex++, folderCount);
	}

	/**
	 * For an unknown folder this returns a new empty list that is not stored, so adding to it does
	 * not change the session.
	 */
	public ArrayList<FileSyncEntry> getFileQueue(DirSyncInfo folder) {
		ArrayList<FileSyncEntry> queue = fileQueues.get(folder);
		if (queue == null) {
			queue = new ArrayList<FileSyncEntry>();
		}
		return queue;
	}

	/**
	 * Returns the head of the queue without removing it; finishFileDownload removes it. Returns
	 * null when the folder has no queue or its queue is empty.
	 */
	public FileSyncEntry getNextFile(DirSyncInfo folder) {
		ArrayList<FileSyncEntry> queue = fileQueues.get(folder);
		if (queue != null) {
			Iterator<FileSyncEntry> iterator = queue.iterator();
			if (iterator.hasNext()) {
				return iterator.next();
			}
		}
		return null;
	}

	public void startFileDownload(WiFiService comms, DirSyncInfo folder, FileSyncInfo file, boolean logMessage) {
		if (logMessage) {
			logger.log(String.format("Downloading file: %s", file.path));
			// The status shows fileIndex of totalFiles, for example 3/12 after two files have
			// finished.
			SyncNotifier.updateStatus(comms.getString(R.string.downloading_files) + " " + fileIndex + "/" + totalFiles, false);
		}
		comms.requestFileStart(connection.getHost(), folderPair, folder, file);
	}

	public void updateFileProgress(WiFiService comms, DirSyncInfo folder, FileSyncInfo file, long receivedBytes) {
		// The caller passes its write offset, the bytes of the file received so far.
		transferredBytes.put(file.path, receivedBytes);
		comms.requestFileProgress(connection.getHost(), folderPair, folder, file, receivedBytes);
	}

	/**
	 * fileIndex always advances. The result callback and the per-folder counter run only while the
	 * folder's queue still holds entries.
	 */
	public void finishFileDownload(WiFiService comms, DirSyncInfo folder, FileSyncEntry entry) {
		FileSyncInfo file = entry.fileInfo;
		logger.log(String.format("Finished downloading file: %s", file.path));
		fileIndex++;

		ArrayList<FileSyncEntry> queue = fileQueues.get(folder);
		if (queue != null && queue.size() > 0) {
			// FileSyncEntry does not override equals, so this removes the same entry object that
			// was queued.
			queue.remove(entry);
			// Example: a folder of 3 files reports 1/3, 2/3 and 3/3 as its files finish.
			int fileNumber = fileIndexByFolder.get(folder);
			comms.requestFileResult(connection.getHost(), folderPair, folder, file, fileNumber, folderFileCounts.get(folder));
			fileIndexByFolder.put(folder, fileNumber + 1);
		}

		if (transferredBytes.containsKey(file.path)) {
			transferredBytes.remove(file.path);
		}

		// Two-way pairs record the finished file under both its remote path and its mapped local
		// path.
		if (folderPair.getDirection() == SyncDirection.TwoWay) {
			String remotePath = file.path;
			String localPath = SyncFileHelper.toLocalPath(remotePath, folderPair, hostInfo);
			FolderPairDatabase.saveTwoWayFile(comms, folderPair, remotePath, localPath);
		}
	}

	/**
	 * Returns zero for paths never queued or already finished.
	 */
	public long getFileProgress(FileSyncEntry entry) {
		if (transferredBytes.containsKey(entry.fileInfo.path)) {
			return transferredBytes.get(entry.fileInfo.path);
		}
		return 0;
	}

	/**
	 * Stores the progress on the entry and mirrors it in the per-path map.
	 */
	public void setFileProgress(FileSyncEntry entry, long progress) {
		entry.fileInfo.transferred = progress;
		transferredBytes.put(entry.fileInfo.path, entry.fileInfo.transferred);
	}

	/**
	 * Sums the remaining entries, which drop as files finish and folders are removed.
	 */
	public int countQueuedFiles() {
		int queued = 0;
		for (ArrayList<FileSyncEntry> list : fileQueues.values()) {
			queued += list.size();
		}
		return queued;
	}

	public void addDirectory(String localPath) throws CustomException {
		// A path that fails the length check throws and is not registered.
		SyncFileHelper.validateNameLength(localPath, macHost);
		directories.add(localPath);
	}

	public void addFileToDelete(File file) {
		filesToDelete.add(file);
		// A deleted file frees its current size, lowering the net space checkFreeSpace requires.
		pendingBytes -= file.length();
	}

	public void addFolderToDelete(File file) {
		foldersToDelete.add(file);
	}

	/**
	 * Directories are created in the order they were added, and two-way pairs also record each one
	 * with its remote path.
	 */
	private void createDirectories(WiFiService comms) {
		for (String directory : directories) {
			File dir = new File(directory);
			SdCardFiles.makeDirectories(dir);
			if (folderPair.getDirection() == SyncDirection.TwoWay) {
				String localPath = directory;
				String remotePath = SyncFileHelper.toRemotePath(localPath, folderPair, hostInfo);
				FolderPairDatabase.saveTwoWayFolder(comms, folderPair, remotePath, localPath);
			}
		}
	}

	private void deleteFiles(WiFiService comms) {
		for (File file : filesToDelete) {
			SdCardFiles.deleteFile(file);
			if (folderPair.getDirection() == SyncDirection.TwoWay) {
				String localPath = file.getAbsolutePath();
				String remotePath = SyncFileHelper.toRemotePath(localPath, folderPair, hostInfo);
				FolderPairDatabase.deleteTwoWayFile(comms, folderPair, remotePath, localPath);
			}
		}
	}

	/**
	 * Runs after deleteFiles in runSync, so files are removed before their folders.
	 */
	private void deleteFolders(WiFiService comms) {
		for (File folder : foldersToDelete) {
			SdCardFiles.deleteFile(folder);
			if (folderPair.getDirection() == SyncDirection.TwoWay) {
				String localPath = folder.getAbsolutePath();
				String remotePath = SyncFileHelper.toRemotePath(localPath, folderPair, hostInfo);
				FolderPairDatabase.deleteTwoWayFolder(comms, folderPair, remotePath, localPath);
			}
		}
	}
}
