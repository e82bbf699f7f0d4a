/*
 * Relays sync progress, host discovery and error messages from worker code to the attached UI
 * listener. It does this by posting small Runnable tasks onto the attached Handler, so listener
 * callbacks run on that handler's thread. One static handler/listener pair is shared by every
 * caller. Progress notifications also record into a static SyncReport, so notifyRefresh can hand
 * the accumulated state to a listener that attaches later. Each task reads the listener when it
 * runs, casts it to the interface it needs, and logs any failure instead of throwing.
 */
package com.valrezo.FolderSync.events;

import android.content.Context;
import android.os.Handler;

import com.valrezo.FolderSync.WiFi.CustomException;
import com.valrezo.FolderSync.WiFi.DirSyncInfo;
import com.valrezo.FolderSync.WiFi.FileListListener;
import com.valrezo.FolderSync.WiFi.FileSyncInfo;
import com.valrezo.FolderSync.WiFi.FolderListener;
import com.valrezo.FolderSync.WiFi.FolderPair;
import com.valrezo.FolderSync.WiFi.HostInfo;
import com.valrezo.FolderSync.WiFi.HostListener;
import com.valrezo.FolderSync.WiFi.SyncCallback;
import com.valrezo.FolderSync.WiFi.SyncReport;
import com.valrezo.FolderSync.WiFi.WiFiSyncFragment;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.Callback;
import com.valrezo.tools.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SyncNotifier {
	/**
	 * Volatile so tasks running on the handler thread see the latest attach or detach without
	 * taking the class lock.
	 */
	private static volatile Handler handler = null;
	private static volatile Object listener = null;

	private static ArrayList<Runnable> pending = new ArrayList<Runnable>();
	/**
	 * Accumulates host, pair, dir, file and status progress until reset clears it; notifyRefresh
	 * sends a new SyncReport built from it.
	 */
	private static SyncReport state = new SyncReport();

	/**
	 * Replaces both fields unconditionally, so only the most recently attached listener receives
	 * notifications.
	 */
	public synchronized static void attach(Handler handler, Object listener) {
		SyncNotifier.handler = handler;
		SyncNotifier.listener = listener;
	}

	/**
	 * Clears each field only if it is still the instance passed in. Example: A attaches, then B
	 * attaches, then A detaches; both fields still hold B, so B keeps receiving tasks.
	 */
	public static void detach(Handler handler, Object listener) {
		if(SyncNotifier.handler == handler) {
			SyncNotifier.handler = null;
		}
		if(SyncNotifier.listener == listener) {
			SyncNotifier.listener = null;
		}
	}

	/**
	 * Only a WiFiSyncFragment listener gets the refresh. If the handler is null at that point, the
	 * NullPointerException is swallowed and nothing is sent.
	 */
	public synchronized static void notifyRefresh() {
		try {
			if(listener instanceof WiFiSyncFragment) {
				handler.post(new RefreshTask(new SyncReport(state)));
			}
		}
		catch(NullPointerException e) {
		}
	}

	// Maps an exception's class or location code to the matching notification
	public synchronized static void handleException(CustomException e) {
		// The class check runs first, so class 6 always yields the bad-password message whatever
		// the location is. Codes matching none of these branches post nothing.
		if(e.mClass == 6) {
			notifyBadPassword();
		}
		else if(e.mLocation == 47) {
			notifyClientOutdated();
		}
		else if(e.mLocation == 48) {
			notifyHostOutdated();
		}
		else if (e.mLocation == 49) {
			notifyHostNotValidated();
		}
	}

	/**
	 * The handler field is read twice and detach is unsynchronized, so it can turn null between
	 * the check and the post; the catch makes that case a silent drop.
	 */
	protected static void post(Runnable r) {
		try {
			if(handler != null) {
				handler.post(r);
			}
		}
		catch(final NullPointerException e) {
		}
	}

	/**
	 * Like post, but additionally requires a WiFiSyncFragment listener, so sync-progress tasks are
	 * never queued for other listener types.
	 */
	protected static void postToListener(Runnable r) {
		try {
			if(handler != null && listener instanceof WiFiSyncFragment) {
				handler.post(r);
			}
		}
		catch(final NullPointerException e) {
		}
	}

	private static Boolean throttled = false;
	/**
	 * A single Timer background thread runs every ThrottleResetTask scheduled by updateStatus.
	 */
	private static Timer timer = new Timer();

	public synchronized static void notifyBadPassword() {
		// The only message posted with canCorrect false; every other showMessage call passes true.
		showMessage("", 6, 1, false);
	}

	public synchronized static void notifyHostStatus(HostInfo host, boolean unlocked) {
		post(new HostStatusTask(host, unlocked));
	}

	public synchronized static void notifyClientOutdated() {
		showMessage("", 9, 47, true);
	}

	public synchronized static void notifyHostOutdated() {
		showMessage("", 9, 48, true);
	}

	public synchronized static void notifyHostNotValidated() {
		showMessage("", 7, 49, true);
	}

	/**
	 * Goes through post rather than postToListener, so any attached listener is targeted.
	 * MessageTask then casts it to FolderListener and only logs if that cast fails.
	 */
	protected static void showMessage(String message, int result, int location, boolean canCorrect) {
		post(new MessageTask(message, result, location, canCorrect));
	}

	public synchronized static void notifyHostList(List<HostInfo> hosts) {
		post(new HostListTask(hosts));
	}

	public synchronized static void notifyHost(HostInfo host) {
		post(new HostTask(host));
	}

	/**
	 * The report methods share a pattern: load a string resource, format it, post it with a fixed
	 * result code, then hand the same text to the callback when one is given. Here the code is 1;
	 * validation uses 2, timeout 3, IO 4, developer 10, unknown and exception 11, and codes 12 to
	 * 17 follow below.
	 */
	public synchronized static void reportServerError(Context c, CustomException e, Callback cb) {
		String message = c.getString(R.string.server_error);
		// A location code that getLocationText does not map substitutes an empty string into the
		// first format slot.
		message = String.format(message, getLocationText(c, e.mLocation), e.mMessage);
		showMessage(message, 1, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	public synchronized static void reportValidationError(Context c, CustomException e, Callback cb) {
		String message = c.getString(R.string.validation_error);
		message = String.format(message, getLocationText(c, e.mLocation));
		showMessage(message, 2, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	public synchronized static void reportTimeoutError(Context c, CustomException e, Callback cb) {
		String message = c.getString(R.string.timeout_error);
		message = String.format(message, getLocationText(c, e.mLocation));
		showMessage(message, 3, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	public static synchronized void reportIoError(Context c, CustomException e, Callback cb) {
		String message = c.getString(R.string.io_error);
		message = String.format(message, getLocationText(c, e.mLocation));
		showMessage(message, 4, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	/**
	 * Unlike most report methods, this takes no callback; the message only reaches the listener.
	 */
	public static synchronized void reportDeveloperError(Context c, CustomException e) {
		String message = c.getString(R.string.developer_error);
		message = String.format(message, getLocationText(c, e.mLocation));
		showMessage(message, 10, e.mLocation, true);
	}

	public static synchronized void reportFilenameTooLong(Context c, CustomException e, Callback cb) {
		String message = c.getString(R.string.filename_too_long);
		message = String.format(message, e.mMessage);
		showMessage(message, 12, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	public static synchronized void reportInvalidFilename(Context c, CustomException e, Callback cb) {
		String message = c.getString(R.string.invalid_filename);
		message = String.format(message, e.mMessage);
		showMessage(message, 13, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	public static synchronized void reportFreeSpaceError(Context c, CustomException e, Callback cb) {
		String message = "";
		// Only locations 117 and 118 post a message. Any other location posts nothing, yet the
		// callback still receives the empty message.
		if (e.mLocation == 117) {
			message = c.getString(R.string.insufficient_free_space_download);
			showMessage(message, 14, e.mLocation, true);
		} else if (e.mLocation == 118) {
			message = c.getString(R.string.insufficient_free_space_upload);
			showMessage(message, 14, e.mLocation, true);
		}

		if (cb != null)
			cb.onResult(message);
	}


	public static synchronized void reportComputerFolderMissing(Context c, CustomException e, Callback cb) {
		String message = c.getString(R.string.computer_folder_doesnt_exist);
		message = String.format(message, e.mMessage);
		showMessage(message, 15, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	public static synchronized void reportAndroidFolderMissing(Context c, CustomException e, Callback cb) {
		String message = c.getString(R.string.android_folder_doesnt_exist);
		message = String.format(message, e.mMessage);
		showMessage(message, 16, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	public static synchronized void reportWifiError(Context c, CustomException e, Callback cb) {
		String message = "";
		// Unlike the free-space case, a message is always posted here; for locations other than 50
		// and 51 it is empty.
		if (e.mLocation == 50) {
			message = c.getString(R.string.wifi_not_enabled_title);
		} else if (e.mLocation == 51) {
			message = c.getString(R.string.wifi_not_connected);
		}
		showMessage(message, 17, e.mLocation, true);
		if (cb != null)
			cb.onResult(message);
	}

	public synchronized static void reportUnknownError(Context c, CustomException e) {
		String message = c.getString(R.string.unknown_error);
		// The detail text comes from the wrapped exception e.mE rather than from e.mMessage.
		message = String.format(message, getLocationText(c, e.mLocation), e.mE.getMessage());
		showMessage(message, 11, e.mLocation, true);
	}

	public synchronized static void reportException(String preface, Exception e, Callback cb) {
		// Builds the text from the preface, the exception message and its stack string, and posts
		// it with location 0.
		String message = preface + " " + e.getMessage() + " with information: " + CustomException.Stack2String(e);
		showMessage(message, 11, 0, true);
		if (cb != null)
			cb.onResult(message);
	}

	// Status updates are throttled; the flag is cleared again after 333 ms
	public synchronized static void updateStatus(String status, boolean ignoreThrottle) {
		// A dropped call changes neither the listener nor the stored state. Example: calls at 0,
		// 100 and 400 ms; the first posts and schedules a reset at 333 ms, the second is dropped,
		// and the third posts. A forced call also schedules its own reset, but an earlier reset
		// still clears the flag at its own time. Example: posts at 0 and a forced post at 300 ms;
		// the 333 ms reset lets a call at 340 ms through.
		if (!throttled || ignoreThrottle) {
			// Recorded even when no handler is attached, so a later refresh carries the latest
			// accepted status.
			state.status = status;
			post(new StatusTask(status));
			throttled = true;
			timer.schedule(new ThrottleResetTask(), 333L);
		}
	}

	/**
	 * Runs on the Timer thread, not the handler thread, and clears the flag without taking the
	 * class lock.
	 */
	public static class ThrottleResetTask extends TimerTask {
		public void run() {
			throttled = false;
		}
	}

	
	/**
	 * Empties the stored state before posting ResetTask, so a refresh issued afterwards reports
	 * nothing from the previous run.
	 */
	public synchronized static void reset() {
		pending.clear();
		state.reset();
		postToListener(new ResetTask());
	}

	
	public synchronized static void notifyHostStart(String hostName) {
		// Each start and progress notification records into state before posting. A listener that
		// misses the task can still recover the information through notifyRefresh.
		state.addName(hostName);
		postToListener(new HostStartTask(hostName));
	}

	
	public synchronized static void notifyTaskStart(String hostName, FolderPair folderPair) {
		state.addPair(hostName, folderPair);
		postToListener(new TaskStartTask(hostName, folderPair));
	}


	public synchronized static void notifyDirStart(String hostName, FolderPair folderPair, DirSyncInfo dirInfo) {
		state.addDir(hostName, folderPair, dirInfo);
		postToListener(new DirStartTask(hostName, folderPair, dirInfo));
	}

	
	public synchronized static void notifyFileStart(String hostName, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileInfo) {
		state.addFile(hostName, folderPair, dirInfo, fileInfo);
		postToListener(new FileStartTask(hostName, folderPair, dirInfo, fileInfo));
	}

	
	public synchronized static void notifyFileProgress(String hostName, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileInfo, long bytes) {
		// Posts one task per call with no throttling, so the listener sees every byte update the
		// caller reports.
		state.updateFileBytes(hostName, folderPair, dirInfo, fileInfo, bytes);
		postToListener(new FileBytesTask(hostName, folderPair, dirInfo, fileInfo, bytes));
	}

	
	public synchronized static void notifyFileResult(String hostName, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileInfo, int index, int total) {
		state.setFileTotal(hostName, folderPair, dirInfo, fileInfo, index, total);
		postToListener(new FileResultTask(hostName, folderPair, dirInfo, fileInfo, index, total));
	}

	/**
	 * Unlike the start notifications, host completion is not recorded in state, so a refresh
	 * cannot report it.
	 */
	public synchronized static void notifyHostFinished(String hostName) {
		postToListener(new HostFinishedTask(hostName));
	}

	
	/**
	 * Dir and task results update only the listener, not the stored state.
	 */
	public synchronized static void notifyDirResult(String hostName, FolderPair folderPair, DirSyncInfo dirInfo, int index, int total) {
		postToListener( new DirResultTask(hostName, folderPair, dirInfo, index, total));
	}


	public synchronized static void notifyTaskResult(String hostName, FolderPair folderPair, int index, int total) {
		postToListener( new TaskResultTask(hostName, folderPair, index, total));
	}

	/**
	 * Not recorded in state; a listener attached after the run ends gets no completion signal from
	 * notifyRefresh.
	 */
	public synchronized static void notifyDone() {
		postToListener( new DoneTask());
	}

	/**
	 * Sent through post, so any attached listener is targeted; FilesListedTask needs it to be a
	 * FileListListener.
	 */
	public synchronized static void notifyFilesListed(String path, ArrayList<DirSyncInfo> dirs, ArrayList<FileSyncInfo> files) {
		post(new FilesListedTask(path, dirs, files));
	}

	/**
	 * Carries the SyncReport built when notifyRefresh ran, not the live state read at run time.
	 */
	private static class RefreshTask implements Runnable {
		private SyncReport state;
		public RefreshTask(SyncReport state) {
			this.state = state;
		}
		@Override
		public void run() {
			try {
				// If the listener does not implement the required interface, the
				// ClassCastException is caught below and only logged; every task below follows the
				// same pattern.
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onSyncStatus(state);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Posted via post for any listener type; delivered only if that listener is a HostListener.
	 */
	private static class HostStatusTask implements Runnable {
		HostInfo host;
		boolean unlocked;
		HostStatusTask(HostInfo host, boolean unlocked) {
			this.host = host;
			this.unlocked = unlocked;
		}
		@Override
		public void run() {
			try {
				HostListener listener = (HostListener)SyncNotifier.listener;
				if(listener != null) {
					listener.onHostState(host, unlocked);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Delivers the text, result code, location code and canCorrect flag unchanged to
	 * onSyncMessage.
	 */
	private static class MessageTask implements Runnable {
		String message;
		int result;
		int location;
		boolean canCorrect;
		MessageTask(String message, int result, int location, boolean canCorrect) {
			this.message = message;
			this.result = result;
			this.location = location;
			this.canCorrect = canCorrect;
		}
		@Override
		public void run() {
			try {
				FolderListener listener = (FolderListener)SyncNotifier.listener;
				if(listener != null) {
					listener.onSyncMessage(message, result, location, canCorrect);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Holds the list reference it was given, so the listener sees the list as it is when the task
	 * runs.
	 */
	private static class HostListTask implements Runnable {
		List<HostInfo> hosts;
		HostListTask(List<HostInfo> hosts) {
			this.hosts = hosts;
		}
		@Override
		public void run() {
			try {
				HostListener listener = (HostListener)SyncNotifier.listener;
				if(listener != null) {
					listener.onHostsListed(hosts);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	private static class HostTask implements Runnable {
		HostInfo host;
		HostTask(HostInfo host) {
			this.host = host;
		}
		@Override
		public void run() {
			try {
				HostListener listener = (HostListener)SyncNotifier.listener;
				if(listener != null) {
					listener.onHostFound(host);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	private static class ResetTask implements Runnable {
		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onReset();
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}


	/**
	 * Status text reaches the listener through onWarning.
	 */
	private static class StatusTask implements Runnable {
		String status;
		StatusTask(String status) {
			this.status = status;
		}
		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onWarning(status);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	private static class HostStartTask implements Runnable {
		private String hostName;
		HostStartTask(String hostName) {
			this.hostName = hostName;
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onHostStarted(hostName);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	private static class HostFinishedTask implements Runnable {
		private String hostName;
		HostFinishedTask(String hostName) {
			this.hostName = hostName;
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onHostFinished(hostName);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}


	private static class TaskStartTask implements Runnable {
		private String hostName;
		private FolderPair folderPair;

		TaskStartTask(String hostName, FolderPair folderPair) {
			this.hostName = hostName;
			this.folderPair = folderPair;
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onTaskStart(hostName, folderPair);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * The default counts of 1 are always overwritten by the constructor.
	 */
	private static class TaskResultTask implements Runnable {
		private String hostName;
		private FolderPair folderPair;
		private int taskNumber = 1;
		private int taskCount = 1;

		TaskResultTask(String hostName, FolderPair folderPair, int taskNumber, int taskCount) {
			this.hostName = hostName;
			this.folderPair = folderPair;
			this.taskNumber = taskNumber;
			this.taskCount = taskCount;
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onTaskFinished(hostName, folderPair, taskNumber, taskCount);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	private static class DirStartTask implements Runnable {
		private String hostName;
		private FolderPair folderPair;
		private DirSyncInfo dirInfo;

		DirStartTask(String hostName, FolderPair folderPair, DirSyncInfo dirInfo) {
			this.hostName = hostName;
			this.folderPair = folderPair;
			this.dirInfo = dirInfo;
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onFolderStart(hostName, folderPair, dirInfo);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Posted by notifyDirResult, which does not touch the stored state.
	 */
	private static class DirResultTask implements Runnable {
		private String hostName;
		private FolderPair folderPair;
		private DirSyncInfo dirInfo;
		private int index = 0;
		private int total = 1;

		DirResultTask(String hostName, FolderPair folderPair, DirSyncInfo dirInfo, int index, int total) {
			this.hostName = hostName;
			this.folderPair = folderPair;
			this.dirInfo = dirInfo;
			this.index = index;
			this.total = total;
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onFolderFinished(hostName, folderPair, dirInfo, index, total);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}


	private static class FileStartTask implements Runnable {
		private String hostName;
		private FolderPair folderPair;
		private DirSyncInfo dirInfo;
		private FileSyncInfo fileInfo;

		FileStartTask(String hostName, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileInfo) {
			this.hostName = hostName;
			this.folderPair = folderPair;
			this.dirInfo = dirInfo;
			this.fileInfo = fileInfo;
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onFileStart(hostName, folderPair, dirInfo, fileInfo);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	private static class FileResultTask implements Runnable {
		private String hostName;
		private FolderPair folderPair;
		private DirSyncInfo dirInfo;
		private FileSyncInfo fileInfo;
		private int index = 0;
		private int total = 1;

		FileResultTask(String hostName, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileInfo, int index, int total) {
			this.hostName = hostName;
			this.folderPair = folderPair;
			this.dirInfo = dirInfo;
			this.fileInfo = fileInfo;
			this.index = index;
			this.total = total;
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onFileFinished(hostName, folderPair, dirInfo, fileInfo, index, total);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Posted for every notifyFileProgress call, after the stored state has been updated with the
	 * same byte value.
	 */
	private static class FileBytesTask implements Runnable {
		String hostName;
		FolderPair folderPair;
		DirSyncInfo dirInfo;
		FileSyncInfo fileInfo;
		long bytes;
		FileBytesTask(String hostName, FolderPair folderPair, DirSyncInfo dirInfo, FileSyncInfo fileInfo, long bytes) {
			this.hostName = hostName;
			this.folderPair = folderPair;
			this.dirInfo = dirInfo;
			this.fileInfo = fileInfo;
			this.bytes = bytes;
		}
		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onFileBytes(hostName, folderPair, dirInfo, fileInfo, bytes);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Reports completion through onSyncDone.
	 */
	private static class DoneTask implements Runnable {

		DoneTask() {
		}

		@Override
		public void run() {
			try {
				SyncCallback listener = (SyncCallback)SyncNotifier.listener;
				if(listener != null) {
					listener.onSyncDone();
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Passes the path plus directory and file lists to onFilesListed exactly as given.
	 */
	private static class FilesListedTask implements Runnable {
		String path;
		ArrayList<DirSyncInfo> dirs;
		ArrayList<FileSyncInfo> files;
		FilesListedTask(String path, ArrayList<DirSyncInfo> dirs, ArrayList<FileSyncInfo> files) {
			this.path = path;
			this.dirs = dirs;
			this.files = files;
		}
		@Override
		public void run() {
			try {
				FileListListener listener = (FileListListener)SyncNotifier.listener;
				if(listener != null) {
					listener.onFilesListed(path, dirs, files);
				}
			}
			catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	// Describes the request an error occurred in, by its location code
	public static String getLocationText(Context c, int loc) {
		// Codes 100 to 118, except 114, map to a localized string; any other code returns the
		// empty string. Example: 117 gives the download location text, while 114 gives "".
		String locationText = "";
		switch(loc) {
			case 100:
				locationText = c.getString(R.string.location_identify);
				break;
			case 101:
				locationText = c.getString(R.string.location_password);
				break;
			case 102:
				locationText = c.getString(R.string.location_startsync);
				break;
			case 103:
				locationText = c.getString(R.string.location_finishsync);
				break;
			case 104:
				locationText = c.getString(R.string.location_default);
				break;
			case 105:
				locationText = c.getString(R.string.location_parent);
				break;
			case 106:
				locationText = c.getString(R.string.location_pathexists);
				break;
			case 107:
				locationText = c.getString(R.string.location_folderinfo);
				break;
			case 108:
				locationText = c.getString(R.string.location_foldersinfolder);
				break;
			case 109:
				locationText = c.getString(R.string.location_filesinfolder);
				break;
			case 110:
				locationText = c.getString(R.string.location_allfiles);
				break;
			case 111:
				locationText = c.getString(R.string.location_filehash);
				break;
			case 112:
				locationText = c.getString(R.string.location_createdirs);
				break;
			case 113:
				locationText = c.getString(R.string.location_delete);
				break;
			case 115:
				locationText = c.getString(R.string.location_freespace);
				break;
			case 116:
				locationText = c.getString(R.string.location_rename);
				break;
			case 117:
				locationText = c.getString(R.string.location_download);
				break;
			case 118:
				locationText = c.getString(R.string.location_upload);
				break;
		}
		return locationText;
	}
}
