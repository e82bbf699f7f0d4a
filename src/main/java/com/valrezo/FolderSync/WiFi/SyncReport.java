/*
 * Holds one snapshot of sync progress as a three-level tree: names map to folder pairs, each pair
 * to its directories, and each directory to its files, with a free-text status beside it.
 * LinkedHashMap keeps every level in insertion order. Entries are built top-down, so addName must
 * come before addPair for that name, addPair before addDir, and addDir before addFile. Adding a
 * file, or calling updateFileBytes, recomputes the byte totals of its directory and its pair.
 */
package com.valrezo.FolderSync.WiFi;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SyncReport {
    /**
     * A child level's list is created only when its parent is added, so looking up a parent that
     * was never added yields null.
     */
    public LinkedHashMap<String, ArrayList<FolderPair>> pairsByName;
    public LinkedHashMap<FolderPair, ArrayList<DirSyncInfo>> dirsByPair;
    public LinkedHashMap<DirSyncInfo, ArrayList<FileSyncInfo>> filesByDir;

    public String status;

    /**
     * The maps are already empty here, so clear() only sets status to the empty string.
     */
    public SyncReport () {
        this.pairsByName = new LinkedHashMap<String, ArrayList<FolderPair>>();
        this.dirsByPair = new LinkedHashMap<FolderPair, ArrayList<DirSyncInfo>>();
        this.filesByDir = new LinkedHashMap<DirSyncInfo, ArrayList<FileSyncInfo>> ();

        clear();
    }

    /**
     * Builds new maps and new lists in the same order, but the FolderPair, DirSyncInfo and
     * FileSyncInfo objects are the same references as in other, so a bytesDone change made through
     * one report shows in both.
     */
    public SyncReport (SyncReport other) {
        this.pairsByName = new LinkedHashMap<String, ArrayList<FolderPair>>();
        this.dirsByPair = new LinkedHashMap<FolderPair, ArrayList<DirSyncInfo>>();
        this.filesByDir = new LinkedHashMap<DirSyncInfo, ArrayList<FileSyncInfo>> ();

        for (String name: other.pairsByName.keySet()) {
            ArrayList<FolderPair> pairList = new ArrayList<FolderPair>();
            for (FolderPair pair: other.pairsByName.get(name)) {
                pairList.add(pair);
            }
            this.pairsByName.put(name, pairList);
        }

        for (FolderPair pair: other.dirsByPair.keySet()) {
            ArrayList<DirSyncInfo> dirList = new ArrayList<DirSyncInfo>();
            for (DirSyncInfo dir: other.dirsByPair.get(pair)) {
                dirList.add(dir);
            }
            this.dirsByPair.put(pair, dirList);
        }

        for (DirSyncInfo dir: other.filesByDir.keySet()) {
            ArrayList<FileSyncInfo> fileList = new ArrayList<FileSyncInfo>();
            for (FileSyncInfo file: other.filesByDir.get(dir)) {
                fileList.add(file);
            }
            this.filesByDir.put(dir, fileList);
        }

        this.status = other.status;
    }

    public void clear () {
        this.pairsByName.clear();
        this.dirsByPair.clear ();
        this.filesByDir.clear ();

        this.status = "";
    }

    public void reset () {
        clear ();
    }

    /**
     * Adding a name twice keeps the existing pair list and its contents.
     */
    public void addName (String name) {
        if (!this.pairsByName.containsKey(name)) {
            this.pairsByName.put(name, new ArrayList<FolderPair>());
        }
    }

    /**
     * The name must have been added first, since its list is read without a null check. Only a
     * pair not yet present (by equals) gets bytesDone zeroed and an empty directory list; a
     * repeated pair keeps its directories and bytes.
     */
    public void addPair (String name, FolderPair pair) {
        ArrayList<FolderPair> pairs = this.pairsByName.get(name);
        if (!pairs.contains(pair)) {
            pair.bytesDone = 0L;
            pairs.add(pair);
            this.dirsByPair.put(pair, new ArrayList<DirSyncInfo>());
        }
    }

    /**
     * The pair must already be added; name is not read. A new directory starts at zero bytes with
     * an empty file list.
     */
    public void addDir (String name, FolderPair pair, DirSyncInfo dir) {
        ArrayList<DirSyncInfo> dirs = this.dirsByPair.get(pair);
        if (!dirs.contains(dir)) {
            dir.bytesDone = 0L;
            dirs.add(dir);
            this.filesByDir.put(dir, new ArrayList<FileSyncInfo>());
        }
    }

    /**
     * A file that is already present is removed and added again, which moves it to the end of the
     * list and stores the object passed in. Either way, the totals are then recomputed from that
     * file's own bytesDone.
     */
    public void addFile (String name, FolderPair pair, DirSyncInfo dir, FileSyncInfo file) {
        ArrayList<FileSyncInfo> files = this.filesByDir.get(dir);
        if (!files.contains(file)) {
            files.add(file);
        } else {
            files.remove(file);
            files.add(file);
        }

        updateFileBytes(name, pair, dir, file, file.bytesDone);
    }

    /**
     * Recomputes the totals upward. The dir total is the sum of its files' bytes, and the pair
     * total, kept in bytesDone, is the sum of its dirs. For example, files with 10 and 20
     * bytes give the dir 30.
     */
    public void updateFileBytes (String name, FolderPair pair, DirSyncInfo dir, FileSyncInfo file, long bytes) {
        file.bytesDone = bytes;

        long dirBytes = 0;
        for (FileSyncInfo f: this.filesByDir.get(dir)) {
            dirBytes += f.bytesDone;
        }
        dir.bytesDone = dirBytes;

        // Each other directory of the pair keeps its last total, so dirs at 30 and 50 give the
        // pair 80.
        long pairBytes = 0;
        for (DirSyncInfo d: this.dirsByPair.get(pair))
            pairBytes += d.bytesDone;
        pair.bytesDone = pairBytes;
    }

    /**
     * Only the file is set to its full size; the directory and pair totals stay as they were until
     * the next updateFileBytes.
     */
    public void setFileTotal (String name, FolderPair pair, DirSyncInfo dir, FileSyncInfo file, int progress, int total) {
        file.bytesDone = file.size;
    }
}
