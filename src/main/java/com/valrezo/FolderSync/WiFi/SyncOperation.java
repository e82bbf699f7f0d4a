/*
 * Runs one WiFi sync pass for a single host. run loads the host's folder pairs, and
 * syncFolderPairs sends each enabled pair to a download, upload or two-way routine according to
 * its direction. Each routine compares the host listings from the HostConnector with local File
 * listings, keyed by CaseInsensitiveKey. It then queues transfers, renames and deletions into a
 * DownloadSession and/or UploadSession, checks free space, and runs the sessions. Two-way sync
 * also records synced files and folders in FolderPairDatabase, so that a later pass can tell an
 * item deleted on one side from an item newly added on the other.
 */
package com.valrezo.FolderSync.WiFi;

import com.valrezo.FolderSync.events.SyncNotifier;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Callback;
import com.valrezo.tools.Logger;
import com.valrezo.tools.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

class SyncOperation {
	/**
	 * Signals that a new sync was requested while this one was running. It is thrown only by
	 * checkCancelled, between folder pairs, and carries no data.
	 */
	class RestartSyncException extends Exception {

		private static final long serialVersionUID = 1L;

	}

	/**
	 * Serves as the Android context for string resources and database calls, and receives the host
	 * and task progress reports.
	 */
	WiFiService wifiService = null;
	/**
	 * Polled only by checkCancelled, to see whether a new sync has been requested.
	 */
	private SyncStateProvider syncControl = null;
	/**
	 * Receives the sync log lines. Logger.logDebug is a separate static debug log that many steps
	 * also write to.
	 */
	private Callback logger = null;
	private final HostConnector connector;
	/**
	 * Cached once from the connector. Its describeAsString result selects the folder pairs to
	 * load, and its isMac flag is passed to every directory filter check.
	 */
	private final HostInfo hostInfo;

	/**
	 * Reads the host from the connector straight away, so the connector must already know its host
	 * when this object is built.
	 */
	public SyncOperation(final HostConnector connector, final WiFiService wifiService, final SyncStateProvider syncControl, Callback logger) {
		this.connector = connector;
		this.hostInfo = this.connector.getHost();
		this.wifiService = wifiService;
		this.syncControl = syncControl;
		this.logger = logger;
	}

	/**
	 * Runs the whole pass in a fixed order: connector start, host start report, every folder pair,
	 * connector finish, host finish report. There is no finally block, so an exception from any
	 * task leaves run before finishSync and requestHostFinish are reached.
	 */
	public void run() throws Exception {		
		this.connector.startSync();
		wifiService.requestHostStart(hostInfo);
		logger.log("Starting sync for host: " + hostInfo.describeAsString());

		// Load all the valid tasks
		final String hostKey = this.hostInfo.describeAsString();
		// Every stored pair for this host key is returned, including disabled pairs, which
		// syncFolderPairs skips.
		final ArrayList<FolderPair> validFolderPairs = FolderPairDatabase.loadFolderPairs(wifiService, hostKey);

		syncFolderPairs(validFolderPairs);

		this.connector.finishSync();

		// Stop this host by signalling that it is complete
		wifiService.requestHostFinish(hostInfo);

		logger.log("Finished sync for host: " + hostInfo.describeAsString());
	}

	/**
	 * Processes the pairs in list order and reports progress after each one that is enabled. The
	 * progress total is the size of the full list, disabled pairs included. For example, with
	 * three pairs and the middle one disabled, the reports are 1 of 3 and then 2 of 3.
	 */
	private void syncFolderPairs(ArrayList<FolderPair> folderPairs) throws Exception
	{
		// Starts at 1, so the first finished task reports a count of 1 rather than 0.
		int completedCount = 1;
		for (final FolderPair pair : folderPairs) {
			if (!pair.isEnabled()) {
				continue;
			}

			// Record that we're starting this task then sync it
			wifiService.requestTaskStart(hostInfo, pair);

			logger.log(String.format("Starting task: %s. Sync direction: %s", pair.getTaskName(), pair.getDirection().toString()));
			logger.log(String.format("Computer Folder: %s", pair.getHostPath()));
			logger.log(String.format("Android Folder: %s", pair.getLocalPath()));
			logger.log(String.format("Recursive: %s. Sync Deletes: %s. Sync Empty: %s.",
					pair.isSyncSubfolders() ? "True" : "False",
					pair.isSyncDeletes() ? "True" : "False",
					pair.isSyncEmptyFolders() ? "True" : "False"));
			logger.log(String.format("Collision Policy: %s, Conflict Files: %s",
					pair.getCollisionPolicy().toString(),
					pair.isKeepConflictCopies() ? "True" : "False"));

			// Each direction builds its own sessions. A direction outside the three cases does no
			// work but is still reported as finished.
			switch (pair.getDirection()) {
			case HostToAndroid:
				this.downloadFolderPair(pair);
				break;
			case AndroidToHost:
				this.uploadFolderPair(pair);
				break;
			case TwoWay:
				// A two-way pair with isSyncDeletes set is skipped entirely when
				// SyncSettings.isSyncDisabled is true. Two-way pairs without that flag still run.
				if (pair.isSyncDeletes() && SyncSettings.isSyncDisabled(wifiService)) {
					logger.log(String.format("Skipping TWSD task: %s. User does not have premium.", pair.getTaskName()));
				} else {
					this.syncFolderPair(pair);
				}
				break;
			default:
				break;
			}

			// Also runs for a two-way pair that was skipped for the premium check, so that pair
			// still advances the progress count.
			wifiService.requestTaskFinished(hostInfo, pair, completedCount, folderPairs.size());
			completedCount++;
			logger.log("Task finished: " + pair.getTaskName());
			// Restart and interrupt requests are seen here only between pairs. Inside a pair, the
			// helpers call SyncFileHelper.throwIfCancelled instead.
			checkCancelled();
		}
	}

	/**
	 * Two-way sync of one pair. It checks that both roots exist, queues work into both sessions by
	 * comparing the sides, checks free space for both sessions, and then runs the download session
	 * before the upload session.
	 */
	private void syncFolderPair(final FolderPair pair) throws Exception
	{
		// Create working objects
		final File localRoot = new File(pair.getLocalPath());
		final String remotePath = pair.getHostPath();

		// Verify that the paths exist
		if (!this.connector.hasDirectory(remotePath)) {
			// Thrown before any session is created, so nothing has been queued when a root is
			// missing.
			throw new CustomException(remotePath, 119, 15);
		}

		if (!localRoot.exists()) {
			throw new CustomException(localRoot.getAbsolutePath(), 119, 16);
		}

		// Both sessions share the same connector and pair. The comparison code may add work to
		// either one.
		DownloadSession downloadSession = new DownloadSession(connector, pair, localRoot, logger);
		UploadSession uploadSession = new UploadSession(connector, pair, logger);

		// With isSyncSubfolders the whole tree is walked. Without it only the files directly in the
		// root folder are compared.
		if (pair.isSyncSubfolders()) {
			// Get all folders and files recursively
			syncRecursive(uploadSession, downloadSession, localRoot, pair);
		} else {
			// Get the list of files represented by this folder pair
			final DirSyncInfo remoteRootSyncInfo = this.connector.getDirInfo(remotePath);
			SyncNotifier.updateStatus(wifiService.getString(R.string.getting_host_file_info), true);
			final ArrayList<FileSyncInfo> remoteFiles = this.connector.listFiles(remotePath);

			// Get local files.
			final File[] localFiles = localRoot.listFiles(pair.getFilter());
			// A null listing (for example, when the path is not a readable directory) ends the
			// pair here, before anything queued is checked or run.
			if (localFiles == null) {
				return;
			}

			// Synchronize the root folder only
			syncDirectory(uploadSession, downloadSession, remoteRootSyncInfo, remoteFiles, localFiles, pair);
		}

		// Check for free space on the device
		downloadSession.checkFreeSpace(wifiService);
		uploadSession.checkFreeSpace(wifiService);

		// Synchronize the files.
		downloadSession.runSync(wifiService);
		uploadSession.startUpload(wifiService);
	}

	/**
	 * Recursive two-way comparison. Folders on both sides are compared file by file. A folder on
	 * one side only is either deleted or copied across, depending on whether the database shows it
	 * was synced before. Last, database records whose item is gone from both sides are removed.
	 */
	private void syncRecursive(final UploadSession uploadSession, final DownloadSession downloadSession, final File localFolderRoot, final FolderPair pair) throws Exception {
		SyncNotifier.updateStatus(wifiService.getString(R.string.getting_host_file_info), true);
		// Returns every host folder under the root, each mapped to its files. isCheckMD5 is passed
		// along, and getDownloadReason and getUploadReason read the host hash from each file's
		// note field in that mode.
		Map<DirSyncInfo, ArrayList<FileSyncInfo>> remoteFoldersAndFiles = this.connector.getFolderMap(pair.getHostPath(), pair.isCheckMD5());
		SyncNotifier.updateStatus(wifiService.getString(R.string.comparing_file_info), true);
		logger.log("Got All Information From Host");
		Set<CaseInsensitiveKey> remoteFolderNames = new LinkedHashSet<CaseInsensitiveKey>();
		Map<CaseInsensitiveKey, DirSyncInfo> remoteFolderInfos = new LinkedHashMap<CaseInsensitiveKey, DirSyncInfo>();

		// Only folders accepted by the filter enter the name set. Files in rejected folders still
		// count later in remoteFileNames, because that set is built from all values of the map.
		for (final DirSyncInfo folderInfo : remoteFoldersAndFiles.keySet()) {
			if (pair.getFilter().acceptDirInfo(folderInfo, this.hostInfo.isMac())) {
				remoteFolderNames.add(new CaseInsensitiveKey(folderInfo.path));
				remoteFolderInfos.put(new CaseInsensitiveKey(folderInfo.path), folderInfo);
			}
		}

		SyncNotifier.updateStatus(wifiService.getString(R.string.getting_local_file_info), true);
		// Holds local directories only, root first and in sorted depth-first order. That order is
		// what goneFolders later relies on.
		List<File> localFolders = listFilesRecursive(localFolderRoot, pair.getFilter());
		Set<CaseInsensitiveKey> localFolderNames = new LinkedHashSet<CaseInsensitiveKey>();
		Map<CaseInsensitiveKey, File> localFolderMap = new LinkedHashMap<CaseInsensitiveKey, File>();
		for (File lf : localFolders) {
			// Local folders are turned into host path form, so both sides are compared in one
			// namespace.
			String comp = SyncFileHelper.toRemotePath(lf.getAbsolutePath(), pair, this.hostInfo);
			localFolderNames.add(new CaseInsensitiveKey(comp));
			localFolderMap.put(new CaseInsensitiveKey(comp), lf);
		}

		// Set arithmetic on the folder keys. With remote {A, B} and local {B, C}: bothFolders is
		// {B}, remoteFolders is {A}, and localOnlyFolders is {C}.
		Set<CaseInsensitiveKey> bothFolders = new LinkedHashSet<CaseInsensitiveKey>(remoteFolderNames);
		bothFolders.retainAll(localFolderNames);

		Set<CaseInsensitiveKey> remoteFolders = new LinkedHashSet<CaseInsensitiveKey>(remoteFolderNames);
		remoteFolders.removeAll(localFolderNames);

		Set<CaseInsensitiveKey> localOnlyFolders = new LinkedHashSet<CaseInsensitiveKey>(localFolderNames);
		localOnlyFolders.removeAll(remoteFolderNames);

		for (CaseInsensitiveKey both : bothFolders) {
			DirSyncInfo dsi = remoteFolderInfos.get(both);
			ArrayList<FileSyncInfo> remoteFiles = remoteFoldersAndFiles.get(dsi);
			File curLocal = localFolderMap.get(both);
			File[] files = curLocal.listFiles(pair.getFilter());
			if (files == null) {
				return;
			}
			// The folder record is saved as a pair of host path and local absolute path.
			// twoWayFolderExists consults this record on later passes.
			syncDirectory(uploadSession, downloadSession, dsi, remoteFiles, files, pair);
			// Mark as synced
			FolderPairDatabase.saveTwoWayFolder(wifiService, pair, dsi.path, curLocal.getAbsolutePath());
		}

		for (CaseInsensitiveKey remoteFolder : remoteFolders) {
			DirSyncInfo folderInfo = remoteFolderInfos.get(remoteFolder);
			// A remote-only folder with a stored record existed on both sides at the last sync, so
			// it has since been removed from the device. Without a record it is new on the host.
			String localFolderPath = SyncFileHelper.toLocalPath(folderInfo.path, pair, this.hostInfo);
			TwoWayFileExists syncExists = FolderPairDatabase.twoWayFolderExists(wifiService, pair, folderInfo.path, localFolderPath);
			switch (syncExists) {
			case Yes:
			case DifferentCase:
				// They were on android,
				if (pair.isSyncDeletes()) {
					// Delete the folder on the pc.
					uploadSession.addDeletedFolder(remoteFolder.toString());
				} else {
					// Download the folder
					queueDownloadsForFolder(downloadSession, folderInfo, remoteFoldersAndFiles.get(folderInfo), pair);
				}
				break;
			case No:
				// Download the folder
				queueDownloadsForFolder(downloadSession, folderInfo, remoteFoldersAndFiles.get(folderInfo), pair);
				break;
			}
		}

		// Upload new folders that are local but not remote
		List<File> goneFolders = new ArrayList<File>();
		for (CaseInsensitiveKey localFolder : localOnlyFolders) {
			File subFile = localFolderMap.get(localFolder);
			String subFileComp = SyncFileHelper.toRemotePath(subFile.getAbsolutePath(), pair, this.hostInfo);
			TwoWayFileExists syncExists = FolderPairDatabase.twoWayFolderExists(wifiService, pair, subFileComp, subFile.getAbsolutePath());
			switch (syncExists) {
			case Yes:
			case DifferentCase:
				// They were on the computer,
				if (pair.isSyncDeletes()) {
					// Delete the folder on the device, after its subfolders (below).
					goneFolders.add(0, subFile);
				} else {
					// Upload the folder
					uploadDirectory(uploadSession, subFile, new ArrayList<FileSyncInfo>(), pair, false);
				}
				break;
			case No:
				// Upload the folder
				uploadDirectory(uploadSession, subFile, new ArrayList<FileSyncInfo>(), pair, false);
				break;
			}
		}
		// Only direct files are queued here. A nested folder that also qualifies has its own entry
		// earlier in goneFolders.
		for (File gone : goneFolders) {
			// A folder is removed only once the files in it are gone
			File[] files = gone.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile()) {
						downloadSession.addFileToDelete(f);
					}
				}
			}
			downloadSession.addFolderToDelete(gone);
		}

		for (CaseInsensitiveKey existingRoot : FolderPairDatabase.loadTwoWayFolders(wifiService, pair)) {
			// Stored keys are in remote form, as are the local folder names; the local path is
			// what the record holds for the device side.
			CaseInsensitiveKey existingRootOther = new CaseInsensitiveKey(SyncFileHelper.toLocalPath(existingRoot.toString(), pair, this.hostInfo));
			// Both name sets hold host-form paths, so the stored key is tested against each of
			// them directly.
			if (!remoteFolderNames.contains(existingRoot) && !localFolderNames.contains(existingRoot)) {
				// Both folders have been removed
				FolderPairDatabase.deleteTwoWayFolder(wifiService, pair, existingRoot.toString(), existingRootOther.toString());
			}
		}

		// Builds the file name sets used to prune file records. Host files are keyed by full host
		// path and local files by absolute local path. That is why each stored record is turned
		// into local form before the local lookup.
		ArrayList<CaseInsensitiveKey> existingFiles = FolderPairDatabase.loadTwoWayFiles(wifiService, pair);
		HashSet<CaseInsensitiveKey> remoteFileNames = new HashSet<CaseInsensitiveKey>();
		for (ArrayList<FileSyncInfo> files : remoteFoldersAndFiles.values()) {
			for (FileSyncInfo fsi : files) {
				remoteFileNames.add(new CaseInsensitiveKey(fsi.path));
			}
		}

		HashSet<CaseInsensitiveKey> localFileNames = new HashSet<CaseInsensitiveKey>();
		for (File localFolder : localFolders) {
			if (localFolder.listFiles(pair.getFilter()) == null) {
				continue;
			}
			for (File file : localFolder.listFiles(pair.getFilter())) {
				localFileNames.add(new CaseInsensitiveKey(file.getAbsolutePath()));
			}
		}

		// For example, a record for a host path whose file is in neither the host map nor any
		// local listing is deleted. If the file exists on either side, the record is kept.
		for (CaseInsensitiveKey existingFile : existingFiles) {
			CaseInsensitiveKey existingFileOther = new CaseInsensitiveKey(SyncFileHelper.toLocalPath(existingFile.toString(), pair, this.hostInfo));
			if (!remoteFileNames.contains(existingFile) && !localFileNames.contains(existingFileOther)) {
				// Both files have been removed
				FolderPairDatabase.deleteTwoWayFile(wifiService, pair, existingFile.toString(), existingFileOther.toString());
			}
		}
	}

	/**
	 * Compares one folder by file name. For a name on both sides, the download reason is checked
	 * first, and the upload reason only when no download is due, so a download takes precedence.
	 * Names on one side only are settled by the stored two-way file record together with
	 * isSyncDeletes.
	 */
	private void syncDirectory(final UploadSession uploadSession, final DownloadSession downloadSession,
			final DirSyncInfo remoteFolder, final ArrayList<FileSyncInfo> remoteFiles, final File[] localFiles, final FolderPair pair)
					throws Exception {
		Set<CaseInsensitiveKey> remoteNames = new LinkedHashSet<CaseInsensitiveKey>();
		Map<CaseInsensitiveKey, FileSyncInfo> remoteNameFiles = new LinkedHashMap<CaseInsensitiveKey, FileSyncInfo>();
		for (FileSyncInfo fsi : remoteFiles) {
			remoteNames.add(new CaseInsensitiveKey(fsi.name));
			remoteNameFiles.put(new CaseInsensitiveKey(fsi.name), fsi);
		}

		Set<CaseInsensitiveKey> localNames = new LinkedHashSet<CaseInsensitiveKey>();
		Map<CaseInsensitiveKey, File> localNameFiles = new LinkedHashMap<CaseInsensitiveKey, File>();
		for (File lf : localFiles) {
			// Local entries must be plain files that pass the filter. Host entries are not
			// filtered here, so each branch below applies the filter itself.
			if (lf.isFile() && pair.getFilter().acceptAbsolutePath(lf)) {
				localNames.add(new CaseInsensitiveKey(lf.getName()));
				localNameFiles.put(new CaseInsensitiveKey(lf.getName()), lf);
			}
		}

		Set<CaseInsensitiveKey> bothNames = new LinkedHashSet<CaseInsensitiveKey>(remoteNames);
		bothNames.retainAll(localNames);

		Set<CaseInsensitiveKey> remoteNamesNotLocal = new LinkedHashSet<CaseInsensitiveKey>(remoteNames);
		remoteNamesNotLocal.removeAll(localNames);

		Set<CaseInsensitiveKey> localNamesNotRemote = new LinkedHashSet<CaseInsensitiveKey>(localNames);
		localNamesNotRemote.removeAll(remoteNames);
		SyncNotifier.updateStatus(wifiService.getString(R.string.comparing_file_info), true);

		for (CaseInsensitiveKey both : bothNames) {
			FileSyncInfo info = remoteNameFiles.get(both);
			File localFile = localNameFiles.get(both);
			String localFilePath = localFile.getAbsolutePath();
			File parentFolder = localFile.getParentFile();

			// Determine which of them should be downloaded/uploaded
			if (pair.getFilter().acceptSyncInfo(info)
					&& isWithinSyncRoot(pair, SyncFileHelper.toLocalPath(info.path, pair, this.hostInfo))) {
				// The parent folder is passed, and getDownloadReason rebuilds the local file from
				// the host file's name inside that folder.
				SyncReason dlReason = getDownloadReason(info, parentFolder, pair);
				if (dlReason != SyncReason.None) {
					downloadSession.queueFile(remoteFolder, new FileSyncEntry(info, dlReason));

					String compLocalPath = SyncFileHelper.toLocalPath(info.path, pair, this.hostInfo);
					String ls = String
							.format("Adding file to download: %s -> %s. Reason: %s", info.path,
									compLocalPath, dlReason.toString());
					logger.log(ls);
					Logger.logDebug(ls);
				} else {
					SyncReason ulReason = getUploadReason(info, localFile, pair);
					if (ulReason != SyncReason.None) {
						// With isKeepConflictCopies, the host copy is first renamed to a conflict
						// name, which avoids name clashes with remoteNames, and then the local
						// copy is uploaded. That way the host version is kept rather than
						// overwritten.
						if (pair.isKeepConflictCopies()) {
							String rpath = info.path;
							// The conflict name is chosen against the host names of this folder.
							String r = SyncFileHelper.makeUniqueConflictPath(localFile, ulReason, remoteNames, pair, wifiService, this.hostInfo);
							uploadSession.addRename(rpath, r);

							String le = String.format("Adding rename of %s to %s on server", rpath, r);
							logger.log(le);
							Logger.logDebug(le);
							uploadSession.addFile(remoteFolder, new FileWithReason(localFile, ulReason), info);

							String compRemotePath = SyncFileHelper.toRemotePath(localFile.getAbsolutePath(), pair,
									this.hostInfo);
							String l = String.format("Adding file to upload: %s -> %s. Reason: %s",
									localFile.getAbsolutePath(), compRemotePath, ulReason.toString());
							logger.log(l);
							Logger.logDebug(l);
						} else {
							uploadSession.addFile(remoteFolder, new FileWithReason(localFile, ulReason), info);
							String compRemotePath = SyncFileHelper.toRemotePath(localFile.getAbsolutePath(), pair,
									this.hostInfo);
							String l = String.format("Adding file to upload: %s -> %s. Reason: %s",
									localFile.getAbsolutePath(), compRemotePath, ulReason.toString());
							logger.log(l);
							Logger.logDebug(l);
						}
					}
				}
				// Mark as synced
				FolderPairDatabase.saveTwoWayFile(wifiService, pair, info.path, localFilePath);
			}
		}

		// Download any files that are remote but not local and delete existing
		// as necessary
		for (CaseInsensitiveKey remote : remoteNamesNotLocal) {
			FileSyncInfo info = remoteNameFiles.get(remote);
			String localFile = SyncFileHelper.toLocalPath(info.path, pair, this.hostInfo);
			if (pair.getFilter().acceptSyncInfo(info) && isWithinSyncRoot(pair, localFile)) {
				// Yes and DifferentCase both mean the file was synced before and has since
				// disappeared from the device.
				TwoWayFileExists syncExists = FolderPairDatabase.twoWayFileExists(wifiService, pair, info.path, localFile);
				switch (syncExists) {
				case Yes:
				case DifferentCase:
					// They were on android,
					if (pair.isSyncDeletes()) {
						// Delete the file on the pc.
						uploadSession.addFileToDelete(info);
						String le = String.format("Deleting file (deleted on Android): %s", info.path);
						logger.log(le);
						Logger.logDebug(le);
					} else {
						// Download the file to where we deleted it.
						downloadSession.queueFile(remoteFolder, new FileSyncEntry(info, SyncReason.DoesntExist));
						String le = String.format("Downloading file (sync deletes is off): %s", info.path);
						logger.log(le);
						Logger.logDebug(le);
					}

					break;
				case No:
					// They weren't on android yet, download them.
					downloadSession.queueFile(remoteFolder, new FileSyncEntry(info, SyncReason.DoesntExist));
					String le = String.format("Downloading file (added to computer): %s", info.path);
					logger.log(le);
					Logger.logDebug(le);
					break;
				}
			}
		}

		// Upload any files that are local but not remote.
		for (CaseInsensitiveKey local : localNamesNotRemote) {
			File subFile = localNameFiles.get(local);
			String subFileComp = SyncFileHelper.toRemotePath(subFile.getAbsolutePath(), pair, this.hostInfo);
			// Local-only files pass through the filter's accept(parent, name) check. Unlike the
			// other branches, there is no sync-root check here.
			if (pair.getFilter().accept(subFile.getParentFile(), subFile.getName())) {
				// The lookup uses the same host-form and local paths that saveTwoWayFile stores,
				// so it matches records written by earlier passes.
				TwoWayFileExists syncExists = FolderPairDatabase.twoWayFileExists(wifiService, pair, subFileComp, subFile.getAbsolutePath());
				switch (syncExists) {
				case Yes:
				case DifferentCase:

					// They were on the computer,
					if (pair.isSyncDeletes()) {
						// Delete the file on the device.
						downloadSession.addFileToDelete(subFile);
						String le = String.format("Deleting file (deleted on computer): %s", subFile.getAbsolutePath());
						logger.log(le);
						Logger.logDebug(le);
					} else {
						// Upload the file to where we deleted it.
						uploadSession.addFile(remoteFolder, new FileWithReason(subFile, SyncReason.DoesntExist), new FileSyncInfo(subFile, 0L, pair, hostInfo));
						String le = String.format("Uploading file (sync deletes is off): %s", subFile.getAbsolutePath());
						logger.log(le);
						Logger.logDebug(le);
					}
					break;
				case No:
					// They weren't on android yet, upload them.
					uploadSession.addFile(remoteFolder, new FileWithReason(subFile, SyncReason.DoesntExist), new FileSyncInfo(subFile, 0L, pair, hostInfo));
					String le = String.format("Uploading file (added to Android): %s", subFile.getAbsolutePath());
					logger.log(le);
					Logger.logDebug(le);
					break;
				}
			}
		}
	}

	/**
	 * Host-to-device sync. With isSyncDeletes, local files and folders that are missing on the
	 * host are queued for deletion before any downloads are queued.
	 */
	private void downloadFolderPair(final FolderPair pair) throws Exception {
		// Create working objects
		final File localRootFolder = new File(pair.getLocalPath());
		final String remotePath = pair.getHostPath();

		// Verify that the paths exist
		if (!this.connector.hasDirectory(remotePath)) {
			throw new CustomException(remotePath, 117, 15);
		}

		if (!localRootFolder.exists()) {
			throw new CustomException(localRootFolder.getAbsolutePath(), 117, 16);
		}

		DownloadSession downloadSession = new DownloadSession(connector, pair, localRootFolder, logger);

		// In both branches, deletions are queued before any downloads. updateFreeSpace is then
		// called on the local root before the download queue is filled.
		if (pair.isSyncSubfolders()) {
			// Get all folders and files recursively
			SyncNotifier.updateStatus(wifiService.getString(R.string.getting_host_file_info), true);
			Map<DirSyncInfo, ArrayList<FileSyncInfo>> remoteFoldersAndFiles = this.connector
					.getFolderMap(remotePath, pair.isCheckMD5());
			SyncNotifier.updateStatus(wifiService.getString(R.string.comparing_file_info), true);
			if (pair.isSyncDeletes()) {
				deleteExtraFolders(downloadSession, remoteFoldersAndFiles, pair);
				downloadSession.updateFreeSpace(localRootFolder);
			}
			// Every host folder is passed on, including folders the filter rejects.
			// queueDownloadsForFolder applies the directory filter itself.
			for (final DirSyncInfo remoteFolder : remoteFoldersAndFiles.keySet()) {
				queueDownloadsForFolder(downloadSession, remoteFolder, remoteFoldersAndFiles.get(remoteFolder), pair);
			}
		} else {
			// Get the list of files represented by this folder pair
			DirSyncInfo remoteFolder = this.connector.getDirInfo(remotePath);
			SyncNotifier.updateStatus(wifiService.getString(R.string.getting_host_file_info), true);
			final ArrayList<FileSyncInfo> remoteFiles = this.connector.listFiles(pair.getHostPath());
			SyncNotifier.updateStatus(wifiService.getString(R.string.comparing_file_info), true);
			if (pair.isSyncDeletes()) {
				deleteExtraFiles(downloadSession, localRootFolder, remoteFiles, pair);
				downloadSession.updateFreeSpace(localRootFolder);
			}
			queueDownloadsForFolder(downloadSession, remoteFolder, remoteFiles, pair);
		}

		// Make sure we have enough space to download them all.
		downloadSession.checkFreeSpace(wifiService);

		// Download the files
		downloadSession.runSync(wifiService);
	}

	/**
	 * Walks the local folders in reverse of listFilesRecursive order, so children are visited
	 * before parents. For [root, root/a, root/a/b] the visit order is b, a, root. A folder the
	 * host lacks has all its direct entries and then the folder itself queued for deletion. A
	 * folder the host has is only pruned of extra files.
	 */
	private void deleteExtraFolders(final DownloadSession downloadSession, final Map<DirSyncInfo, ArrayList<FileSyncInfo>> remoteFoldersAndFiles,
			final FolderPair pair) throws Exception {
		final List<File> localFolders = listFilesRecursive(new File(pair.getLocalPath()), pair.getFilter());
		final Map<CaseInsensitiveKey, DirSyncInfo> remoteFolderMap = new HashMap<CaseInsensitiveKey, DirSyncInfo>();
		for (final DirSyncInfo dsi : remoteFoldersAndFiles.keySet()) {
			remoteFolderMap.put(new CaseInsensitiveKey(dsi.path), dsi);
		}

		// Go through the local folders backwards and compare them to the remote
		// folders
		final ListIterator<File> localFoldersIter = localFolders.listIterator(localFolders.size());
		while (localFoldersIter.hasPrevious()) {
			final File localFolder = localFoldersIter.previous();
			// The local folder is turned into host form and looked up in the map built from all
			// host folders.
			final CaseInsensitiveKey testPath = new CaseInsensitiveKey(SyncFileHelper.toRemotePath(localFolder.getAbsolutePath(), pair, this.hostInfo));

			// If the host doesn't have the folder, delete it locally
			if (!remoteFolderMap.containsKey(testPath)) {
				final File[] fileList = localFolder.listFiles();
				// When the listing fails, nothing is queued for that folder, not even the folder
				// itself.
				if (fileList != null) {
					// Delete all the files inside of localFolder
					for (final File f : fileList) {
						downloadSession.addFileToDelete(f);
					}

					// Delete localFolder
					downloadSession.addFolderToDelete(localFolder);
				}
			} else {
				// Make sure the folder has no extra, local, files
				final ArrayList<FileSyncInfo> remoteFiles = remoteFoldersAndFiles
						.get(remoteFolderMap.get(testPath));
				deleteExtraFiles(downloadSession, localFolder, remoteFiles, pair);
			}
		}
	}

	/**
	 * Queues for deletion each local plain file in one folder whose name is absent from the given
	 * host listing. Matching is by name within the folder only, and directories are never deleted
	 * here.
	 */
	private void deleteExtraFiles(final DownloadSession downloadSession, final File localRoot,
			final ArrayList<FileSyncInfo> remoteSyncInfos, final FolderPair pair) throws Exception {
		SyncFileHelper.throwIfCancelled(wifiService);
		final Set<CaseInsensitiveKey> remoteFiles = collectNameKeys(remoteSyncInfos);

		final File[] localFiles = localRoot.listFiles(pair.getFilter());
		if (localFiles != null) {
			for (final File localFile : localFiles) {
				if (localFile.isFile() && !remoteFiles.contains(new CaseInsensitiveKey(localFile.getName()))) {
					String le = String.format("Deleting local file: %s", localFile.getAbsolutePath());
					logger.log(le);
					Logger.logDebug(le);
					downloadSession.addFileToDelete(localFile);
				}
			}
		}
	}

	/**
	 * Queues downloads for one host folder. The folder must pass the directory filter and map
	 * inside the local root. Each accepted file is then queued when getDownloadReason returns a
	 * reason other than None.
	 */
	private void queueDownloadsForFolder(final DownloadSession downloadSession, final DirSyncInfo remoteFolder,
			final ArrayList<FileSyncInfo> remoteFiles, FolderPair pair) throws Exception {
		SyncFileHelper.throwIfCancelled(wifiService);
		if (pair.getFilter().acceptDirInfo(remoteFolder, this.hostInfo.isMac())) {
			final String localFolderPath = SyncFileHelper.toLocalPath(remoteFolder.path, pair, this.hostInfo);
			final File localFolder = new File(localFolderPath);

			if (!isWithinSyncRoot(pair, localFolderPath)) {
				String ls = String.format("Skipping folder outside of Android folder: %s", remoteFolder.path);
				logger.log(ls);
				Logger.logDebug(ls);
				return;
			}

			// An empty folder is created locally only when isSyncEmptyFolders is set. A folder with
			// files is always created.
			if (remoteFiles.size() > 0 || pair.isSyncEmptyFolders()) {
				String le = String.format("Adding Android folder to create: %s", localFolderPath);
				logger.log(le);
				downloadSession.addDirectory(localFolderPath);
			}

			for (final FileSyncInfo remoteFile : remoteFiles) {
				if (pair.getFilter().acceptSyncInfo(remoteFile)) {
					// Both the path mapped from the full host path and the folder-plus-name path
					// must resolve inside the root. For example, a name of ../x inside the root
					// resolves to the root's parent, fails the check, and is skipped.
					if (!isWithinSyncRoot(pair, SyncFileHelper.toLocalPath(remoteFile.path, pair, this.hostInfo))
							|| !isWithinSyncRoot(pair, new File(localFolder, remoteFile.name).getPath())) {
						String ls = String.format("Skipping file outside of Android folder: %s", remoteFile.path);
						logger.log(ls);
						Logger.logDebug(ls);
						continue;
					}
					SyncReason rsr = getDownloadReason(remoteFile, localFolder, pair);
					if (rsr != SyncReason.None) {
						downloadSession.queueFile(remoteFolder, new FileSyncEntry(remoteFile, rsr));

						String compLocalPath = SyncFileHelper.toLocalPath(remoteFile.path, pair, this.hostInfo);
						String ls = String
								.format("Adding file to download: %s -> %s. Reason: %s", remoteFile.path,
										compLocalPath, rsr.toString());
						logger.log(ls);
						Logger.logDebug(ls);
					} else {
						String ls = String
								.format("Skipping download of %s to %s.", remoteFile.path,
										localFolder.getAbsolutePath());
						logger.log(ls);
						Logger.logDebug(ls);
					}
				} else {
					String ls = String
							.format("Filtering out download of %s to %s.", remoteFile.path,
									localFolder.getAbsolutePath());
					logger.log(ls);
					Logger.logDebug(ls);
				}
			}
		}
	}

	/**
	 * Device-to-host sync. With isSyncDeletes, host files and folders that are missing on the
	 * device are queued for removal before uploads are queued.
	 */
	private void uploadFolderPair(final FolderPair pair) throws Exception {
		// Create working objects
		final File localRootFolder = new File(pair.getLocalPath());
		final String remotePath = pair.getHostPath();

		// Verify that the paths exist
		if (!this.connector.hasDirectory(remotePath)) {
			throw new CustomException(remotePath, 118, 15);
		}

		if (!localRootFolder.exists()) {
			throw new CustomException(localRootFolder.getAbsolutePath(), 118, 16);
		}

		// Upload session
		UploadSession uploadSession = new UploadSession(connector, pair, logger);

		if (pair.isSyncSubfolders()) {
			// Get all folders and files recursively
			SyncNotifier.updateStatus(wifiService.getString(R.string.getting_local_file_info), true);
			// Local folders are listed before the host map is fetched. Each local folder later
			// drives one uploadDirectory call.
			final List<File> localFolders = listFilesRecursive(localRootFolder, pair.getFilter());
			SyncNotifier.updateStatus(wifiService.getString(R.string.getting_host_file_info), true);
			Map<DirSyncInfo, ArrayList<FileSyncInfo>> remoteFoldersAndFiles = this.connector
					.getFolderMap(remotePath, pair.isCheckMD5());
			// Host deletions are queued before any uploads.
			if (pair.isSyncDeletes()) {
				deleteRemoteFolders(uploadSession, remoteFoldersAndFiles, pair);
			}
			SyncNotifier.updateStatus(wifiService.getString(R.string.comparing_file_info), true);
			for (final File localFolder : localFolders) {
				// Get the remote path for this folder
				final String remoteFolder = SyncFileHelper.toRemotePath(localFolder.getAbsolutePath(), pair, this.hostInfo);
				ArrayList<FileSyncInfo> remoteFiles = new ArrayList<FileSyncInfo>();
				boolean exists = false;
				// Find the matching remote folder
				for (final DirSyncInfo remoteFolderFromMap : remoteFoldersAndFiles.keySet()) {
					if (remoteFolderFromMap.path.equalsIgnoreCase(remoteFolder)) {
						remoteFiles = remoteFoldersAndFiles.get(remoteFolderFromMap);
						exists = true;
						break;
					}
				}
				// exists is false when no host folder matched, which lets uploadDirectory queue
				// the folder's creation.
				uploadDirectory(uploadSession, localFolder, remoteFiles, pair, exists);
			}
		} else {
			// The host root is derived from the local root's path rather than taken from
			// getHostPath. The root is passed as existing because hasDirectory checked the host
			// path above.
			String remoteRoot = SyncFileHelper.toRemotePath(localRootFolder.getAbsolutePath(), pair, this.hostInfo);
			// Get the list of files represented by this folder pair
			SyncNotifier.updateStatus(wifiService.getString(R.string.getting_host_file_info), true);
			final ArrayList<FileSyncInfo> remoteFiles = this.connector.listFiles(remoteRoot);
			if (pair.isSyncDeletes()) {
				deleteRemoteFiles(uploadSession, localRootFolder, remoteFiles, pair);
			}
			uploadDirectory(uploadSession, localRootFolder, remoteFiles, pair, true);
		}

		// Check if we have enough free space
		uploadSession.checkFreeSpace(wifiService);

		// Upload and rename
		uploadSession.startUpload(wifiService);
	}

	/**
	 * Walks the host folders in reverse of the map's key order. Folders rejected by the filter are
	 * left untouched. A folder missing on the device has each of its files and then the folder
	 * queued for removal. Otherwise, only the files it lacks locally are removed.
	 */
	private void deleteRemoteFolders(final UploadSession uploadSession,
			final Map<DirSyncInfo, ArrayList<FileSyncInfo>> remoteFoldersAndFiles, FolderPair pair) throws Exception {
		// Remove folders from the host that do not exist on the device
		final ArrayList<DirSyncInfo> remoteFolders = new ArrayList<DirSyncInfo>(remoteFoldersAndFiles.keySet());
		final ListIterator<DirSyncInfo> remoteFolderIter = remoteFolders.listIterator(remoteFolders.size());
		while (remoteFolderIter.hasPrevious()) {
			final DirSyncInfo remoteFolder = remoteFolderIter.previous();
			if (!pair.getFilter().acceptDirInfo(remoteFolder, this.hostInfo.isMac())) {
				continue;
			}
			final File localFolder = new File(SyncFileHelper.toLocalPath(remoteFolder.path, pair, this.hostInfo));

			if (!localFolder.exists()) {
				for (FileSyncInfo nestedRemote : remoteFoldersAndFiles.get(remoteFolder)) {
					String le = String.format("Adding file to delete on server: %s", nestedRemote.path);
					logger.log(le);
					Logger.logDebug(le);
					uploadSession.addFileToDelete(nestedRemote);
				}
				String le = String.format("Adding folder to delete on server: %s", remoteFolder.path);
				logger.log(le);
				Logger.logDebug(le);
				uploadSession.addDeletedFolder(remoteFolder.path);
			} else {
				// The local folder exists, now check files
				deleteRemoteFiles(uploadSession, localFolder, remoteFoldersAndFiles.get(remoteFolder), pair);
			}
		}
	}

	/**
	 * Queues removal of host files that pass the filter but have no local plain file of the same
	 * name in this folder. Host files rejected by the filter are never removed. A failed listing
	 * or a missing folder queues nothing.
	 */
	private void deleteRemoteFiles(final UploadSession uploadSession, final File localFolder,
			final ArrayList<FileSyncInfo> remoteFiles, FolderPair pair) throws Exception {
		SyncFileHelper.throwIfCancelled(wifiService);
		final File[] localFiles = localFolder.listFiles(pair.getFilter());
		if (localFiles == null || !localFolder.exists()) {
			return;
		}

		Set<CaseInsensitiveKey> localList = collectFileNameKeys(localFiles);

		for (final FileSyncInfo remoteFile : remoteFiles) {
			if (pair.getFilter().acceptSyncInfo(remoteFile)) {
				if (!localList.contains(new CaseInsensitiveKey(remoteFile.name))) {
					String le = String.format("Adding server file to delete: %s", remoteFile.path);
					logger.log(le);
					Logger.logDebug(le);
					uploadSession.addFileToDelete(remoteFile);
				}
			}
		}
	}

	/**
	 * Queues uploads for one local folder. The folder must pass the filter and still be a
	 * directory. Missing host files are uploaded as DoesntExist. Files on both sides go through
	 * getUploadReason, and with isKeepConflictCopies a rename of the host copy is queued first.
	 */
	private void uploadDirectory(final UploadSession uploadSession, final File localFolderRoot,
			final ArrayList<FileSyncInfo> remoteFiles, final FolderPair pair, boolean remoteFolderExists) throws Exception {
		SyncFileHelper.throwIfCancelled(wifiService);
		// Make sure the folder should be uploaded
		if (!pair.getFilter().acceptAbsolutePath(localFolderRoot)) {
			return;
		}

		// Describes the local folder. Every upload queued for this folder carries this info.
		final DirSyncInfo info = new DirSyncInfo(localFolderRoot);

		// Make sure the folder still exists
		if (!localFolderRoot.exists() || !localFolderRoot.isDirectory()) {
			return;
		}

		// Index the remote files by name
		final String remoteFolderPath = SyncFileHelper.toRemotePath(localFolderRoot.getAbsolutePath(), pair, this.hostInfo);
		final Map<CaseInsensitiveKey, FileSyncInfo> remoteFileMap = new HashMap<CaseInsensitiveKey, FileSyncInfo>();
		for (final FileSyncInfo fsi : remoteFiles) {
			remoteFileMap.put(new CaseInsensitiveKey(fsi.name), fsi);
		}

		// Loop through the local files.
		final File[] localFiles = localFolderRoot.listFiles(pair.getFilter());
		if (localFiles == null) {
			return;
		}
		// Sorting gives a fixed, path-ordered queue for each run.
		Arrays.sort(localFiles);
		// The host folder is created only when it is missing and it either has entries or
		// isSyncEmptyFolders is set.
		if (!remoteFolderExists) {
			if (localFiles.length > 0 || pair.isSyncEmptyFolders()) {
				String le = String
						.format("Adding computer folder to create: %s", remoteFolderPath);
				logger.log(le);
				uploadSession.addCreatedDir(remoteFolderPath);
			}
		}
		for (final File localFile : localFiles) {
			// Subfolders are skipped. In recursive mode, each one gets its own call from
			// uploadFolderPair.
			if (localFile.isFile()) {
				if (!remoteFileMap.containsKey(new CaseInsensitiveKey(localFile.getName()))) {
					// Upload it! It doesn't exist in the remote copy
					uploadSession.addFile(info, new FileWithReason(localFile, SyncReason.DoesntExist), new FileSyncInfo(localFile, 0L, pair, hostInfo));
					String sBuild = SyncFileHelper.toRemotePath(localFile.getAbsolutePath(), pair, this.hostInfo);
					String l = String.format("Adding file to upload: %s -> %s. Reason: %s",
							localFile.getAbsolutePath(), sBuild, SyncReason.DoesntExist.toString());
					logger.log(l);
					Logger.logDebug(l);
				} else {
					// The file exists on the remote host, get all the info we
					// need.
					final FileSyncInfo remoteFile = remoteFileMap.get(new CaseInsensitiveKey(localFile.getName()));
					// Determine whether to upload or not
					SyncReason sr = getUploadReason(remoteFile, localFile, pair);
					if (sr != SyncReason.None) {
						FileWithReason fwr = new FileWithReason(localFile, sr);
						if (pair.isKeepConflictCopies()) {
							// The host copy is addressed by the local file's path in host form.
							// The conflict name is picked against this folder's host file keys.
							String rpath = SyncFileHelper.toRemotePath(fwr.file.getAbsolutePath(), pair, this.hostInfo);
							String r = SyncFileHelper.makeUniqueConflictPath(fwr.file, fwr.reason, remoteFileMap.keySet(), pair, wifiService, this.hostInfo);
							uploadSession.addRename(rpath, r);

							String le = String.format("Adding rename of %s to %s on server", rpath, r);
							logger.log(le);
							Logger.logDebug(le);
							uploadSession.addFile(info, fwr, remoteFile);
							String sBuild = SyncFileHelper.toRemotePath(localFile.getAbsolutePath(), pair, this.hostInfo);
							String l = String.format("Adding file to upload: %s -> %s. Reason: %s",
									localFile.getAbsolutePath(), sBuild, sr.toString());
							logger.log(l);
							Logger.logDebug(l);
						} else {
							uploadSession.addFile(info, fwr, remoteFile);
							String sBuild = SyncFileHelper.toRemotePath(localFile.getAbsolutePath(), pair, this.hostInfo);
							String l = String.format("Adding file to upload: %s -> %s. Reason: %s",
									localFile.getAbsolutePath(), sBuild, sr.toString());
							logger.log(l);
							Logger.logDebug(l);
						}
					} else {
						String ls = String
								.format("Skipping upload of %s to %s.", localFile.getAbsolutePath(),
										remoteFolderPath);
						logger.log(ls);
						Logger.logDebug(ls);
					}
				}
			}
		}
	}

	/**
	 * Returns directories only, in pre-order with siblings sorted. For a root holding b/ and a/,
	 * where a/ contains c/, the result is [root, root/a, root/a/c, root/b]. A root that is missing
	 * or is not a directory yields an empty list.
	 */
	private static List<File> listFilesRecursive(final File rootFolder, final RegexFilenameFilter filter) throws Exception {
		final ArrayList<File> folders = new ArrayList<File>();

		if (rootFolder.exists() && rootFolder.isDirectory()) {
			folders.add(rootFolder);

			File[] nestedFiles = rootFolder.listFiles(filter);
			if (nestedFiles != null) {
				Arrays.sort(nestedFiles);
				for (final File nestedFile : nestedFiles) {
					if (nestedFile.isDirectory()) {
						folders.addAll(listFilesRecursive(nestedFile, filter));
					}
				}
			}
		}

		return folders;
	}

	/**
	 * Canonical paths resolve .. segments and links before comparing. The separator-terminated
	 * prefix keeps /sdcard/Sync2 from counting as inside /sdcard/Sync, while the root itself
	 * matches through equals.
	 */
	private static boolean isWithinSyncRoot(final FolderPair pair, final String localPath) throws IOException {
		final String root = new File(pair.getLocalPath()).getCanonicalPath();
		final String target = new File(localPath).getCanonicalPath();
		final String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return target.equals(root) || target.startsWith(prefix);
	}

	/**
	 * Builds the set of host file name keys, skipping null entries. A null list is logged and
	 * yields an empty set, so deleteExtraFiles then finds no local name on the host.
	 */
	private static Set<CaseInsensitiveKey> collectNameKeys(final ArrayList<FileSyncInfo> remoteSyncInfos) {
		final Set<CaseInsensitiveKey> result = new HashSet<CaseInsensitiveKey>();

		if (remoteSyncInfos != null) {
			for (final FileSyncInfo remoteInfo : remoteSyncInfos) {
				if (remoteInfo != null) {
					result.add(new CaseInsensitiveKey(remoteInfo.name));
				}
			}
		} else {
			Logger.logError("All Files Were NULL??");
		}

		return result;
	}

	/**
	 * Only plain files contribute keys. A local subfolder with the same name as a host file does
	 * not count as a match.
	 */
	private static Set<CaseInsensitiveKey> collectFileNameKeys(final File[] localFiles) {
		final Set<CaseInsensitiveKey> result = new HashSet<CaseInsensitiveKey>();

		for (final File localFile : localFiles) {
			if (localFile.isFile()) {
				result.add(new CaseInsensitiveKey(localFile.getName()));
			}
		}

		return result;
	}

	/**
	 * Returns None when the filter rejects the local target, and DoesntExist when the target is
	 * missing. Otherwise it first tests whether the two copies are equal, then lets the collision
	 * policy decide. The Android policy never downloads. A policy outside the listed cases also
	 * returns None.
	 */
	private SyncReason getDownloadReason(final FileSyncInfo remoteSyncInfo, final File localFolder, final FolderPair pair)
			throws Exception {
		// The local target is rebuilt from the folder path and the host file's name, joined with a
		// forward slash.
		final File localFile = new File(localFolder.getAbsolutePath() + "/" + remoteSyncInfo.name);

		if (!pair.getFilter().accept(localFile.getParentFile(), localFile.getName())) {
			return SyncReason.None;
		} else if (!localFile.exists()) {
			return SyncReason.DoesntExist;
		}

		// Compare the remote file to the local file
		if (pair.isCheckMD5()) {
			String remoteHash = remoteSyncInfo.note;
			// In MD5 mode the host's note field is compared with a hash of the local
			// file, ignoring case, and size and time are not used.
			String localHash = StringUtils.computeHash(localFile.getAbsolutePath());
			if (localHash.equalsIgnoreCase(remoteHash)) {
				logger.log(remoteSyncInfo.path + " has the same local hash.");
				return SyncReason.None;
			} else {
				logger.log(remoteSyncInfo.path + " has a different local hash.");
			}
		} else {
			// Without MD5, the copies count as equal only when the sizes match and the timestamps
			// differ by less than 60 seconds. For example, host 1000 and local 1059 are equal,
			// while 1060 is not.
			if (localFile.length() == remoteSyncInfo.size.longValue()) {
				// Converts milliseconds to whole seconds by truncation, to match the host's
				// seconds value.
				final long localModifiedSeconds = localFile.lastModified() / 1000;
				if (Math.abs(remoteSyncInfo.modifiedSeconds - localModifiedSeconds) < 60) {
					logger.log(remoteSyncInfo.path + " has the same local size and timestamp.");
					return SyncReason.None;
				} else {
					logger.log(remoteSyncInfo.path + " has a different local timestamp.");
					logger.log("Android Time: " + (localFile.lastModified() / 1000));
					logger.log("Computer Time: " + remoteSyncInfo.modifiedSeconds);
				}
			} else {

				logger.log(remoteSyncInfo.path + " has a different local file size.");
				logger.log("Android Size: " + localFile.length());
				logger.log("Computer Size: " + remoteSyncInfo.size);
			}
		}

		// Have to sync, use the collision policy to see what we should sync
		// them
		SyncReason r = SyncReason.None;
		switch (pair.getCollisionPolicy()) {
		case Android:
			break;
		case Host:
			r = SyncReason.Host;
			break;
		case Larger:
			if (remoteSyncInfo.size.longValue() > localFile.length()) {
				r = SyncReason.Larger;
			}
			break;
		case Newer:
			// Downloads only when the host time is strictly later. Equal seconds with different
			// content give None.
			if (remoteSyncInfo.modifiedSeconds.longValue() > localFile.lastModified() / 1000) {
				r = SyncReason.Newer;
			}
			break;
		case Older:
			if (remoteSyncInfo.modifiedSeconds.longValue() < localFile.lastModified() / 1000) {
				r = SyncReason.Older;
			}
			break;
		case Smaller:
			if (remoteSyncInfo.size.longValue() < localFile.length()) {
				r = SyncReason.Smaller;
			}
			break;
		}

		return r;
	}

	/**
	 * The upload counterpart of getDownloadReason, with the same equality test but the policy
	 * sides swapped. Android always uploads when the copies differ, and Host never does. It has no
	 * filter or existence check, because callers pass a local file that exists and its host entry.
	 */
	private SyncReason getUploadReason(final FileSyncInfo remoteSyncInfo, final File localFile, final FolderPair pair)
			throws Exception {
		// Compare the local file to the remote file
		if (pair.isCheckMD5()) {
			String remoteHash = remoteSyncInfo.note;
			String localHash = StringUtils.computeHash(localFile.getAbsolutePath());
			if (localHash.equalsIgnoreCase(remoteHash)) {
				logger.log(remoteSyncInfo.path + " has the same local hash.");
				return SyncReason.None;
			} else {
				logger.log(remoteSyncInfo.path + " has a different local hash.");
			}
		} else {
			if (localFile.length() == remoteSyncInfo.size.longValue()) {
				final long localModifiedSeconds = localFile.lastModified() / 1000;
				if (Math.abs(remoteSyncInfo.modifiedSeconds - localModifiedSeconds) < 60) {
					logger.log(remoteSyncInfo.path + " has the same local size and timestamp.");
					return SyncReason.None;
				} else {
					logger.log(remoteSyncInfo.path + " has a different local timestamp.");
					logger.log("Android Time: " + (localFile.lastModified() / 1000));
					logger.log("Computer Time: " + remoteSyncInfo.modifiedSeconds);
				}
			} else {

				logger.log(remoteSyncInfo.path + " has a different local file size.");
				logger.log("Android Size: " + localFile.length());
				logger.log("Computer Size: " + remoteSyncInfo.size);
			}
		}

		// Have to sync, use the collision policy to see what we should sync
		// them
		SyncReason r = SyncReason.None;
		switch (pair.getCollisionPolicy()) {
		case Android:
			r = SyncReason.Android;
			break;
		case Host:
			break;
		case Larger:
			if (localFile.length() > remoteSyncInfo.size.longValue()) {
				r = SyncReason.Larger;
			}
			break;
		case Newer:
			if (localFile.lastModified() / 1000 > remoteSyncInfo.modifiedSeconds.longValue()) {
				r = SyncReason.Newer;
			}
			break;
		case Older:
			if (localFile.lastModified() / 1000 < remoteSyncInfo.modifiedSeconds.longValue()) {
				r = SyncReason.Older;
			}
			break;
		case Smaller:
			if (localFile.length() < remoteSyncInfo.size.longValue()) {
				r = SyncReason.Smaller;
			}
			break;
		}

		return r;
	}

	/**
	 * Checks for a restart request first, so a pending new sync takes priority over an interrupt.
	 */
	private void checkCancelled() throws RestartSyncException, CustomException {
		if (syncControl.isSyncRequested()) {
			// A sync was requested, throw the restart exception so we
			// can start again
			throw new RestartSyncException();
		}

		// Gives other threads a chance to run between tasks. isInterrupted only reads the flag and
		// does not clear it, so later checks still see it.
		Thread.yield();
		if (Thread.currentThread().isInterrupted()) {
			throw new CustomException(wifiService.getString(R.string.sync_canceled), 10, 8);
		}
	}

}
