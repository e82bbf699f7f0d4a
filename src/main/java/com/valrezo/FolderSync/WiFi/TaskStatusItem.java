/*
 * Represents one sync task, wrapping a FolderPair, as an expandable row in a status list that owns
 * an ordered list of folder rows and a path index keeping those folders unique. Opening the task
 * or changing its visibility passes the change on to the folder rows, and getVisibleItems flattens
 * the visible folders and their visible files into display order. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, then re-adds the folders through
 * addFolder so the path index is rebuilt.
 */
package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TaskStatusItem extends SyncStatusItem 
{
	private FolderPair pair;

	public TaskStatusItem(Parcel parcel) 
	{
		// Read order must match writeToParcel: pair, icon number, progress, open flag, visible
		// flag, then the folder list. Reordering any of them shifts every later value.
		pair = parcel.readParcelable(FolderPair.class.getClassLoader());
		iconNumber = parcel.readInt();
		progress = parcel.readInt();
		open = (parcel.readInt() != 0);
		visible = (parcel.readInt() != 0);
		// The field initializers for folders and foldersByName run before this body, so addFolder
		// can index each restored folder by its path.
		ArrayList<FolderStatusItem> folderList = parcel.createTypedArrayList(FOLDER_CREATOR);
        for (FolderStatusItem f : folderList) 
        {
    		addFolder(f);
        }
	}
	
	public TaskStatusItem(FolderPair pair, boolean visible)
	{
		this.pair = pair;
		iconNumber = 1;
		progress = 0;
		this.open = false;
		this.visible = visible;
	}
	
	public int getPairId()
	{
		return pair.getSyncId();
	}

	public FolderPair getPair()
	{
		return pair;
	}

	/**
	 * The list keeps display order, and the map gives lookup by path. addFolder and clearFolders
	 * keep the two in step.
	 */
	private ArrayList<FolderStatusItem> folders = new ArrayList<FolderStatusItem>(); 
	private Map<String,FolderStatusItem> foldersByName = new HashMap<String,FolderStatusItem>();
	
	@Override
	public String getLabel()
	{
		return pair.getTaskName();
	}
	
	@Override
	public boolean showsExpandArrow()
	{
		return folders.size() > 0;
	}

	/**
	 * Tasks match by sync id only, and any other kind of item gives false.
	 */
	public boolean isSameTask(SyncStatusItem other)
	{
		boolean rv = false;
		if (other instanceof TaskStatusItem)
		{
			TaskStatusItem tsi = (TaskStatusItem)other;
			rv = (pair.getSyncId() == tsi.pair.getSyncId());
		}
		
		return rv;
	}
	
	public boolean matchesPair(FolderPair other)
	{
		return pair.getSyncId() == other.getSyncId();
	}
	
	public void addFolder(FolderStatusItem folder)
	{
		// Duplicate paths are ignored: the first folder added for a path stays, and later ones are
		// dropped from both the list and the map.
		if (foldersByName.get(folder.getPath()) == null)
		{
			folders.add(folder);
			foldersByName.put (folder.getPath(), folder);
		}
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
		
		for (FolderStatusItem f : folders)
		{
			// A folder shows only when its task is both visible and open.
			f.setVisible(this.visible && open);
		}
	}
	
	public void clearFolders()
	{
		progress = 0;
		folders.clear();
		foldersByName.clear();
	}
	
	public void toggleOpen()
	{
		open = !open;
		for (FolderStatusItem f : folders)
		{
			// Unlike setVisible, this ignores the task's own visible flag, so folder visibility
			// follows the open state alone.
			f.setVisible(open);
		}
	}
	
	/**
	 * Builds display order: each visible folder followed by its visible files. Hidden folders
	 * and their files are left out.
	 */
	public ArrayList<SyncStatusItem> getVisibleItems()
	{
		ArrayList<SyncStatusItem> newItems = new ArrayList<SyncStatusItem>();
		for (FolderStatusItem f : folders)
		{
			if (f.visible)
			{
				newItems.add(f);
				
				ArrayList<SyncStatusItem> files = f.getVisibleFiles();
				newItems.addAll(files);
			}
		}
		
		return newItems;
	}
	
	public FolderStatusItem getFolder(String path)
	{
		return foldersByName.get(path);
	}
	
	
	// *******************************************************************************
	// * Parcelable
	public static final Parcelable.Creator<TaskStatusItem> CREATOR = TASK_CREATOR; 
		
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeParcelable(pair, 0);
		parcel.writeInt(iconNumber);
		parcel.writeInt(progress);
		parcel.writeInt(open?1:0);
		parcel.writeInt(visible?1:0);
		// Folders go last as a typed list, matching the createTypedArrayList call in the parcel
		// constructor.
		parcel.writeTypedList(folders);
	}
}
