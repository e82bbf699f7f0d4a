/*
 * Runs file listing, directory creation and full sync passes against one host through a
 * HostConnector, and reports results and failures to the WiFiService. startSync hands a SyncTask
 * to a cached thread pool and polls it every 2 ms, cancelling the future once cancelSync has set
 * cancelRequested. Three static locks are shared by all controllers: attemptLock stops a second
 * startSync while one is waiting, syncLock keeps sync passes from overlapping, and cancelLock
 * serialises cancel calls. A sync pass holds a wake lock and repeats while syncRequested is set.
 * It then records a timestamped status and asks the media scanner to rescan storage.
 */
package com.valrezo.FolderSync.WiFi;

import android.text.format.DateFormat;
import android.util.Log;

import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Callback;
import com.valrezo.tools.Logger;
import com.valrezo.tools.StorageDetector;
import com.valrezo.tools.StringUtils;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;

public class SyncController implements SyncStateProvider {
	private static final ReentrantLock syncLock = new ReentrantLock();
	private static final ReentrantLock cancelLock = new ReentrantLock();
	private static final ReentrantLock attemptLock = new ReentrantLock();
	/**
	 * Host of the sync currently running in any controller, or null between syncs; performSync
	 * sets and clears it.
	 */
	private static HostInfo activeHost = null;

	public HostInfo hostInfo = null;

	private HostConnector connector = null;

	private WiFiService service = null;
	private volatile List<Thread> threads = new ArrayList<Thread>();

	/**
	 * Cleared at the start of each pass and checked at its end, so a request that arrives during a
	 * pass causes one more pass instead of being lost.
	 */
	private volatile boolean syncRequested = false;
	private volatile boolean syncRunning = false;

	private volatile boolean cancelRequested = false;

	private ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	public boolean isSyncRequested() {
		return syncRequested;
	}

	private volatile String lastPath = "";

	SyncController(HostInfo hostInfo, WiFiService service) {
		this.hostInfo = hostInfo;
		this.service = service;
		connector = new HostConnector(this.hostInfo, this.service);
		initialize();

	}

	/**
	 * Lists the given directory, using the host's default folder when the name is null, empty or
	 * not on the host; a CustomException is reported as it is, other failures with a generic
	 * message.
	 */
	public void refreshFiles(String directory) {
		try {
			if (directory == null || directory.equals(""))
				directory = connector.getDefaultFolder();

			if (!connector.hasDirectory(directory))
				directory = connector.getDefaultFolder();

			ArrayList<FileSyncInfo> files = connector.listFiles(directory);
			ArrayList<DirSyncInfo> dirs = connector.listDirs(directory);
			service.reportFilesListed(directory, dirs, files);

		} catch (CustomException ex) {
			service.reportError(ex, null);
		} catch (Exception ex) {
			service.reportFailure(service
					.getString(R.string.error_refreshing_files), ex, null);
		}
	}

	public void refreshParent(String directory) {
		try {
			if (directory == null || directory.equals(""))
				directory = connector.getDefaultFolder();

			if (!connector.hasDirectory(directory))
				directory = connector.getDefaultFolder();

			// Works on the resolved directory, so a missing directory lists the parent of the
			// default folder.
			String parentDirectory = connector.getParentFolder(directory);
			ArrayList<FileSyncInfo> files = connector
					.listFiles(parentDirectory);
			ArrayList<DirSyncInfo> dirs = connector
					.listDirs(parentDirectory);
			service.reportFilesListed(parentDirectory, dirs, files);

		} catch (CustomException ex) {
			service.reportError(ex, null);
		} catch (Exception ex) {
			service.reportFailure(service
					.getString(R.string.error_refreshing_parent), ex, null);
		}
	}

	public void createDirectory(String directory) {
		try {
			// A null or empty name is ignored without any report; the directory is created through
			// the batch call with a one-element list.
			if (directory != null && !directory.equals("")) {
				ArrayList<String> directories = new ArrayList<String>();
				directories.add(directory);
				connector.createDirectories(null, null, directories);

			}
		} catch (CustomException ex) {
			service.reportError(ex, null);
		} catch (Exception ex) {
			service.reportFailure(service
					.getString(R.string.error_creating_directory), ex, null);
		}
	}

	public void startSync(Callback callback) {

		try {
			// Returns at once if a startSync from any controller is already waiting on a task;
			// otherwise this call blocks until the task finishes or is cancelled.
			if (!attemptLock.tryLock()) {
				return;
			} else {
				try {
					FutureTask future = new FutureTask(new SyncTask(this,
							callback));

					syncRunning = true;
					cancelRequested = false;
					executor.execute(future);
					// Poll until the task finishes, cancelling it once a cancel is requested.
					do {
						if (cancelRequested) {
							// cancel(true) interrupts the worker thread, and a cancelled future
							// reports done at once, which ends the loop.
							future.cancel(true);
						} else {
							Thread.sleep(2);
						}

					} while (!future.isDone());
					// Reset after the task ends, so a late cancelSync no longer sets
					// cancelRequested.
					syncRunning = false;
					cancelRequested = false;

				} catch (Exception e) {
					Logger.logException(e);

				} finally {
					attemptLock.unlock();
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Work item run on the executor; call and run both lead to performSync, and the Boolean from
	 * executeSync is always false.
	 */
	class SyncTask implements Runnable, Callable {
		SyncStateProvider stateProvider = null;
		private Callback callback = null;

		@Override
		public Object call() throws Exception {
			return executeSync();
		}

		public SyncTask(SyncStateProvider stateProvider, Callback cb) {
			this.stateProvider = stateProvider;
			callback = cb;
		}

		@Override
		public void run() {
			performSync();
		}

		public Boolean executeSync() throws Exception {
			performSync();
			return false;
		}

		private void performSync() {
			// If a pass is already running anywhere, this task ends here; the finally block below
			// is not reached, so no lock it didn't take is released.
			if (!syncLock.tryLock())
				return;

			activeHost = hostInfo;
			// Acquired before the try and released in the inner finally whatever the outcome.
			SyncWakeLock wakeLock = new SyncWakeLock();
			wakeLock.acquire(service);

			// Saved before syncing starts, so the host is stored even if the pass fails.
			SyncSettings.saveHost(service, hostInfo);
			try {
				do {
					syncRequested = false;
					// Checked before each pass, so a pending cancellation stops the loop before a
					// new SyncOperation starts.
					SyncFileHelper.throwIfCancelled(service);
					SyncOperation syncOp = new SyncOperation(connector,
							service, stateProvider, callback);
					syncOp.run();
				} while (syncRequested);

				String success = service.getString(R.string.syncSuccess)
						+ " "
						+ DateFormat.getDateFormat(
								service.getApplicationContext()).format(
								new Date())
						+ " "
						+ DateFormat.format("hh:mm:ss", new Date());
				SyncSettings.setSyncStatus(service, success);

			} catch (CustomException e) {
				service.reportError(e, callback);
			} catch (InterruptedException e) {
				// An interrupt, such as from future.cancel(true), is recorded as a cancelled sync
				// and reported as a CustomException rather than as a failure.
				String failure = service.getString(R.string.syncCanceled)
						+ " "
						+ DateFormat.getDateFormat(
								service.getApplicationContext()).format(
								new Date())
						+ " "
						+ DateFormat.format("hh:mm:ss", new Date());
				SyncSettings.setSyncStatus(service, failure);

				CustomException ex = new CustomException(service
						.getString(R.string.sync_canceled), 10, 8);

				service.reportError(ex, callback);

			} catch (SocketException e) {
				// Socket errors get the communication-error message; other exceptions below are
				// also logged and get the unclassified message.
				String failure = service.getString(R.string.syncFailed)
						+ " "
						+ DateFormat.getDateFormat(
								service.getApplicationContext()).format(
								new Date())
						+ " "
						+ DateFormat.format("hh:mm:ss", new Date());
				SyncSettings.setSyncStatus(service, failure);
				service.reportFailure(service
						.getString(R.string.error_communicating), e, callback);

			} catch (Exception e) {
				String failure = service.getString(R.string.syncFailed)
						+ " "
						+ DateFormat.getDateFormat(
								service.getApplicationContext()).format(
								new Date())
						+ " "
						+ DateFormat.format("hh:mm:ss", new Date());
				SyncSettings.setSyncStatus(service, failure);
				Logger.logException(e);
				service.reportFailure(service
						.getString(R.string.unclassified_error), e, callback);

			} finally {
				// Ask the media scanner to scan every storage path so it picks up synced files (an
				// app may not send the system's MEDIA_MOUNTED broadcast).
				try {
					StorageDetector.StorageInfo info = StorageDetector.detectStorage(service);
					String[] paths = info.getAllPaths();
					// When no storage paths are detected, nothing is scanned and only an error is
					// logged.
					if (paths != null && paths.length > 0) {
						for (String path : paths) {
							StringUtils.scanFile(service, new File(path));
						}
						Log.d("Cheetah Sync", "Supposed to be running media scanner");
					} else {
						Logger
								.logError("Failed to find storage paths to scan");
					}
				} catch (Exception scanError) {
					Logger.logException(scanError);
				}
				finally {
					// Runs even if scanning throws, so once this task holds syncLock, the wake
					// lock and syncLock are released and activeHost is cleared.
					wakeLock.release();
					syncLock.unlock();
					activeHost = null;
				}
			}
		}
	}

	/**
	 * Sets cancelRequested only while startSync is polling, then interrupts each thread in the
	 * threads list; null entries are skipped and interrupt failures are only logged.
	 */
	public void cancelSync() {

		cancelLock.lock();
		try {
			if (syncRunning) {
				cancelRequested = true;

			}
			for (Thread t : threads) {
				if (t == null)
					continue;
				try {
					t.interrupt();
				} catch (Exception ex) {
					Logger.logException(ex);
				}
			}
		} finally {
			cancelLock.unlock();
		}
	}

	private void initialize() {

	}
}
