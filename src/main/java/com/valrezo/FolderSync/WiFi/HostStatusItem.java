/*
 * The top row for one sync host in the status tree; it owns the host's task rows. Tasks are kept
 * in a list in insertion order and in a map keyed by pair id. getFlatItems flattens each visible
 * task and that task's visible children into one list for display. updateProgress adds up the byte
 * counters of each task's folder pair to get a percentage. The parcel constructor mirrors
 * writeToParcel field by field and re-adds each task through addTask.
 */
package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HostStatusItem extends SyncStatusItem {
	private HostInfo hostInfo;
	private ArrayList<TaskStatusItem> tasks = new ArrayList<TaskStatusItem>();
	/**
	 * Filled only in addTask, together with tasks.
	 */
	private Map<Integer, TaskStatusItem> tasksById = new HashMap<Integer, TaskStatusItem>();

	/**
	 * The host, folder and task classes each point CREATOR at a creator held in SyncStatusItem.
	 */
	public static final Parcelable.Creator<HostStatusItem> CREATOR = HOST_CREATOR;

	public HostStatusItem(Parcel in) {
		hostInfo = in.readParcelable(HostInfo.class.getClassLoader());
		iconNumber = in.readInt();
		progress = in.readInt();
		open = in.readInt() != 0;
		visible = in.readInt() != 0;

		// Tasks are re-added through addTask, so duplicates are skipped and tasksById is rebuilt.
		ArrayList<TaskStatusItem> taskList = in.createTypedArrayList(TASK_CREATOR);
		for (TaskStatusItem t : taskList) {
			addTask(t);
		}
	}

	public HostStatusItem(HostInfo h) {
		hostInfo = h;
		iconNumber = 0;
		// A new host row starts open and visible.
		open = true;
		progress = 0;
		visible = true;
	}

	@Override
	public String getLabel() {
		return hostInfo.describeAsString();
	}

	@Override
	public boolean showsExpandArrow() {
		// Always false, so a host row never shows an expand arrow.
		return false;
	}

	public boolean matchesDescription(String descr) {
		return hostInfo.describeAsString().equals(descr);
	}

	public void addTask(TaskStatusItem task) {
		boolean dupe = false;
		for (TaskStatusItem t : tasks) {
			// isSameTask decides what counts as a duplicate; if any existing task matches, the new
			// one is dropped.
			if (t.isSameTask(task)) {
				dupe = true;
			}
		}
		if (!dupe) {
			tasks.add(task);
			tasksById.put(task.getPairId(), task);
		}
	}

	public void resetProgress() {
		progress = 0;
		for (TaskStatusItem t : tasks) {
			t.clearFolders();
			// Both counters are zeroed, so a following updateProgress gives 0.
			t.getPair().bytesDone = t.getPair().totalBytes = 0;
		}
	}

	public void open() {
		open = true;
		for (TaskStatusItem t : tasks) {
			t.setVisible(open);
		}
	}

	public void toggleOpen() {
		open = !open;
		for (TaskStatusItem t : tasks) {
			t.setVisible(open);
		}
	}

	public ArrayList<SyncStatusItem> getFlatItems() {
		ArrayList<SyncStatusItem> result = new ArrayList<SyncStatusItem>();
		for (TaskStatusItem t : tasks) {
			if (t.visible) {
				result.add(t);
				// Each visible task is followed directly by its visible children, which is the
				// order shown in the list.
				result.addAll(t.getVisibleItems());
			}
		}
		return result;
	}

	public ArrayList<TaskStatusItem> getTasks() {
		// Returns the live list, not a copy.
		return tasks;
	}

	public TaskStatusItem getTaskById(int taskId) {
		return tasksById.get(taskId);
	}

	public void updateProgress() {
		int sumDone = 0, sumTotal = 0;
		for (TaskStatusItem t : tasks) {
			FolderPair pair = t.getPair();
			sumDone += pair.bytesDone;
			sumTotal += pair.totalBytes;
		}
		if (sumTotal > 0) {
			// Integer percentage: 50 bytes done of 200 total gives 25.
			progress = sumDone * 100 / sumTotal;
		}
		else {
			// A total of zero gives 0 rather than dividing by zero.
			progress = 0;
		}

	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(hostInfo, 0);
		out.writeInt(iconNumber);
		out.writeInt(progress);
		out.writeInt(open ? 1 : 0);
		out.writeInt(visible ? 1 : 0);
		out.writeTypedList(tasks);
	}
}
