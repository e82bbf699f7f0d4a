/*
 * Runs folder synchronisation with network hosts as an Android service and relays its progress to
 * notifications and app events. Every request arrives as an Intent at dispatchIntent: one carrying
 * an integer "PrivateMethod" code goes to a private handler, and one with an action and no code
 * starts a sync on a new thread, guarded by a static lock. The public request methods only build
 * such coded intents and queue them, so the handlers run on the dispatch thread rather than the
 * caller's. The sessions map keeps one SyncController per host, built or rebuilt by ensureSession.
 * When a sync thread ends it queues code 21, and releaseSync then frees the lock and the service
 * hold on the dispatch thread.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Callback;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ServiceHelpers.NotificationService;
import com.valrezo.tools.WifiApChecker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

public class WiFiService extends NotificationService implements ServiceConnection {
	/**
	 * One controller per host, looked up through HostInfo equality; ensureSession builds and
	 * replaces entries, while cancelSessions and onDestroy walk all of them.
	 */
	private Map<HostInfo, SyncController> sessions = new HashMap<HostInfo, SyncController>();
	private final IBinder binder = new LocalBinder();
	private long lastSyncTime = 0L;
	private String pendingPath = null;
	/**
	 * Limits awaitHosts polling: with a 2000 ms sleep before each discovery call, that is about 30
	 * attempts before an empty list is reported.
	 */
	private final static int POLL_TIMEOUT_MS = 60000;

	/**
	 * Written by the sync thread and read from other threads through isSyncing and
	 * refreshProgress, hence volatile; static, so the flag is shared across service instances.
	 */
	private static volatile boolean syncing = false;
	/**
	 * True only while awaitHosts is polling; the finally block there resets it even when discovery
	 * throws.
	 */
	private static boolean listingHosts = false;

	/**
	 * Hold codes passed to holdService/releaseService: the sync code is held in dispatchIntent
	 * when a sync starts and released in releaseSync, and bindCode is released in onBindIntent.
	 */
	private static int syncStartCode = 0;
	private static int bindCode = 1;

	// Taken and released on the one dispatch thread, so tryLock alone would re-enter a held lock:
	// isLocked turns a sync request away while another sync runs.
	private static final ReentrantLock syncLock = new ReentrantLock();

	/**
	 * One sync pass on its own thread. A null host list means discover hosts and filter them by
	 * the user's list and the folder-pair database; a non-null list is synced directly with no
	 * filtering.
	 */
	private class SyncRunnable implements Runnable {

		/**
		 * Stays null until a sync actually starts, so early returns and failures before that point
		 * log nothing; the finally block and reportFailure both allow for null.
		 */
		private Callback progressLog = null;

		private List<HostInfo> requestedHosts = null;

		public SyncRunnable(List<HostInfo> requestedHosts) {
			this.requestedHosts = requestedHosts;
		}

		@Override
		public void run() {
			// The outer finally queues the release even if wake-lock acquisition throws, so the
			// lock taken in dispatchIntent is always given back.
			try {
				SyncWakeLock syncWakeLock = new SyncWakeLock();
				syncWakeLock.acquire(WiFiService.this);

				try {
					// Set inside the inner try so the inner finally resets it on every exit,
					// including the early returns below.
					syncing = true;

					// is wifi or hotspot enabled?
					WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					// An active hotspot counts as connected; otherwise Wi-Fi must be enabled and
					// report a non-null SSID.
					boolean wifiEnabled = WifiApChecker.isHotspotEnabled(wm);
					if (!wifiEnabled) {
						wifiEnabled = wm.isWifiEnabled() && (wm.getConnectionInfo().getSSID() != null);
					}
					if (!wifiEnabled) {
						// The "hh" pattern is a 12-hour clock with no AM/PM marker, so 14:05:09 is
						// stored as "02:05:09" after the locale date.
						String syncStatus = getString(R.string.noConnection) + " " + DateFormat.getDateFormat(getApplicationContext()).format(new Date()) + " "
								+ DateFormat.format("hh:mm:ss", new Date());
						SyncSettings.setSyncStatus(WiFiService.this, syncStatus);
						return;
					}

					List<HostInfo> hosts = null;
					if (requestedHosts == null) {
						// get list of hosts to be sync'd
						List<HostInfo> hostList = SyncSettings.getHostList(WiFiService.this);
						// With no configured hosts the pass ends here without changing the stored
						// status, though the finally block still sends the finished notifications.
						if (hostList.size() == 0) {
							return;
						}

						hosts = HostDiscovery.getHosts(WiFiService.this);

						// Up to three discovery calls: if the first finds nothing, wait 10 s and
						// retry, then wait 60 s and retry, about 70 s in all before giving up.
						if (hosts.size() == 0) {
							Thread.sleep(10000);
							hosts = HostDiscovery.getHosts(WiFiService.this);
							if (hosts.size() == 0) {
								Thread.sleep(60000);
								hosts = HostDiscovery.getHosts(WiFiService.this);
							}
						}

						// filter out sync hosts - only sync with hosts in user list
						List<HostInfo> syncHosts = new ArrayList<HostInfo>();
						if (hosts.size() > 0) {
							// Walks the user's list, so its order is kept, but stores the
							// discovered instance found through indexOf. For configured A, B, C
							// and discovered C, A, the result is the discovered A, then the
							// discovered C. ensureSession then compares the network data against
							// that instance.
							for (HostInfo checkHost : hostList) {
								if (hosts.contains(checkHost)) {
									syncHosts.add(hosts.get(hosts.indexOf(checkHost)));
								}
							}
						}

						hosts = syncHosts;

						// None of the configured hosts answered, so the status records that no
						// host was found, with the time.
						if (hosts.size() == 0) {
							String syncStatus = getString(R.string.noHost) + " " + DateFormat.getDateFormat(getApplicationContext()).format(new Date()) + " "
									+ DateFormat.format("hh:mm:ss", new Date());
							SyncSettings.setSyncStatus(WiFiService.this, syncStatus);
							return;
						}

						// ensure sessions for all hosts and sync
						for (HostInfo host : hosts) {
							ensureSession(host);
						}

						// Only hosts whose describeAsString value matches a hostname in the
						// folder-pair database are synced.
						List<String> pairHosts = FolderPairDatabase.listHostnames(WiFiService.this);
						syncHosts = new ArrayList<HostInfo>();
						for (HostInfo host : hosts) {
							if (pairHosts.contains(host.describeAsString())) {
								syncHosts.add(host);
							}
						}

						// Two notifiers with the same simple name are used: the unqualified one
						// takes the service context and drives the notification, the fully
						// qualified events one drives in-app listeners.
						SyncNotifier.notifyStarted(WiFiService.this);
						com.valrezo.FolderSync.events.SyncNotifier.reset();
						progressLog = new Callback(WiFiService.this, "cheetah");
						progressLog.log("Starting sync.");

						// Each host's sync is started in turn on this thread, using the shared
						// progress log.
						for (HostInfo host : syncHosts) {
							ensureSession(host);
							sessions.get(host).startSync(progressLog);
						}
					} else {
						// ensure sessions for all hosts and sync
						SyncNotifier.notifyStarted(WiFiService.this);
						com.valrezo.FolderSync.events.SyncNotifier.reset();
						progressLog = new Callback(WiFiService.this, "cheetah");
						progressLog.log("Starting sync.");

						for (HostInfo host : requestedHosts) {
							ensureSession(host);
							sessions.get(host).startSync(progressLog);
						}
					}
				} catch (Exception ex) {
					SyncSettings.setSyncStatus(WiFiService.this, getString(R.string.syncFailed) + " " + DateFormat.getDateFormat(getApplicationContext()).format(new Date()) + " "
							+ DateFormat.format("hh:mm:ss", new Date()));
					reportFailure(getString(R.string.unclassified_error), ex, progressLog);
				} finally {
					// Cleanup order: clear the flag, end both notifiers, drop the wake lock, then
					// write the final log line only if a sync had started.
					syncing = false;
					SyncNotifier.notifyFinished(WiFiService.this);
					com.valrezo.FolderSync.events.SyncNotifier.notifyDone();
					syncWakeLock.release();
					if (progressLog != null) {
						progressLog.log("Sync finished.");
					}
				}
			} finally {
				// Queued rather than called, because a ReentrantLock can only be unlocked by its
				// owner, and the lock was taken on the dispatch thread, not on this one.
				requestSyncRelease();
			}
		}
	}

	public WiFiService() {
		super("CheetahSync");
	}

	/** class used for the binder */
	public class LocalBinder extends Binder {
		WiFiService getService() {
			return WiFiService.this;
		}
	}

	/** returns instance of class provided by binder */
	@Override
	public IBinder onBindIntent(Intent intent) {
		// The bind-code hold is released as the binder is handed out.
		releaseService(bindCode);
		return binder;
	}

	@Override
	public boolean onUnbindIntent(Intent intent) {
		// Returning false asks for no rebind callback.
		return false;
	}

	@Override
	protected void cleanUp() {
		SyncNotifier.cancelNotifications(this);
	}

	/** processes intent */
	@Override
	protected void dispatchIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			try {
				// A code with no case below, such as 5, 16 or 17, is dropped without any report.
				if (intent.hasExtra("PrivateMethod")) {
					switch (intent.getIntExtra("PrivateMethod", 0)) {
					case 0:
						connectHost((HostInfo) intent.getParcelableExtra("HostInfo"));
						break;
					case 1:
						awaitHosts();
						break;
					case 2:
						String refreshPath = intent.getStringExtra("Path");
						refreshFiles((HostInfo) intent.getParcelableExtra("HostInfo"), refreshPath);
						break;
					case 3:
						refreshPath = intent.getStringExtra("Path");
						refreshParent((HostInfo) intent.getParcelableExtra("HostInfo"), refreshPath);
						break;
					case 4:
						String createPath = intent.getStringExtra("Path");
						createDirectory((HostInfo) intent.getParcelableExtra("HostInfo"), createPath);
						break;
					case 6:
						reportHostStarted((HostInfo) intent.getParcelableExtra("HostInfo"));
						break;
					case 9:
						reportHostFinished((HostInfo) intent.getParcelableExtra("HostInfo"));
						break;
					case 7:
						reportTaskStarted((HostInfo) intent.getParcelableExtra("HostInfo"), (FolderPair) intent
								.getParcelableExtra("Task"));
						break;
					case 8:
						reportTaskFinished((HostInfo) intent.getParcelableExtra("HostInfo"), (FolderPair) intent
								.getParcelableExtra("Task"), intent.getIntExtra("TaskNum", 0), intent.getIntExtra(
								"TotalTasks", 1));
						break;
					case 10:
						reportDirStarted((HostInfo) intent.getParcelableExtra("HostInfo"), (FolderPair) intent
								.getParcelableExtra("Task"), (DirSyncInfo) intent.getParcelableExtra("DirSyncInfo"));
						break;
					case 11:
						reportDirResult((HostInfo) intent.getParcelableExtra("HostInfo"),
								(FolderPair) intent.getParcelableExtra("Task"),
								(DirSyncInfo) intent.getParcelableExtra("DirSyncInfo"),
								intent.getIntExtra("DirNum", 0), intent.getIntExtra("DirTotal", 1));
						break;

					case 12:
						reportFileStarted((HostInfo) intent.getParcelableExtra("HostInfo"),
								(FolderPair) intent.getParcelableExtra("Task"),
								(DirSyncInfo) intent.getParcelableExtra("DirSyncInfo"),
								(FileSyncInfo) intent.getParcelableExtra("FileSyncInfo"));
						break;
					case 13:
						reportFileResult((HostInfo) intent.getParcelableExtra("HostInfo"),
								(FolderPair) intent.getParcelableExtra("Task"),
								(DirSyncInfo) intent.getParcelableExtra("DirSyncInfo"),
								(FileSyncInfo) intent.getParcelableExtra("FileSyncInfo"),
								intent.getIntExtra("FileNum", 0), intent.getIntExtra("FileTotal", 1));
						break;

					case 14:
						reportFileProgress((HostInfo) intent.getParcelableExtra("HostInfo"),
								(FolderPair) intent.getParcelableExtra("Task"),
								(DirSyncInfo) intent.getParcelableExtra("DirSyncInfo"),
								(FileSyncInfo) intent.getParcelableExtra("FileSyncInfo"),
								intent.getLongExtra("FileOffset", 0));
						break;

					case 18:
						checkPassword((HostInfo) intent.getParcelableExtra("HostInfo"));
						break;
					case 15:
						cancelSessions();
						break;
					case 20:
						refreshProgress();
						break;
					case 21:
						releaseSync();
						break;
					}
				} else if (intent.getAction() != null && !syncLock.isLocked() && syncLock.tryLock()) {
					// The service is held before the thread exists; releaseSync gives it back with
					// the same code.
					holdService(syncStartCode);
					List<HostInfo> requestedHosts = null;
					try {
						// A missing or unreadable "hosts" extra leaves null, which makes the
						// runnable fall back to discovery.
						requestedHosts = (List<HostInfo>) intent.getSerializableExtra("hosts");
					} catch (Exception ex) {
					}
					try {
						// If the thread cannot start, nothing would queue code 21, so releaseSync
						// runs here directly; this is still the thread that took the lock.
						new Thread(new SyncRunnable(requestedHosts)).start();
					} catch (Exception ex) {
						try {
							releaseSync();
						} catch (Exception releaseError) {
							com.valrezo.tools.Logger.logException(releaseError);
						}
					}
				}
			} catch (Exception ex) {
				// Handler failures are logged here and not rethrown from dispatchIntent.
				com.valrezo.tools.Logger.logException(ex);
			}
		}
	}

	/** does clean-up */
	@Override
	public void onDestroy() {
		// Undoes the discovery acquire from onCreate and cancels every session; the short sleep
		// gives cancellation a moment before the method returns.
		super.onDestroy();
		try {
			HostDiscovery.release();
			Collection<SyncController> allSessions = sessions.values();
			for (SyncController session : allSessions) {
				session.cancelSync();
			}
			Thread.sleep(100);
		} catch (Exception ex) {
			com.valrezo.tools.Logger.logException(ex);
		}
	}

	/** creates a session for the host if none exists or its network data changed */
	private synchronized void ensureSession(HostInfo hostInfo) throws CustomException {
		if (hostInfo == null) {
			throw new CustomException("Invalid HostInfo", 46, 10);
		}

		// A host with no entry gets a new controller; otherwise the stored key is checked below.
		if (!sessions.containsKey(hostInfo)) {
			sessions.put(hostInfo, new SyncController(hostInfo, this));
		} else {
			// check that it is a valid session
			boolean sessionOK = false;
			Set<HostInfo> sessionHosts = sessions.keySet();
			if (sessionHosts != null) {
				HostInfo currentHost = null;
				// The map finds an entry by equals, but the stored key may carry older network
				// data, so the loop finds that stored key to compare it with networkEquals.
				for (HostInfo checkHost : sessionHosts) {
					if (checkHost != null && checkHost.equals(hostInfo)) {
						currentHost = checkHost;
					}
				}

				if (currentHost != null && currentHost.networkEquals(hostInfo)) {
					// we have a good session, do nothing
					sessionOK = true;
				}
			}
			if (!sessionOK) {
				// Removed before the put because HashMap.put on an equal key keeps the old key
				// object; this way the new HostInfo with its current network data becomes the key.
				sessions.remove(hostInfo);
				sessions.put(hostInfo, new SyncController(hostInfo, this));
			}
		}
	}

	public void requestConnect(HostInfo hostInfo) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		sessionIntent.putExtra("PrivateMethod", 0);
		queueIntent(sessionIntent);
	}

	public boolean isSyncing() {
		return syncing;
	}

	public boolean isListingHosts() {
		return listingHosts;
	}

	/**
	 * Code 1 runs awaitHosts, which blocks the dispatch thread for up to about a minute while
	 * polling.
	 */
	public void requestHostScan() {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 1);
		queueIntent(sessionIntent);
	}

	public void requestPasswordCheck(HostInfo hostInfo) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 18);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		queueIntent(sessionIntent);
	}

	public void requestRefresh(HostInfo hostInfo, String path) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 2);
		sessionIntent.putExtra("Path", path);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		queueIntent(sessionIntent);
	}

	public void requestParentRefresh(HostInfo hostInfo, String path) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 3);
		sessionIntent.putExtra("Path", path);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		queueIntent(sessionIntent);
	}

	public void requestCreateDirectory(HostInfo hostInfo, String path) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 4);
		sessionIntent.putExtra("Path", path);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		queueIntent(sessionIntent);
	}

	/**
	 * These progress requests are handled in dispatchIntent, which updates notifications and
	 * events there rather than on the caller's thread.
	 */
	public void requestHostStart(HostInfo hostInfo) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 6);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		queueIntent(sessionIntent);
	}

	public void requestHostFinish(HostInfo hostInfo) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 9);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		queueIntent(sessionIntent);
	}

	public void requestTaskStart(HostInfo hostInfo, FolderPair folderPair) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 7);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		sessionIntent.putExtra("Task", folderPair);
		queueIntent(sessionIntent);
	}

	/**
	 * If the counts are missing when dispatched, they default to 0 of 1.
	 */
	public void requestTaskFinished(HostInfo hostInfo, FolderPair folderPair, int taskNum, int totalTasks) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 8);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		sessionIntent.putExtra("Task", folderPair);
		sessionIntent.putExtra("TaskNum", taskNum);
		sessionIntent.putExtra("TotalTasks", totalTasks);
		queueIntent(sessionIntent);
	}
 

	/**
	 * Code 21 runs releaseSync on the dispatch thread, the only thread that can unlock syncLock.
	 */
	public void requestSyncRelease() {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 21);
		queueIntent(sessionIntent);
	}

	public void requestDirStart(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirSyncInfo) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 10);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		sessionIntent.putExtra("Task", folderPair);
		sessionIntent.putExtra("DirSyncInfo", dirSyncInfo);
		queueIntent(sessionIntent);
	}

	public void requestDirResult(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirSyncInfo, int dirNum, int dirTotal) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 11);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		sessionIntent.putExtra("Task", folderPair);
		sessionIntent.putExtra("DirSyncInfo", dirSyncInfo);
		sessionIntent.putExtra("DirNum", dirNum);
		sessionIntent.putExtra("DirTotal", dirTotal);
		queueIntent(sessionIntent);
	}

	public void requestFileStart(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirSyncInfo, FileSyncInfo fileSyncInfo) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 12);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		sessionIntent.putExtra("Task", folderPair);
		sessionIntent.putExtra("DirSyncInfo", dirSyncInfo);
		sessionIntent.putExtra("FileSyncInfo", fileSyncInfo);
		queueIntent(sessionIntent);
	}

	public void requestFileResult(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirSyncInfo, FileSyncInfo fileSyncInfo, int fileNum, int fileTotal) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 13);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		sessionIntent.putExtra("Task", folderPair);
		sessionIntent.putExtra("DirSyncInfo", dirSyncInfo);
		sessionIntent.putExtra("FileSyncInfo", fileSyncInfo);
		sessionIntent.putExtra("FileNum", fileNum);
		sessionIntent.putExtra("FileTotal", fileTotal);
		queueIntent(sessionIntent);
	}

	public void requestFileProgress(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirSyncInfo, FileSyncInfo fileSyncInfo, long offset) {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 14);
		sessionIntent.putExtra("HostInfo", (Parcelable) hostInfo);
		sessionIntent.putExtra("Task", folderPair);
		sessionIntent.putExtra("DirSyncInfo", dirSyncInfo);
		sessionIntent.putExtra("FileSyncInfo", fileSyncInfo);
		sessionIntent.putExtra("FileOffset", offset);
		queueIntent(sessionIntent);
	}

	public void requestProgressRefresh() {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 20);
		queueIntent(sessionIntent);
	}

	/**
	 * The action string is what makes dispatchIntent treat this as a sync start. Null hosts means
	 * discover; a non-null list must be Serializable at run time or the cast throws before the
	 * service is started.
	 */
	public static void startSync(Context context, List<HostInfo> requestedHosts) {
		final Intent service = new Intent("com.valrezo.FolderSync.WiFi.Sync");
		service.putExtra("hosts", (Serializable) requestedHosts);
		service.setComponent(new ComponentName(context, WiFiService.class));

		context.startService(service);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Paired with HostDiscovery.release in onDestroy; logging is enabled only in debuggable
		// builds.
		HostDiscovery.acquire(this);
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Logger.enableLogging();
		}
	}

	private void refreshProgress() {
		// Does nothing unless a sync is running; the 200 ms sleep holds up the dispatch thread
		// before listeners are told to refresh.
		if (syncing) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			com.valrezo.FolderSync.events.SyncNotifier.notifyRefresh();
		}
	}

	/**
	 * Must run on the thread that locked syncLock, which is why it is reached only through code 21
	 * or the failed-start path in dispatchIntent; it also clears syncing again.
	 */
	private void releaseSync() {
		releaseService(syncStartCode);
		syncing = false;
		syncLock.unlock();
	}

	/**
	 * Shares the instance monitor with ensureSession, so the walk cannot overlap a session being
	 * added or replaced.
	 */
	private synchronized void cancelSessions() {
		Collection<SyncController> allSessions = sessions.values();
		for (SyncController session : allSessions) {
			session.cancelSync();
		}
	}

	/**
	 * Queues code 15, which dispatch maps to cancelSessions.
	 */
	public void requestCancelSync() {
		Intent sessionIntent = new Intent();
		sessionIntent.putExtra("PrivateMethod", 15);
		queueIntent(sessionIntent);
	}

	/**
	 * The host's own reported string, not the given HostInfo, becomes the stored manual host, and
	 * only after it validates. A CustomException goes to the event handler; any other failure is
	 * logged and reported as not validated.
	 */
	private void connectHost(HostInfo hostInfo) {
		try {
			// read the string from the host, and create a new HostInfo with the string
			String hostString = HostConnector.readHostString(this, hostInfo);
			HostInfo reportedHost = new HostInfo(hostString);
			reportedHost.validate(WiFiService.this);
			SyncSettings.addManualHost(this, reportedHost);
			com.valrezo.FolderSync.events.SyncNotifier.notifyHost(reportedHost);
			return;
		} catch (CustomException ex) {
			com.valrezo.FolderSync.events.SyncNotifier.handleException(ex);
		} catch (Exception e) {
			com.valrezo.tools.Logger.logException(e);
			com.valrezo.FolderSync.events.SyncNotifier.notifyHostNotValidated();
		}
	}

	/**
	 * Sleeps 2 s before each discovery call and stops at the first non-empty list or once the
	 * timeout has passed; a thrown exception yields an empty list.
	 */
	private void awaitHosts() {
		listingHosts = true;
		List<HostInfo> hosts = null;
		try {
			Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long startTime = currentTime.getTimeInMillis();

			do {
				Thread.sleep(2000);
				hosts = HostDiscovery.getHosts(this);
			} while (hosts.size() <= 0 && Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() < startTime + POLL_TIMEOUT_MS);
		} catch (Exception ex) {
			Logger.logException(ex);
			hosts = new ArrayList<HostInfo>();
		} finally {
			listingHosts = false;
		}
		// Runs after the finally block, so listeners always get a list, empty when nothing was
		// found or discovery failed.
		com.valrezo.FolderSync.events.SyncNotifier.notifyHostList(hosts);
	}

	private void checkPassword(HostInfo hostInfo) {
		try {
			String password = SyncSettings.getPassword(hostInfo, this);
			// The stored password for the host is checked against it, and the outcome is reported
			// either way.
			if (hostInfo.checkPassword(WiFiService.this, password)) {
				com.valrezo.FolderSync.events.SyncNotifier.notifyHostStatus(hostInfo, true);
			} else {
				com.valrezo.FolderSync.events.SyncNotifier.notifyHostStatus(hostInfo, false);
			}
		} catch (CustomException ex) {
			com.valrezo.FolderSync.events.SyncNotifier.handleException(ex);
		} catch (Exception e) {
			com.valrezo.tools.Logger.logException(e);
		}
	}

	/**
	 * The three path handlers ensure a current session first; a CustomException from that step or
	 * the controller is reported with no progress log, while other exceptions reach
	 * dispatchIntent's catch.
	 */
	private void refreshFiles(HostInfo hostInfo, String path) {
		try {
			ensureSession(hostInfo);
			sessions.get(hostInfo).refreshFiles(path);
		} catch (CustomException ex) {
			reportFailure(getString(R.string.error_refreshing_files), ex, null);
		}
	}

	private void refreshParent(HostInfo hostInfo, String path) {
		try {
			ensureSession(hostInfo);
			sessions.get(hostInfo).refreshParent(path);
		} catch (CustomException ex) {
			reportFailure(getString(R.string.error_refreshing_parent), ex, null);
		}
	}

	private void createDirectory(HostInfo hostInfo, String path) {
		try {
			ensureSession(hostInfo);
			sessions.get(hostInfo).createDirectory(path);
		} catch (CustomException ex) {
			reportFailure(getString(R.string.error_creating_directory), ex, null);
		}
	}

	/**
	 * Host and task reports update both the notification status and app events; the directory and
	 * file reports below go to app events only.
	 */
	private void reportHostStarted(HostInfo hostInfo) {
		String hostName = hostInfo.describeAsString();
		SyncNotifier.notifyStatus(this, String.format(getString(R.string.host_started), hostName), hostInfo);
		com.valrezo.FolderSync.events.SyncNotifier.notifyHostStart(hostName);
	}

	private void reportHostFinished(HostInfo hostInfo) {
		String hostName = hostInfo.describeAsString();
		SyncNotifier.notifyStatus(this, String.format(getString(R.string.host_finished), hostName), hostInfo);
		com.valrezo.FolderSync.events.SyncNotifier.notifyHostFinished(hostName);
	}

	private void reportTaskStarted(HostInfo hostInfo, FolderPair folderPair) {
		SyncNotifier.notifyStatus(this, String.format(getString(R.string.task_started), folderPair.getTaskName()), hostInfo);
		com.valrezo.FolderSync.events.SyncNotifier.notifyTaskStart(hostInfo.describeAsString(), folderPair);
	}

	private void reportTaskFinished(HostInfo hostInfo, FolderPair folderPair, int taskNum, int totalTasks) {
		SyncNotifier.notifyStatus(this, String.format(getString(R.string.task_finished), folderPair.getTaskName()), hostInfo);
		com.valrezo.FolderSync.events.SyncNotifier.notifyTaskResult(hostInfo.describeAsString(), folderPair, taskNum, totalTasks);
	}

	private void reportDirStarted(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirInfo) {
		com.valrezo.FolderSync.events.SyncNotifier.notifyDirStart(hostInfo.describeAsString(), folderPair, dirInfo);
	}

	private void reportDirResult(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirInfo, int dirNum, int dirTotal) {
		com.valrezo.FolderSync.events.SyncNotifier.notifyDirResult(hostInfo.describeAsString(), folderPair, dirInfo, dirNum, dirTotal);
	}

	private void reportFileStarted(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileSyncInfo) {
		com.valrezo.FolderSync.events.SyncNotifier.notifyFileStart(hostInfo.describeAsString(), folderPair, dirInfo, fileSyncInfo);
	}

	private void reportFileResult(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileSyncInfo, int fileNum, int fileTotal) {
		com.valrezo.FolderSync.events.SyncNotifier.notifyFileResult(hostInfo.describeAsString(), folderPair, dirInfo, fileSyncInfo, fileNum, fileTotal);
	}

	private void reportFileProgress(HostInfo hostInfo, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileSyncInfo, long offset) {
		com.valrezo.FolderSync.events.SyncNotifier.notifyFileProgress(hostInfo.describeAsString(), folderPair, dirInfo, fileSyncInfo, offset);
	}

	/**
	 * Maps the exception's class to a status text and a specific report. A class with no case
	 * keeps the text empty, so the stored status holds only the timestamp.
	 */
	public void reportError(CustomException ex, Callback progressLog) {
		String syncFailText = "";

		// report the error and record it in the sync status
		switch (ex.mClass) {
		case 1:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportServerError(this, ex, progressLog);
			break;

		case 2:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportValidationError(this, ex, progressLog);
			break;

		case 4:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportIoError(this, ex, progressLog);
			break;

		case 12:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportFilenameTooLong(this, ex, progressLog);
			break;

		// A user cancel is written to the progress log only, with no error report.
		case 8:
			syncFailText = getString(R.string.syncCanceled);
			if (progressLog != null) {
				progressLog.log("Sync canceled by user.");
			}
			break;

		case 3:
			syncFailText = getString(R.string.syncTimeout);
			com.valrezo.FolderSync.events.SyncNotifier.reportTimeoutError(this, ex, progressLog);
			break;

		case 13:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportInvalidFilename(this, ex, progressLog);
			break;

		case 14:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportFreeSpaceError(this, ex, progressLog);
			break;

		case 15:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportComputerFolderMissing(this, ex, progressLog);
			break;

		case 10:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportDeveloperError(this, ex);
			break;

		case 9:
			syncFailText = getString(R.string.badSoftware);
			// Other locations in this class set the status text but send no outdated notice.
			if (ex.mLocation == 47) {
				com.valrezo.FolderSync.events.SyncNotifier.notifyClientOutdated();
			} else if (ex.mLocation == 48) {
				com.valrezo.FolderSync.events.SyncNotifier.notifyHostOutdated();
			}
			break;

		case 16:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportAndroidFolderMissing(this, ex, progressLog);
			break;

		case 17:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportWifiError(this, ex, progressLog);
			break;

		// Both password-related classes prompt for the password as well as recording the status.
		case 5:
		case 6:
			syncFailText = getString(R.string.badPassword);
			com.valrezo.FolderSync.events.SyncNotifier.notifyBadPassword();
			break;

		case 11:
			syncFailText = getString(R.string.syncFailed);
			com.valrezo.FolderSync.events.SyncNotifier.reportUnknownError(this, ex);
			break;
		}
		// Appends the same locale date and 12-hour time used elsewhere before storing the status.
		syncFailText += " " + DateFormat.getDateFormat(getApplicationContext()).format(new Date()) + " " + DateFormat.format("hh:mm:ss", new Date());
		SyncSettings.setSyncStatus(this, syncFailText);
	}

	/**
	 * Forwards a labelled failure to the event notifier, passing the progress log through as
	 * given.
	 */
	public void reportFailure(String description, Exception ex, Callback progressLog) {
		com.valrezo.FolderSync.events.SyncNotifier.reportException(description, ex, progressLog);
	}

	public void reportFilesListed(String remoteFolder, ArrayList<DirSyncInfo> dirSyncInfos, ArrayList<FileSyncInfo> fileSyncInfos) {
		com.valrezo.FolderSync.events.SyncNotifier.notifyFilesListed(remoteFolder, dirSyncInfos, fileSyncInfos);

	}

	/**
	 * Both connection callbacks are left empty.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
