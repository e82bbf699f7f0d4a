package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FolderStatusItem extends SyncStatusItem {
    private DirSyncInfo dirInfo;
    private ArrayList<FileStatusItem> files = new ArrayList<FileStatusItem>();
    private Map<String, FileStatusItem> filesByName = new HashMap<String, FileStatusItem>();

    public static final Parcelable.Creator<FolderStatusItem> CREATOR = FolderStatusItem.FOLDER_CREATOR;

    public FolderStatusItem(Parcel in) {
        dirInfo = in.readParcelable(DirSyncInfo.class.getClassLoader());
        primaryValue = in.readInt();
        secondaryValue = in.readInt();
        selected = in.readInt() != 0;
        expanded = in.readInt() != 0;

        ArrayList<FileStatusItem> fileList = in.createTypedArrayList(FILE_CREATOR);
        for (FileStatusItem f : fileList) {
            addFile(f);
        }

    }

    public FolderStatusItem(DirSyncInfo d, boolean e) {
        dirInfo = d;
        primaryValue = 2;
        secondaryValue = 0;
        selected = false;
        expanded = e;
    }

    public String getPath() {
        return dirInfo.path;
    }

    @Override
    public String getLabel() {
        return dirInfo.path;
    }

    public void addFile(FileStatusItem f) {
        if (filesByName.get(f.getPath()) == null) // avoid duplicates
        {
            files.add(f);
            filesByName.put(f.getPath(), f);
        }
    }

    @Override
    public boolean isFolder() {
        return files.size() > 0;
    }

    public void setSelected(boolean s) {
        expanded = s;
        for (FileStatusItem f : files) {
            f.setExpanded(expanded && selected);
        }
    }

    public void toggleSelected() {
        selected = !selected;
        for (FileStatusItem f : files) {
            f.setExpanded(selected);
        }
    }

    public ArrayList<SyncStatusItem> getSelectedFiles() {
        ArrayList<SyncStatusItem> result = new ArrayList<SyncStatusItem>();
        for (FileStatusItem f : files) {
            if (f.expanded) {
                result.add(f);
            }
        }
        return result;
    }

    public FileStatusItem getFile(String fileName) {
        return filesByName.get(fileName);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(dirInfo, 0);
        out.writeInt(primaryValue);
        out.writeInt(secondaryValue);
        out.writeInt(selected ? 1 : 0);
        out.writeInt(expanded ? 1 : 0);
        out.writeTypedList(files);
    }
}
