/*
 * Models one synced folder as a collapsible row in the sync status list. It holds the folder's
 * info and its file rows in two forms: a list that keeps insertion order, and a map keyed by file
 * path for lookups. The folder's open and visible flags decide which file rows are shown. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them, then passes each
 * file back through addFile so the map is rebuilt.
 */
package com.valrezo.FolderSync.WiFi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FolderStatusItem extends SyncStatusItem {
    private DirSyncInfo dirInfo;
    private ArrayList<FileStatusItem> files = new ArrayList<FileStatusItem>();
    /**
     * Kept in step with files; both are filled only in addFile, so every listed file can be found
     * here by its path.
     */
    private Map<String, FileStatusItem> filesByName = new HashMap<String, FileStatusItem>();

    public static final Parcelable.Creator<FolderStatusItem> CREATOR = FolderStatusItem.FOLDER_CREATOR;

    public FolderStatusItem(Parcel in) {
        dirInfo = in.readParcelable(DirSyncInfo.class.getClassLoader());
        iconNumber = in.readInt();
        progress = in.readInt();
        open = in.readInt() != 0;
        visible = in.readInt() != 0;

        // Files are re-added one by one instead of assigned directly, so filesByName is rebuilt
        // and any repeated path is dropped.
        ArrayList<FileStatusItem> fileList = in.createTypedArrayList(FILE_CREATOR);
        for (FileStatusItem f : fileList) {
            addFile(f);
        }

    }

    public FolderStatusItem(DirSyncInfo d, boolean visible) {
        dirInfo = d;
        iconNumber = 2;
        progress = 0;
        open = false;
        this.visible = visible;
    }

    public String getPath() {
        return dirInfo.path;
    }

    @Override
    public String getLabel() {
        return dirInfo.path;
    }

    public void addFile(FileStatusItem f) {
        // The first file added for a path wins; a later file with the same path is ignored and
        // does not replace it.
        if (filesByName.get(f.getPath()) == null) // avoid duplicates
        {
            files.add(f);
            filesByName.put(f.getPath(), f);
        }
    }

    @Override
    public boolean showsExpandArrow() {
        return files.size() > 0;
    }

    /**
     * A file row shows only when the folder is both visible and open; visible=true with open=false
     * hides every child.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        for (FileStatusItem f : files) {
            f.setVisible(this.visible && open);
        }
    }

    public void toggleOpen() {
        open = !open;
        // Children follow the open flag alone here, not the folder's own visible flag.
        for (FileStatusItem f : files) {
            f.setVisible(open);
        }
    }

    /**
     * Builds a new list on each call, holding only visible files in insertion order.
     */
    public ArrayList<SyncStatusItem> getVisibleFiles() {
        ArrayList<SyncStatusItem> result = new ArrayList<SyncStatusItem>();
        for (FileStatusItem f : files) {
            if (f.visible) {
                result.add(f);
            }
        }
        return result;
    }

    public FileStatusItem getFile(String fileName) {
        // Returns null when no file with that exact path was added.
        return filesByName.get(fileName);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(dirInfo, 0);
        out.writeInt(iconNumber);
        out.writeInt(progress);
        out.writeInt(open ? 1 : 0);
        out.writeInt(visible ? 1 : 0);
        out.writeTypedList(files);
    }
}
