/*
 * File operations that work on plain paths and, on the removable SD card, through the Storage
 * Access Framework tree the user granted. isDocumentTreeFile makes the choice for each path, and
 * delete, move, rename and open-for-write branch on it to either DocumentFile and content-resolver
 * calls or java.io and StringUtils. getDocumentFile maps a path to a DocumentFile by walking the
 * tree from its root. It caches directories by their card-relative path and creates any missing
 * directory or file on the way. reset drops that cache, the cached tree root and the storage info.
 */
package com.valrezo.FolderSync;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.crashlytics.android.Crashlytics;
import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.tools.CaseInsensitiveHashMap;
import com.valrezo.tools.ElapsedTimer;
import com.valrezo.tools.ExternalStorage;
import com.valrezo.tools.Features;
import com.valrezo.tools.FileNameUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.StorageDetector;
import com.valrezo.tools.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class SdCardFiles {
    /**
     * Keys are card-relative paths made of splitPath components joined by the separator, and the
     * map ignores case. Only directories are ever stored here.
     */
    private static CaseInsensitiveHashMap<DocumentFile> documentFileCache;
    /**
     * Set by getDocumentTreeRoot only when the root comes from the saved tree URI; cleared by
     * reset.
     */
    private static DocumentFile cachedTreeRoot = null;
    /**
     * Filled lazily by getStorageInfo and reloaded by reset.
     */
    private static StorageDetector.StorageInfo storageInfo = null;

    static {
        documentFileCache = new CaseInsensitiveHashMap<DocumentFile>();
    }

    public static void scanMediaFile(File file) {
        // Media scanning is skipped when the device can't scan or the scan is flagged as broken.
        if (Features.canScanMedia() && !Features.isMediaScanBroken()) {
            StringUtils.scanFile(App.context, file);
        }
    }

    public static boolean deleteFile(File f) {
        return deleteFileOptionallyScan(f, true);
    }

    /**
     * A file that doesn't exist returns false and is not scanned. Otherwise the scan runs whether
     * or not the delete succeeded.
     */
    public static boolean deleteFileOptionallyScan(File file, boolean scanMedia) {
        // delete file and notify media scanner
        boolean delResult = false;
        if (file.exists()) {
            if (isDocumentTreeFile(file)) {
                // includeSelf true tries the direct document URI first and falls back to walking
                // the tree.
                DocumentFile df = getDocumentFile(file, true);
                if (df != null) {
                    delResult = df.delete();
                }
            } else {
                delResult = deleteViaContext(App.context, file);
            }

            if (scanMedia) {
                scanMediaFile(file);
            }
        }

        return delResult;
    }

    private static boolean deleteViaContext(Context context, File f) {
    	boolean deleted = false;

        // Any exception from the delete counts as not deleted.
        try {
            deleted = StringUtils.deleteFile(context, f);
        } catch (Exception ignored) {
        }

        if (deleted && f.exists()) {
        }

        return deleted;
    }

    /**
     * Copies in 1024-byte chunks and then tries to close both streams. Any read, write or close
     * failure returns false, and an Error is rethrown after the streams are closed. A null stream
     * fails on first use and also returns false.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Throwable t) {
            // close both streams and report the failure
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
                // A failed close during cleanup returns false at once, so an Error is not rethrown
                // on that path.
                return false;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            return false;
        }
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Static synchronized like getDocumentFile, so moves and document lookups share the class lock
     * and run one at a time.
     */
    public synchronized static boolean moveFile(File src, boolean scanSrc, File dst, boolean scanDst) {
        // move file, copy if needed. notify media scanner.
        if (!src.exists()) {
            return false;
        }

        // An existing destination is removed first, so the rename or file creation below does not
        // meet an existing entry.
        if (dst.exists()) {
            deleteFile(dst);
        }

        boolean srcInDocTree = isDocumentTreeFile(src);
        boolean dstInDocTree = isDocumentTreeFile(dst);

        if (srcInDocTree || dstInDocTree) {
            try {
                if (srcInDocTree && dstInDocTree && dst.getParent().equals(src.getParent())) {
                    // just gotta rename the document
                    DocumentFile docFile = getDocumentFile(src, false);
                    return docFile != null && docFile.renameTo(dst.getName());
                } else if (!srcInDocTree && !dstInDocTree) {
                    // easier to just move full file
                    return renameFile(src, scanSrc, dst, scanDst);
                } else {
                    // This branch covers one side in the tree and the other on plain storage, and
                    // also both in the tree with different parents. It streams the content across
                    // and deletes the source only if the copy succeeded.
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    DocumentFile df;
                    if (srcInDocTree) {
                        // get src input stream
                        df = getDocumentFile(src, true);
                        if (df == null) {
                            return false;
                        }
                        // openInputStream may return null; copyStream then fails on the first read
                        // and returns false.
                        inputStream = App.context.getContentResolver().openInputStream(df.getUri());
                    } else {
                        inputStream = new BufferedInputStream(new FileInputStream(src));
                    }

                    try {
                        if (dstInDocTree) {
                            // get dst output stream
                            df = getDocumentFile(dst, true);
                            if (df == null) {
                                throw new FileNotFoundException(dst.getAbsolutePath());
                            }
                            outputStream = App.context.getContentResolver().openOutputStream(df.getUri());
                        } else {
                            // Parent folders are created first; FileOutputStream creates or
                            // truncates the file anyway, so createNewFile's result is not needed.
                            dst.getParentFile().mkdirs();
                            dst.createNewFile();
                            outputStream = new BufferedOutputStream(new FileOutputStream(dst));
                        }
                    } catch (IOException e) {
                        // The source is already open, so it is closed before the failure goes on.
                        inputStream.close();
                        throw e;
                    }

                    // copyStream closes both streams, so no cleanup is needed after this.
                    boolean result = copyStream(inputStream, outputStream);

                    if (result) {
                        // delete src
                        deleteFileOptionallyScan(src, scanSrc);
                    }

                    // The destination is scanned even if the copy failed.
                    if (scanDst) {
                        scanMediaFile(dst);
                    }

                    return result;
                }
            } catch (FileNotFoundException e) {
                Crashlytics.logException(e);
            } catch (IOException e) {
                Crashlytics.logException(e);
            }

            return false;
        }

        // Neither path is in the tree, so a plain rename is enough.
        return renameFile(src, scanSrc, dst, scanDst);
    }

    /**
     * Paths that differ only in letter case return true without renaming. For example,
     * "/a/Photo.JPG" to "/a/photo.jpg" leaves the file's name as it was.
     */
    public static boolean renameFile(File src, boolean scanSrc, File dst, boolean scanDst) {
        // rename file. notify media scanner.

        if (!src.getAbsolutePath().equalsIgnoreCase(dst.getAbsolutePath().toLowerCase(Locale.US))) {
            // The java.io rename is tried first. dst.exists ensures a reported success really left
            // a file at the destination.
            if (src.renameTo(dst) && dst.exists()) {
                if (scanDst) {
                    scanMediaFile(dst);
                }

                if (scanSrc) {
                    scanMediaFile(src);
                }

                return true;
            }

            // When the plain rename fails, the file is copied with StringUtils.copyFile and the
            // source deleted, so a move across storages still completes.
            boolean res = renameDocument(src.getAbsolutePath(), dst.getAbsolutePath());
            if (res) {
                // delete src
                deleteFileOptionallyScan(src, scanSrc);
                if (scanDst) {
                    scanMediaFile(dst);
                }

                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * getOpenMode turns mode 1 into append and any other value into truncate. A tree file is
     * opened through the content resolver. Any other file, or a tree file with no DocumentFile
     * found, is opened through StringUtils.openOutputStream.
     */
    public static OutputStream openOutputStream(File f, int mode) throws FileNotFoundException, IOException {
        // get output stream for file. If running on SD card path use special
        // method on newer android

        OutputStream output = null;
        boolean docTree = SdCardFiles.isDocumentTreeFile(f);
        if (docTree) {
            DocumentFile doc = SdCardFiles.getDocumentFile(f, true);
            if (doc != null) {
                String modeString = getOpenMode(mode);
                output = App.context.getContentResolver().openOutputStream(doc.getUri(), modeString);
            } else {
                Logger.logError("Failed to find document file for = " + f.getAbsolutePath());
            }
        } else {
            Logger.logError("Don't use document tree for = " + f.getAbsolutePath());
        }

        if (output == null) {
            output = StringUtils.openOutputStream(App.context, f, mode, null);
        }

        return output;
    }

    /**
     * Also runs before each retry in getDocumentFile, so the retry walks from a freshly loaded
     * root and empty cache.
     */
    public static void reset() {
        // reset caches once per scan.
        storageInfo = StorageDetector.detectStorage(App.context);
        documentFileCache.clear();
        cachedTreeRoot = null;
    }

    public static StorageDetector.StorageInfo getStorageInfo() {
        if (storageInfo == null) {
            storageInfo = StorageDetector.detectStorage(App.context);
        }
        return storageInfo;
    }

    /**
     * Resolves a path to a DocumentFile. Paths outside the card get a file-backed DocumentFile.
     * For paths on the card, includeSelf first tries a direct URI. Otherwise the card-relative
     * path is looked up in the cache, or the walk starts at the deepest cached ancestor and
     * descends one component at a time. Each listing caches the subdirectories it finds, and any
     * missing directory or final file is created, even with includeSelf false; refreshDirectory
     * relies on that.
     */
    private static synchronized DocumentFile getDocumentFile(File file, boolean includeSelf) {
        // provide a document file based on root tree and file. This method does
        // not require exist

        StorageDetector.StorageInfo info = SdCardFiles.getStorageInfo();

        String sdCardPath = info.getExternalPath();
        if (sdCardPath == null) {
            // With no card detected, null is returned, and callers treat it as not found.
            return null;
        }

        String absPath = file.getAbsolutePath();
        DocumentFile documentFile = null;
        if (absPath.startsWith(sdCardPath)) {
            // The root may be null when no tree is granted. If nothing is cached, the currentFile
            // null check then ends the walk and null is returned.
            DocumentFile rootTree = getDocumentTreeRoot();
            documentFile = rootTree;

            if (includeSelf) {
                // trying to see if we can load the file directly
                documentFile = getDocumentFileDirect(file);
                if (documentFile != null) {
                    return documentFile;
                }
            }

            // For example, "/storage/ABCD/DCIM/a.jpg" with card path "/storage/ABCD" gives
            // "/DCIM/a.jpg".
            String newPath = absPath.replace(sdCardPath, "");

            String[] splitPath = FileNameUtils.splitPath(newPath);

            // A hit here is always a directory, since only directories are put in the cache.
            documentFile = documentFileCache.get(newPath);

            if (documentFile == null) {
                int bestMatch = -1;
                DocumentFile currentFile = rootTree;
                // Looks for the longest cached ancestor, from the parent of the last component
                // down to the first. With components [DCIM, Camera, a.jpg], it tries "DCIM/Camera"
                // and then "DCIM". A hit on "DCIM" sets bestMatch to 0, and the walk below resumes
                // at index 1.
                for (int matchSize = splitPath.length - 2; matchSize > -1; matchSize--) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < matchSize + 1; i++) {
                        sb.append(splitPath[i]);
                        if (i < matchSize) {
                            sb.append(File.separator);
                        }
                    }
                    String partialPath = sb.toString();
                    if (documentFileCache.containsKey(partialPath)) {
                        currentFile = documentFileCache.get(partialPath);
                        bestMatch = matchSize;
                        break;
                    }
                }

                // partialPath is the path of currentFile and keyName the path of component j. With
                // bestMatch -1 the walk starts at the root, where partialPath is empty and keyName
                // is the bare name.
                for (int j = bestMatch + 1; j < splitPath.length; j++) {
                    if (currentFile != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < j; i++) {
                            sb.append(splitPath[i]);
                            if (i < j - 1) {
                                sb.append(File.separator);
                            }
                        }
                        String partialPath = sb.toString();
                        String keyName = null;
                        if (partialPath.length() == 0) {
                            keyName = "" + splitPath[j];
                        } else {
                            keyName = partialPath + File.separator + splitPath[j];
                        }
                        // Last component: the target itself, which may be a file or a directory.
                        if (j + 1 == splitPath.length) {
                            documentFile = documentFileCache.get(keyName);
                            // File last entry
                            if (documentFile == null) {
                                ElapsedTimer etm = new ElapsedTimer();
                                String name = splitPath[j];
                                String nameLow = name.toLowerCase(Locale.US);
                                // The parent is listed only when the file exists on disk;
                                // otherwise it goes straight to creation.
                                if (file.exists()) {
                                    DocumentFile[] files = currentFile.listFiles();
                                    for (DocumentFile df : files) {
                                        String dfName = df.getName();
                                        if (dfName != null && dfName.length() > 0) {
                                            String dfPartialPath = dfName;
                                            if (partialPath.length() != 0) {
                                                dfPartialPath = partialPath + File.separator + dfName;
                                            }
                                            // Listing the parent also caches its subdirectories,
                                            // so later lookups of siblings skip another listFiles
                                            // call.
                                            if (!documentFileCache.containsKey(dfPartialPath) && df.isDirectory()) {
                                                documentFileCache.put(dfPartialPath, df);
                                            }

                                            // Names are compared case-insensitively. The loop
                                            // keeps going after a match so every sibling directory
                                            // gets cached, and a later match overrides an earlier
                                            // one.
                                            if (nameLow.equals(dfName.toLowerCase(Locale.US))) {
                                                documentFile = df;
                                            }
                                        }
                                    }
                                }
                                if (documentFile == null) {
                                    // File doesn't exist yet, create it
                                    try {
                                        // Created with an empty MIME type under the last
                                        // component's name.
                                        documentFile = currentFile.createFile("", splitPath[j]);
                                    } catch (IllegalArgumentException ex) {
                                        // reset cache and try again
                                        reset();
                                        // On an IllegalArgumentException or a null result, every
                                        // cache is dropped and the lookup is retried once through
                                        // retryDocumentFile. A second failure there yields null.
                                        return retryDocumentFile(file, includeSelf);
                                    }
                                    if (documentFile == null) {
                                        // error, reset cache and try again
                                        reset();
                                        return retryDocumentFile(file, includeSelf);
                                    }
                                }

                                long msDiff = etm.elapsedMillis();
                                if (msDiff > 1000) {
                                }

                            }
                        } else {
                            // Not last entry, only move up
                            DocumentFile nextDf = documentFileCache.get(keyName);
                            if (nextDf == null) {
                                ElapsedTimer etm = new ElapsedTimer();
                                // try adding it to the cache then
                                DocumentFile[] files = currentFile.listFiles();
                                if (files != null && files.length > 0) {
                                    for (DocumentFile df : files) {
                                        String dfName = df.getName();
                                        if (dfName != null && dfName.length() > 0) {
                                            String dfPartialPath = dfName;
                                            if (partialPath.length() != 0) {
                                                dfPartialPath = partialPath + File.separator + dfName;
                                            }
                                            if (!documentFileCache.containsKey(dfPartialPath) && df.isDirectory()) {
                                                documentFileCache.put(dfPartialPath, df);
                                            }
                                        }
                                    }
                                }

                                nextDf = documentFileCache.get(keyName);

                                long msDiff = etm.elapsedMillis();
                                if (msDiff > 1000) {
                                }

                            }

                            if (nextDf == null) {
                                try {
                                    // A missing intermediate directory is created and cached, so
                                    // the rest of the path can be built beneath it.
                                    nextDf = currentFile.createDirectory(splitPath[j]);
                                } catch (IllegalArgumentException ex) {
                                    // reset cache and try again
                                    reset();
                                    return retryDocumentFile(file, includeSelf);
                                }
                                if (nextDf == null) {
                                    // error, reset cache and try again
                                    reset();
                                    return retryDocumentFile(file, includeSelf);
                                }
                                documentFileCache.put(keyName, nextDf);
                            }
                            currentFile = nextDf;
                        }
                    } else {
                        break;
                    }
                }
            }

        } else {
            // Paths outside the card use plain file access wrapped in a DocumentFile.
            documentFile = DocumentFile.fromFile(file);
        }

        return documentFile;
    }

    /**
     * True only while retryDocumentFile runs its single nested attempt.
     */
    private static boolean retrying = false;

    /**
     * One retry after a reset; if creating fails again on fresh caches, null is returned rather
     * than retrying without end.
     */
    private static synchronized DocumentFile retryDocumentFile(File file, boolean includeSelf) {
        if (retrying) {
            return null;
        }
        retrying = true;
        try {
            // Java monitors are reentrant, so this nested synchronized call runs while the same
            // class lock is held.
            return getDocumentFile(file, includeSelf);
        } finally {
            // Cleared in finally, so a later, separate failure gets its own retry.
            retrying = false;
        }
    }

    /**
     * Mode 1 maps to "wa", which opens for writing at the end; every other value maps to "w",
     * which truncates.
     */
    public static String getOpenMode(int mode) {
        String modeString = "w";
        switch (mode) {
            case 1:
                modeString = "wa";
                break;
        }
        return modeString;
    }

    private static boolean renameDocument(String src, String dst) {
        boolean result = false;

        try {
            result = StringUtils.copyFile(App.context, src, dst);
        } catch (Exception ignored) {
        }

        return result;
    }

    public static boolean isInSdCardPath(String path) {
        boolean isInSdCardPath = false;

        StorageDetector.StorageInfo info = SdCardFiles.getStorageInfo();
        if (info != null) {
            // True only when both storages are reported available and the path begins with the
            // external path.
            isInSdCardPath = info.isExternalAvailable() && info.isInternalAvailable() && path.startsWith(info.getExternalPath());
        }

        return isInSdCardPath;
    }

    public static boolean isDocumentTreeFile(File file) {
        // All three must hold. SdCardAccess sets the saved URI and the dismissed prompt together
        // when it accepts a pick.
        return isInSdCardPath(file.getAbsolutePath()) && SyncSettings.isPromptDismissed() && SyncSettings.hasSavedUri();
    }

    /**
     * The cached root is returned first. With document tree support, a card that needs a grant
     * loads the saved URI. If that tree is missing while the card path still exists, the card is
     * taken to have changed, and the saved URI and dismissed flag are cleared so the user is
     * prompted again. In the other cases a file-backed root on the card path is returned, and it
     * is not cached.
     */
    public static DocumentFile getDocumentTreeRoot() {
        DocumentFile rootTree = null;
        if (cachedTreeRoot != null) {
            rootTree = cachedTreeRoot;
        } else if (Features.supportsDocumentTree()) {
            if (ExternalStorage.sdCardNeedsAccessGrant(App.context, null)) {
                Uri treeUri = SyncSettings.getSavedUri();

                rootTree = DocumentFile.fromTreeUri(App.context, treeUri);

                if (rootTree == null || !rootTree.exists()) {
                    String sdCardPath = getStorageInfo().getExternalPath();
                    if (sdCardPath != null && sdCardPath.length() > 0 && new File(sdCardPath).exists()) {
                        Logger.logError("Detected changed SD card, reload!");
                        SyncSettings.setSavedUri(null);
                        SyncSettings.setPromptDismissed(false);
                        rootTree = null;
                    }
                }

                // Caching null is harmless, since the null check above makes the next call load
                // again.
                cachedTreeRoot = rootTree;
            } else {
                String sdCardPath = getStorageInfo().getExternalPath();
                if (sdCardPath != null && sdCardPath.length() > 0) {
                    rootTree = DocumentFile.fromFile(new File(sdCardPath));
                }
            }
        } else {
            String sdPath = getStorageInfo().getExternalPath();
            if (sdPath != null && sdPath.length() > 0) {
                rootTree = DocumentFile.fromFile(new File(sdPath));
            }
        }
        return rootTree;
    }

    /**
     * getDocumentFile on a placeholder inside dirName creates dirName and any missing parents, and
     * the placeholder file itself, as a side effect. The placeholder is then deleted.
     */
    public static void refreshDirectory(String path, String dirName) {
        File placeholder = new File(path + File.separator + dirName + File.separator + "FakeFile.fake");
        SdCardFiles.getDocumentFile(placeholder, false);
        SdCardFiles.deleteFile(placeholder);
    }

    public static void makeDirectories(File dir) {
        // Tree directories are created by that walk; plain ones by mkdirs.
        if (SdCardFiles.isDocumentTreeFile(dir)) {
            SdCardFiles.refreshDirectory(dir.getParentFile().getAbsolutePath(), dir.getName());
        } else {
            dir.mkdirs();
        }
    }

    /**
     * Appends the encoded card-relative path to the tree URI, so "DCIM/a.jpg" becomes
     * "DCIM%2Fa.jpg". The result is returned only for an existing file whose URI the system
     * accepts as a document URI; otherwise null is returned and the caller walks the tree.
     */
    private static DocumentFile getDocumentFileDirect(File file) {
        if (file.exists()) {
            StorageDetector.StorageInfo info = SdCardFiles.getStorageInfo();
            DocumentFile tree = SdCardFiles.getDocumentTreeRoot();
            if (tree == null) {
                return null;
            }

            Uri rootUri = tree.getUri();

            String sdCardPath = info.getExternalPath();

            String relativePath = file.getAbsolutePath().replace(sdCardPath, "");

            // Drops one leading slash so the encoded part doesn't start with an encoded separator.
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1, relativePath.length());
            }

            String uriPathEnding = Uri.encode(relativePath);

            Uri fileUri = Uri.parse(rootUri.toString() + uriPathEnding);

            // try loading the file
            if (DocumentFile.isDocumentUri(App.context, fileUri)) {
                return DocumentFile.fromSingleUri(App.context, fileUri);
            }
        }
        return null;

    }
}
