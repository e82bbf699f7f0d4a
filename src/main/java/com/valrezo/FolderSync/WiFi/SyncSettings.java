/*
 * Keeps the app's sync settings: global sync options, the draft values of the task-creation form,
 * per-host password hashes and two lists of known hosts. Scalar settings live in the default
 * SharedPreferences and are written with commit, so each setter returns after the value is saved,
 * while getters fall back to hard-coded defaults when a key is absent. The host lists are
 * serialized Java lists in private app files, read and rewritten whole under a static lock inside
 * class-synchronized methods. Label arrays line up by index with the value arrays and with the
 * localized label methods, so a stored English label maps to a number by its position. Password
 * reads and writes first move any legacy entry to the hashed key.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valrezo.FolderSync.App;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SyncSettings {
	public static final boolean isAmazonBuild = "playstore".equals("amazon");
	private final static ReentrantLock lock = new ReentrantLock();
	/**
	 * Stored English labels for the sync interval. Position i pairs with intervalMillis[i] and
	 * with the i-th string from intervalLabels(Context), so reordering one array without the
	 * others shifts every mapping.
	 */
	public static final CharSequence[] intervalLabels = new CharSequence[] { "Only Manually", "Every Hour", "Every 4 Hours",
			"Every 8 Hours", "Daily" };
	/**
	 * Milliseconds for each interval label, with -1 marking manual-only; for example index 2 is
	 * 1000*60*60*4 = 14,400,000 ms.
	 */
	private static final long[] intervalMillis = new long[] { -1l, 1000l * 60l * 60l, 1000l * 60l * 60l * 4l, 1000l * 60l * 60l * 8l,
			1000l * 60l * 60l * 24l };
	/**
	 * Pairs with retryCounts by index: "Normal" maps to 4 and "Aggressive" maps to 50.
	 */
	public static final CharSequence[] retryLabels = new CharSequence[] { "Normal", "Aggressive" };
	public static final int[] retryCounts = new int[] { 4, 50 };
	public static final CharSequence[] wifiSleepLabels = new CharSequence[] { "When screen turns off",
			"Never when plugged in", "Never" };
	/**
	 * Stored values for the Wi-Fi sleep choice, aligned by index with wifiSleepLabels and
	 * wifiSleepLabels(Context).
	 */
	public static final CharSequence[] wifiSleepValues = new CharSequence[] { "0", "1", "2" };
	public static final CharSequence[] folderStyleLabels = new CharSequence[] { "Single Folder", "Android Guideline" };
	/**
	 * Stored values aligned by index with folderStyleLabels.
	 */
	public static final CharSequence[] folderStyleValues = new CharSequence[] { "SingleFolderStyle", "AndroidStyle", };
	/**
	 * The direction setting is stored as the enum constant name, so getDirection can turn it back
	 * with valueOf; the first entry, HostToAndroid, is the default.
	 */
	public static final CharSequence[] directionNames = new CharSequence[] { SyncDirection.HostToAndroid.name(),
			SyncDirection.AndroidToHost.name(), SyncDirection.TwoWay.name() };
	/**
	 * Order matches collisionLabels(Context); the first entry, Newer, is the default written by
	 * initDefaults.
	 */
	public static final CharSequence[] collisionNames = new CharSequence[] { CollisionPolicy.Newer.name(),
			CollisionPolicy.Older.name(), CollisionPolicy.Host.name(), CollisionPolicy.Android.name(),
			CollisionPolicy.Larger.name(), CollisionPolicy.Smaller.name() };
	/**
	 * The same policies minus Newer and Older, in the order of hostCollisionLabels(Context).
	 */
	public static final CharSequence[] hostCollisionNames = new CharSequence[] { CollisionPolicy.Host.name(),
			CollisionPolicy.Android.name(), CollisionPolicy.Larger.name(), CollisionPolicy.Smaller.name(), };
	private static boolean firstRun = true;

	static {
		// Salt used when hashing host passwords
		com.valrezo.tools.Md5Hasher.salt = "YOUR_SALT_HERE";
	};

	/**
	 * Fills in any missing setting and commits once at the end. String keys are also reset when
	 * stored as an empty string, but boolean and int keys are only written when absent, so a
	 * stored false or 0 is kept.
	 */
	public static void initDefaults(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = aSP.edit();
		// The interval is stored as its English label, not as milliseconds; getSyncIntervalMillis
		// converts it.
		if (!aSP.contains("synchronizationInterval") || aSP.getString("synchronizationInterval", "").equals(""))
			e.putString("synchronizationInterval", (String) intervalLabels[0]);

		if (!aSP.contains("synchronizationtime") || aSP.getString("synchronizationtime", "").equals(""))
			e.putString("synchronizationtime", "00:00");

		if (!aSP.contains("beaggressive") || aSP.getString("beaggressive", "").equals(""))
			e.putString("beaggressive", (String) retryLabels[0]);

		if (!aSP.contains("notificationsonoff"))
			e.putBoolean("notificationsonoff", true);

		if (!aSP.contains("reserveSpace"))
			e.putInt("reserveSpace", 100);

		if (!aSP.contains("direction") || aSP.getString("direction", "").equals(""))
			e.putString("direction", (String) directionNames[0]);

		if (!aSP.contains("collisions") || aSP.getString("collisions", "").equals(""))
			e.putString("collisions", (String) collisionNames[0]);

		if (!aSP.contains("syncSubs"))
			e.putBoolean("syncSubs", true);

		if (!aSP.contains("syncDeletes"))
			e.putBoolean("syncDeletes", false);

		if (!aSP.contains("syncEmpty"))
			e.putBoolean("syncEmpty", true);

		if (!aSP.contains("checkMD5"))
			e.putBoolean("checkMD5", false);

		if (!aSP.contains("conflicts"))
			e.putBoolean("conflicts", true);

		if (!aSP.contains("hasFragments"))
			e.putBoolean("hasFragments", false);

		// commit writes synchronously, so the defaults are saved by the time this returns.
		e.commit();
	}

	/**
	 * Localized counterparts of intervalLabels in the same order. getSyncIntervalMillis only
	 * recognizes the English labels, so the value stored for position i must be intervalLabels[i].
	 */
	public static CharSequence[] intervalLabels(Context context) {
		return new CharSequence[] { context.getString(R.string.interval_manual), context.getString(R.string.interval_hourly),
				context.getString(R.string.interval_4), context.getString(R.string.interval_8), context.getString(R.string.interval_daily) };
	}

	public static CharSequence[] retryLabels(Context context) {
		return new CharSequence[] { context.getString(R.string.retry_normal), context.getString(R.string.retry_aggressive) };
	}

	public static CharSequence[] wifiSleepLabels(Context context) {
		return new CharSequence[] { context.getString(R.string.wifi_sleep_screen), context.getString(R.string.wifi_sleep_unplugged),
				context.getString(R.string.wifi_sleep_never) };
	}

	public static CharSequence[] directionLabels(Context context) {
		return new CharSequence[] { context.getString(R.string.direction_host_to_android),
				context.getString(R.string.direction_android_to_host), context.getString(R.string.direction_two_way) };
	}

	public static CharSequence[] collisionLabels(Context context) {
		return new CharSequence[] { context.getString(R.string.collision_newer), context.getString(R.string.collision_older),
				context.getString(R.string.collision_host), context.getString(R.string.collision_android),
				context.getString(R.string.collision_larger), context.getString(R.string.collision_smaller) };
	}

	/**
	 * Drops Newer and Older, matching hostCollisionNames.
	 */
	public static CharSequence[] hostCollisionLabels(Context context) {
		return new CharSequence[] { context.getString(R.string.collision_host), context.getString(R.string.collision_android),
				context.getString(R.string.collision_larger), context.getString(R.string.collision_smaller) };
	}

	public static boolean hasFragments(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("hasFragments", false);
	}

	public static void setHasFragments(Context context, boolean hasFragments) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = aSP.edit();
		ed.putBoolean("hasFragments", hasFragments);
		ed.commit();
	}

	public static String getSyncInterval(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getString("synchronizationInterval", "Only Manually");
	}

	/**
	 * Finds the stored label's position in intervalLabels and returns the millisecond value at
	 * that position, e.g. "Every 8 Hours" is index 3 and gives 28,800,000. "Only Manually" gives
	 * -1, as does any value not among the English labels, and a missing key reads as "Only
	 * Manually".
	 */
	public static long getSyncIntervalMillis(Context context) {
		final String value = getSyncInterval(context);

		int counter = 0;
		for (CharSequence item : intervalLabels) {
			if (value.equals(item))
				return intervalMillis[counter];
			counter++;
		}
		return -1;
	}

	public static String getSyncTime(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getString("synchronizationtime", "12am");
	}

	/**
	 * Same position lookup on retryLabels: "Aggressive" gives retryCounts[1] = 50, while "Normal",
	 * a missing key or any unknown string gives 4.
	 */
	public static int getRetryCount(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		String value = aSP.getString("beaggressive", "Normal");
		int counter = 0;
		for (CharSequence item : retryLabels) {
			if (value.equals(item))
				return retryCounts[counter];
			counter++;
		}
		return 4;
	}

	// The multicast groups host discovery listens on and probes, "listen,probe"; runs and tests set
	// them to this machine ("127.0.0.1,127.0.0.1") so that no datagram leaves it.
	public static String[] getDiscoveryGroups(Context context) {
		// Splitting on the comma gives one entry per group; a value with no comma gives a
		// one-element array.
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getString("discoveryGroups", "225.3.1.4,225.3.1.5").split(",");
	}

	public static boolean isNotificationsEnabled(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("notificationsonoff", true);
	}

	public static final void onSyncStatusNoop(Context context, final String cmd) {
		// Do nothing
	}

	/**
	 * Every public list method is synchronized on the class, so one method's read-modify-write of
	 * a list file cannot interleave with another's; readHostList and writeHostList also take the
	 * static lock.
	 */
	public synchronized static List<HostInfo> getManualHostList(Context context) {
		return readHostList(context, "hostinfolistmanual");
	}

	/**
	 * Matching relies on HostInfo.equals. If removal empties the list, writeHostList deletes the
	 * file rather than writing an empty list.
	 */
	public synchronized static void removeManualHost(Context context, HostInfo hi) {
		final String filename = "hostinfolistmanual";
		List<HostInfo> hil = readHostList(context, filename);
		if (hil.contains(hi)) {
			hil.remove(hi);
			writeHostList(context, hil, filename);
		}
	}

	/**
	 * An equal entry is removed first so the new object replaces it and moves to the end of the
	 * list; the file is rewritten on every call.
	 */
	public synchronized static void addManualHost(Context context, HostInfo hi) {
		final String filename = "hostinfolistmanual";
		List<HostInfo> hil = readHostList(context, filename);
		if (hil.contains(hi)) {
			hil.remove(hi);
		}
		hil.add(hi);
		writeHostList(context, hil, filename);
	}

	public synchronized static List<HostInfo> getHostList(Context context) {
		return readHostList(context, "hostinfolist");
	}

	/**
	 * Rewrites the file only when the host is new or its network details differ from the saved
	 * entry according to networkEquals. An equal host with the same network details leaves the
	 * file untouched; a changed one is replaced and moved to the end.
	 */
	public synchronized static void saveHost(Context context, HostInfo hi) {
		final String filename = "hostinfolist";
		List<HostInfo> hil = readHostList(context, filename);
		if (hil.contains(hi)) {
			HostInfo savedHost = hil.get(hil.indexOf(hi));
			if (!savedHost.networkEquals(hi)) {
				hil.remove(hi);
				hil.add(hi);
				writeHostList(context, hil, filename);
			}
		} else {
			hil.add(hi);
			writeHostList(context, hil, filename);
		}
	}

	/**
	 * Returns the deserialized list, or a new empty ArrayList when the file is missing or
	 * unreadable, so callers never get null. A file that fails to open or deserialize as a list is
	 * deleted, dropping its hosts, and the next read starts empty.
	 */
	private static List<HostInfo> readHostList(Context context, String filename) {
		List<HostInfo> hil = null;
		FileInputStream fis = null;
		// The lock is held across the whole read, including the delete in the catch, and released
		// in finally.
		lock.lock();
		try {

			if (context.getFileStreamPath(filename).exists()) {
				fis = context.openFileInput(filename);
				ObjectInputStream is = new ObjectInputStream(fis);
				hil = (List<HostInfo>) is.readObject();
				is.close();
				fis.close();

			}
		} catch (Exception e) {
			context.deleteFile(filename);
		} finally {
			// After a normal read fis is already closed and closing it again does nothing harmful;
			// after an exception this is its only close.
			closeQuietly(fis);
			lock.unlock();
		}

		if (hil == null) {
			hil = new ArrayList<HostInfo>();
		}

		return hil;
	}

	// The list is written beside the old one and renamed over it, so a failed write keeps the old list.
	private static void writeHostList(Context context, List<HostInfo> hil, String filename) {
		FileOutputStream fos = null;
		lock.lock();
		try {
			// A null or empty list deletes the file instead, so readHostList later finds no file
			// and returns an empty list.
			if (hil != null && hil.size() > 0) {
				fos = context.openFileOutput(filename + ".new", Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(hil);
				os.close();
				fos.close();
				context.getFileStreamPath(filename + ".new").renameTo(context.getFileStreamPath(filename));
			} else {
				context.deleteFile(filename);
			}
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			closeQuietly(fos);
			lock.unlock();
		}
	}

	/**
	 * Swallows close errors so cleanup in finally never replaces the outcome of the try block;
	 * null is skipped for streams that were never opened.
	 */
	private static void closeQuietly(java.io.Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {
		}
	}

	public static void setSyncStatus(Context context, String syncStatus) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = aSP.edit();
		e.putString("syncStatusKey", syncStatus);
		e.commit();
	}

	public static String getSyncStatus(Context context) {

		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to a localized default string until setSyncStatus has written a value.
		return aSP.getString("syncStatusKey", context.getString(R.string.defaultSyncStatus));
	}

	public static int getReserveSpace(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getInt("reserveSpace", 100);
	}

	public static boolean isSyncSubs(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("syncSubs", true);
	}

	public static boolean isSyncDeletes(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("syncDeletes", false);
	}

	public static boolean isSyncEmpty(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("syncEmpty", true);
	}

	public static boolean isCheckMD5(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("checkMD5", false);
	}

	public static boolean isConflicts(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("conflicts", true);
	}

	public static SyncDirection getDirection(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf throws IllegalArgumentException for a stored name that is not a SyncDirection
		// constant, unlike getCreateDirection, which falls back to HostToAndroid.
		return SyncDirection.valueOf(aSP.getString("direction", directionNames[0].toString()));
	}

	/**
	 * Linear match on the enum names; an unknown stored string gives Newer instead of throwing.
	 */
	public static CollisionPolicy getCollisionPolicy(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		String value = aSP.getString("collisions", collisionNames[0].toString());
		CollisionPolicy result = CollisionPolicy.Newer;
		for (CollisionPolicy policy : CollisionPolicy.values()) {
			if (value.equals(policy.name())) {
				result = policy;
				break;
			}
		}
		return result;
	}

	/**
	 * Migrates any legacy entry first so the lookup under the hashed key sees it. A missing or
	 * empty stored value yields the salted hash of the literal "Password", so the caller gets a
	 * hash rather than an empty string; only a missing hash algorithm leads to null.
	 */
	public static String getPassword(HostInfo hi, Context context) {
		String retVal = null;
		try {
			migratePassword(hi, context);
			SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
			retVal = aSP.getString(passwordKey(hi), com.valrezo.tools.Md5Hasher.hashWithSalt("Password"));
			if (retVal.length() == 0) {
				retVal = com.valrezo.tools.Md5Hasher.hashWithSalt("Password");
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.logException(e);
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Stores only the salted hash, under passwordKey. An empty password is ignored, leaving the
	 * previous or default hash in place; a null password throws NullPointerException, which the
	 * catch logs.
	 */
	public static void setPassword(HostInfo hi, String password, Context context) {
		try {
			migratePassword(hi, context);
			if (password.length() > 0) {
				String hashedPass = com.valrezo.tools.Md5Hasher.hashWithSalt(password);

				SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
				final SharedPreferences.Editor e = aSP.edit();
				e.putString(passwordKey(hi), hashedPass);
				e.commit();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	// Moves a password stored under the legacy key to the hashed key
	private static void migratePassword(HostInfo hi, Context context) {
		try {
			SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
			final String legacyKey = legacyPasswordKey(hi);
			// The legacy entry holds the unhashed password. It is hashed, written under the new
			// key and removed in one commit, so later calls find no legacy key and do nothing.
			if (aSP.contains(legacyKey)) {
				String key = passwordKey(hi);
				String password = com.valrezo.tools.Md5Hasher.hashWithSalt(aSP.getString(legacyKey, "Password"));
				final SharedPreferences.Editor e = aSP.edit();
				e.putString(key, password);
				e.remove(legacyKey);
				e.commit();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Both keys derive from describeAsString, so two hosts with the same description share one
	 * password entry; only the suffix separates the legacy key from the hashed one.
	 */
	private static String legacyPasswordKey(HostInfo hi) {
		return hi.describeAsString() + "password";
	}

	private static String passwordKey(HostInfo hi) {
		return hi.describeAsString() + "password2";
	}

	// Create Task

	public static void saveCreateDefaults(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = aSP.edit();

		boolean createSyncSubs = isSyncSubs(context);
		boolean createSyncDeletes = isSyncDeletes(context);
		boolean createSyncEmpty = isSyncEmpty(context);
		boolean createCheckMD5 = isCheckMD5(context);
		boolean createConflicts = isConflicts(context);
		String createCollisions = getCollisionPolicy(context).name();

		e.putInt("createTaskID", FolderPairDatabase.nextFolderPairId(context));
		e.putBoolean("createSyncSubs", createSyncSubs);
		e.putBoolean("createSyncDeletes", createSyncDeletes);
		e.putBoolean("createSyncEmpty", createSyncEmpty);
		e.putBoolean("createSkipIllegal", false);
		e.putBoolean("createCheckMD5", createCheckMD5);
		e.putBoolean("createConflicts", createConflicts);
		e.putString("createCollisions", createCollisions);
		e.putString("createRegexes", "");
		e.putString("createWildcards", "");
		e.putBoolean("createEnabled", true);
		e.commit();
	}

	/**
	 * Loads an existing folder pair into the create* keys, covering every key the create getters
	 * read, so the form shows this pair; its sync id goes into createTaskID.
	 */
	public static void saveCreateTask(Context context, FolderPair fp) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = aSP.edit();

		e.putInt("createTaskID", fp.getSyncId());
		e.putString("createTaskName", fp.getTaskName());
		e.putString("createHostPath", fp.getHostPath());
		e.putString("createLocalPath", fp.getLocalPath());
		e.putString("createDirection", fp.getDirection().name());
		e.putBoolean("createSyncSubs", fp.isSyncSubfolders());
		e.putBoolean("createSyncDeletes", fp.isSyncDeletes());
		e.putBoolean("createSyncEmpty", fp.isSyncEmptyFolders());
		e.putBoolean("createSkipIllegal", fp.isSkipIllegalNames());
		e.putBoolean("createCheckMD5", fp.isCheckMD5());
		e.putBoolean("createConflicts", fp.isKeepConflictCopies());
		e.putString("createCollisions", fp.getCollisionPolicy().name());
		// File regexes go to createRegexes and directory regexes to createWildcards, which is how
		// getCreateRegexes and getCreateWildcards read them back.
		e.putString("createRegexes", fp.getFilter().describeFileRegexes());
		e.putString("createWildcards", fp.getFilter().describeDirRegexes());
		e.putBoolean("createEnabled", fp.isEnabled());
		e.commit();
	}

	/**
	 * Gives 1 when neither saveCreateDefaults nor saveCreateTask has run.
	 */
	public static int getCreateTaskId(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getInt("createTaskID", 1);
	}

	/**
	 * An empty stored name is treated like a missing one and replaced by the localized default.
	 */
	public static String getCreateTaskName(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final String value = aSP.getString("createTaskName", context.getString(R.string.default_task_name));
		if (value.length() == 0) {
			return context.getString(R.string.default_task_name);
		}
		return value;
	}

	public static void setCreateTaskName(Context context, String taskName) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = aSP.edit();

		e.putString("createTaskName", taskName);
		e.commit();
	}

	public static String getCreateHostPath(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getString("createHostPath", "");
	}

	public static void setCreateHostPath(Context context, String path) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = aSP.edit();

		e.putString("createHostPath", path);
		e.commit();
	}

	public static String getCreateLocalPath(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getString("createLocalPath", "");
	}

	public static void setCreateLocalPath(Context context, String path) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = aSP.edit();

		e.putString("createLocalPath", path);
		e.commit();
	}

	/**
	 * Unlike getDirection, an unknown stored name falls back to HostToAndroid instead of throwing.
	 */
	public static SyncDirection getCreateDirection(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		String value = aSP.getString("createDirection", directionNames[0].toString());
		SyncDirection result = SyncDirection.HostToAndroid;
		for (SyncDirection dir : SyncDirection.values()) {
			if (value.equals(dir.name())) {
				result = dir;
				break;
			}
		}
		return result;
	}

	public static void setCreateDirection(Context context, SyncDirection dir) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = aSP.edit();

		e.putString("createDirection", dir.name());
		e.commit();
	}

	public static boolean isCreateSyncSubs(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("createSyncSubs", true);
	}

	public static boolean isCreateSyncDeletes(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true here, while the global syncDeletes defaults to false;
		// saveCreateDefaults copies the global value, so this default only applies before either
		// save method has run.
		return aSP.getBoolean("createSyncDeletes", true);
	}

	public static boolean isCreateSyncEmpty(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("createSyncEmpty", true);
	}

	public static boolean isCreateCheckMD5(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("createCheckMD5", false);
	}

	public static boolean isCreateSkipIllegal(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("createSkipIllegal", false);
	}

	public static boolean isCreateConflicts(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("createConflicts", true);
	}

	/**
	 * Same name match as getCollisionPolicy, with Newer for an unknown stored string.
	 */
	public static CollisionPolicy getCreateCollisionPolicy(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		String value = aSP.getString("createCollisions", collisionNames[0].toString());
		CollisionPolicy result = CollisionPolicy.Newer;
		for (CollisionPolicy policy : CollisionPolicy.values()) {
			if (value.equals(policy.name())) {
				result = policy;
				break;
			}
		}
		return result;
	}

	public static String getCreateRegexes(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final String value = aSP.getString("createRegexes", "");
		if (value.length() == 0) {
			return "";
		}
		return value;
	}

	public static String getCreateWildcards(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		final String value = aSP.getString("createWildcards", "");
		if (value.length() == 0) {
			return "";
		}
		return value;
	}

	public static boolean isCreateEnabled(Context context) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(context);
		return aSP.getBoolean("createEnabled", true);
	}

	/**
	 * Always reports false; no setting is read.
	 */
	public static boolean isSyncDisabled(Context context) {
		return false;
	}

	/**
	 * Uses App.context, so no caller Context is needed. A null Uri is stored as an empty string,
	 * which getSavedUri reads back as null.
	 */
	public static void setSavedUri(Uri saveAppUri) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(App.context);
		final SharedPreferences.Editor e = aSP.edit();
		if (saveAppUri == null)
			e.putString("stk", "");
		else
			e.putString("stk", saveAppUri.toString());
		e.commit();
	}

	/**
	 * An empty or missing "stk" value means no saved Uri; otherwise the string is turned back into
	 * a Uri with Uri.parse.
	 */
	public static Uri getSavedUri() {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(App.context);
		String s = aSP.getString("stk", "");
		if (s.length() > 0)
			return Uri.parse(s);
		return null;
	}

	/**
	 * True only when a non-empty string is stored under "stk".
	 */
	public static boolean hasSavedUri() {
		return (getSavedUri() != null);
	}

	/**
	 * Defaults to false, so the prompt counts as not dismissed until setPromptDismissed(true) has
	 * committed.
	 */
	public static boolean isPromptDismissed() {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(App.context);
		return aSP.getBoolean("dkty", false);
	}

	public static void setPromptDismissed(boolean isDismissed) {
		SharedPreferences aSP = PreferenceManager.getDefaultSharedPreferences(App.context);
		final SharedPreferences.Editor e = aSP.edit();
		e.putBoolean("dkty", isDismissed);
		e.commit();
	}

}
