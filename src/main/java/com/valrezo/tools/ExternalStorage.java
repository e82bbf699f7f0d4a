/*
 * Locates a writable secondary storage volume, usually an SD card, and answers related questions
 * about device storage, caching most answers in static fields for the life of the process.
 * getSdCardPath delegates to a lazily created SecondaryPathFinder, which takes the second
 * directory from getExternalFilesDirs, checks it with canWriteToDir and trims it to the volume
 * root. isSdCardUsable and sdCardNeedsAccessGrant both build on that root, the latter by writing
 * and deleting a probe file. The emulated, removable and phone storage checks are thin wrappers,
 * with the newer platform calls kept in small inner classes.
 */
package com.valrezo.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * ExternalStorage
 *
 * Detect Secondary External Storage (i.e. SD Card) device and paths
 *
 */
public class ExternalStorage {
    final public static Uri playlistsUri = Uri.parse("content://media/external/audio/music_playlists/");
    final private static File[] emmcDirs = new File[]{
            new File("/mnt/emmc"), new File("/emmc"), new File("/media")
    };
    /**
     * Platform API level as a Float, parsed from the legacy string SDK field; compared against
     * version codes in isRemovableStorage and isEmulatedStorage.
     */
    public static final Float sdkVersion = Float.valueOf(Build.VERSION.SDK);
    private static Boolean sdCardFlag = null;
    private static Boolean phoneStorageFound = null;
    private static File sdCardDir = null;
    private static File mountedSdFile = null;
    private static Boolean sdCardAvailable = null;

    private static Boolean storageFlag = null;
    private static File storageFile = null;

    public static final String sdCardDirNames[] = {"sd", "external_sd", "sdcard", "_ExternalSD", "sdcard-disk0", "sdcard2", "extra_sd", "ext_sd", "external/sdcard", "extStorages/SdCard",};
    /**
     * Known mount points for removable cards across device layouts, exposed as a public list.
     */
    public static final File sdCardPaths[] = {
            new File("/mnt/sdcard-ext"), new File("/mnt/sdcard1"), new File("/mnt/sdcard2"),
            new File("/mnt/Removable/MicroSD"), new File("/mnt/Removable/SD"),
            new File("/mnt/external_sd"),
            new File("/mnt/external"), new File("/mnt/external1"), new File("/mnt/storage"),
            new File("/mnt/extsd"), new File("/sdcard-ext"), new File("/sdcard2"),
            new File("/Removable/MicroSD"), new File("/Removable/SD"), new File("/external_sd"),
            new File("/mnt/extSdCard"), new File("/mnt/nand"), new File("/mnt/external_sdcard")
    };
    public static final File externalStorageDir;
    private static String cachedStorageRoot = null;
    /**
     * Full app-specific directory on the secondary volume, kept alongside the trimmed root below.
     */
    private static String secondaryStoragePath = null;
    /**
     * Volume root of the secondary storage; once non-null it ends all further lookups.
     */
    private static String secondaryStorageRoot = null;
    /**
     * Created on the first getSdCardPath call and reused afterwards.
     */
    private static SecondaryPathFinder externalFilesDirFinder = null;
    private static Boolean storageEnabled = null;
    private static Boolean sdCardPresent = null;
    private static final String[] standardDirNames = {"DCIM", "100Media", "IMPORTED"};

    static {
        // Primary external storage directory, resolved once when the class loads.
        externalStorageDir = Environment.getExternalStorageDirectory();

    }

    /**
     * Returns whether a secondary root was found, cached in sdCardPresent unless forceRefresh is
     * set. A refresh re-runs getSdCardPath, but once the finder holds a non-null root it returns
     * it without checking again, so a refresh can turn a cached false into true but never true
     * into false.
     */
    public static boolean isSdCardUsable(Context context, boolean forceRefresh, MessageCallback callback) {
        boolean result = false;

        // When the feature check fails, false is returned and the cache is neither read nor
        // written.
        if (Features.supportsSecondaryStorage()) {
            if (sdCardPresent == null || forceRefresh) {
                // This local shadows the static field of the same name; the static field is not
                // changed here.
                String secondaryStoragePath = getSdCardPath(context, callback);

                result = secondaryStoragePath != null;
                sdCardPresent = result;
            } else {
                result = sdCardPresent;
            }

        }


        return result;
    }

    /**
     * Returns the volume root rather than the app-specific directory, or null when the feature is
     * off or no writable secondary directory was found.
     */
    public static String getSdCardPath(Context context, MessageCallback callback) {
        String path = null;
        if (Features.supportsSecondaryStorage()) {
            if (externalFilesDirFinder == null) {
                // The inner class needs an enclosing instance, so a throwaway ExternalStorage is
                // created to host it.
                externalFilesDirFinder = (new ExternalStorage()).new SecondaryPathFinder();
            }
            path = externalFilesDirFinder.findSecondaryStoragePath(context, callback);
        }
        return path;
    }

    /**
     * Null until the first sdCardNeedsAccessGrant call, which stores the answer here.
     */
    private static Boolean sdCardNeedsGrant = null;

    /**
     * Computed once per process; the first answer, including false after an exception, is kept for
     * all later calls. True means a card was found whose root refused or failed the plain probe
     * file, so its writes need the document-tree grant.
     */
    public static boolean sdCardNeedsAccessGrant(Context context, MessageCallback callback) {
        if (sdCardNeedsGrant == null) {

            // Pre-set to false so that when the feature is off, no card is usable or the path is
            // empty, false is what gets cached.
            sdCardNeedsGrant = false;

            if (Features.supportsSecondaryStorage()) {
                if (isSdCardUsable(context, false, callback)) {
                    String secondaryStoragePath = getSdCardPath(context, callback);

                    if (null != secondaryStoragePath && secondaryStoragePath.length() > 0) {
                        // Assume a grant is needed until the probe proves a plain write and delete
                        // work; a root that is not writable, or any exception thrown during the
                        // probe, leaves this true.
                        sdCardNeedsGrant = true;

                        try {
                            File f = new File(secondaryStoragePath);
                            if (f.canWrite()) {
                                File file = null;
                                File subFile;

                                // On devices that require it, the probe file goes inside a
                                // nanoTime-named subdirectory of the root rather than directly
                                // under it; either name is unlikely to clash with existing
                                // entries.
                                if (Features.requiresTestSubdirectory()) {
                                    file = new File(secondaryStoragePath + File.separator + System.nanoTime());
                                    subFile = new File(file, String.valueOf(System.nanoTime()));
                                } else {
                                    subFile = new File(secondaryStoragePath + File.separator + System.nanoTime());
                                }


                                OutputStream out = StringUtils.openOutputStream(context, subFile, 0, callback);
                                try {
                                    out.write("TEst".getBytes());
                                } finally {
                                    out.close();
                                }

                                // A successful delete of the probe file clears the flag; a failed
                                // delete leaves it true.
                                if (subFile.exists()) {
                                    if (subFile.delete()) {
                                        sdCardNeedsGrant = false;
                                    }
                                }

                                // file is null in the direct case, so this only runs for the
                                // subdirectory probe, where deleting the probe directory also
                                // clears the flag.
                                if (file != null && file.exists()) {
                                    if (file.delete()) {
                                        sdCardNeedsGrant = false;
                                    }
                                }
                            }

                        } catch (Exception ex) {
                        }
                    }
                }
            }

        }
        return sdCardNeedsGrant;
    }

    /**
     * A candidate directory must exist, be a directory, report writable and have nonzero capacity;
     * each rejection is reported through the callback when one is given.
     */
    private static boolean canWriteToDir(Context context, File f, MessageCallback callback) {
        boolean result = false;
        try {
            if (f.exists() && f.isDirectory() && f.canWrite()) {
                StatFs stats = new StatFs(f.getAbsolutePath());
                // Cast to long before multiplying: 4096-byte blocks times 1,000,000 blocks is
                // 4,096,000,000 bytes, which would overflow an int product.
                long size = (long) stats.getBlockSize() * stats.getBlockCount();
                if (size > 0) {
                    File[] files = f.listFiles();

                    boolean isEmpty = !(files != null && files.length > 0);
                    // A directory that already has content is taken as writable
                    result = !isEmpty;

                    // Only an empty directory is probed, by writing and deleting a file named
                    // after System.nanoTime(); success sets the result.
                    if (isEmpty) {
                        try {
                            File subFile = new File(f.getAbsolutePath() + File.separator + System.nanoTime());
                            OutputStream out = StringUtils.openOutputStream(context, subFile, 0, callback);
                            try {
                                out.write("TEst".getBytes());
                            } finally {
                                out.close();
                            }

                            if (subFile.exists()) {
                                if (subFile.delete()) {
                                    result = true;
                                }
                                //else we should create another test because something went badly wrong
                            }
                        } catch (Exception ex) {

                        }

                        // Fallback when the file probe failed or threw: creating a tmp
                        // subdirectory that then exists also counts as writable.
                        if (!result) {
                            File tmp = new File(f.getAbsolutePath() + "/tmp");
                            tmp.mkdirs();
                            if (tmp.exists()) {
                                tmp.delete();
                                result = true;
                            } else {
                                if (callback != null)
                                    callback.onMessage("Don't add path because it really cannot be written to " + f);
                            }
                        }
                    }
                } else {
                    if (callback != null)
                        callback.onMessage("Don't add path because it has no size " + f);
                }
            } else {
                if (callback != null)
                    callback.onMessage("Don't add path because it cannot be written to " + f);
            }
        } catch (Exception e) {
            // Any exception from the checks, such as StatFs rejecting the path, rejects the
            // directory.
            if (callback != null)
                callback.onMessage("Don't add path because of error " + f);
        }

        return result;
    }

    /**
     * Non-static inner class whose results go into the outer class's static fields, so every
     * instance shares one cached path and root.
     */
    class SecondaryPathFinder {

        @SuppressLint("NewApi")
        public String findSecondaryStoragePath(Context context, MessageCallback callback) {

            // The lookup runs only while no root is cached; a NullPointerException during it
            // leaves the root null, so the next call tries again.
            if (null == secondaryStorageRoot) {
                try {

                    // Entry 0 is the primary storage's app directory; entry 1, when present and
                    // non-null, belongs to the first secondary volume.
                    File f[] = context.getExternalFilesDirs(null);
                    if (null != f && f.length > 1) {
                        if (f[1] != null && f[1].getAbsolutePath().length() > 0) {

                            // Only use the second location if it can be written to
                            if (canWriteToDir(context, f[1], callback)) {
                                secondaryStoragePath = f[1].getAbsolutePath();
                                // Pattern.quote keeps the separator literal for the regex split.
                                String secondaries[] = secondaryStoragePath.split(Pattern.quote(File.separator));
                                // Drops the last four segments to reach the volume root. For
                                // "/storage/1A2B-3C4D/Android/data/pkg/files" the split gives
                                // seven parts starting with an empty string; the loop keeps the
                                // first three and joins them into "/storage/1A2B-3C4D". With four
                                // or fewer parts the root stays null.
                                if (secondaries.length > 4) {
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < secondaries.length - 4; i++) {
                                        sb.append(secondaries[i]);
                                        if (i + 1 < secondaries.length - 4) {
                                            sb.append(File.separator);
                                        }
                                    }
                                    secondaryStorageRoot = sb.toString();
                                }
                            }
                        }
                    }
                } catch (NullPointerException ex) {
                }
            }

            return secondaryStorageRoot;
        }


    }

    /**
     * Wraps Environment.isExternalStorageEmulated so that only this small class refers to the
     * newer call.
     */
    class EmulatedCheck {
        @SuppressLint("NewApi")
        public boolean isEmulated() {
            return Environment.isExternalStorageEmulated();
        }
    }

    /**
     * Wraps Environment.isExternalStorageRemovable in the same way.
     */
    class RemovableCheck {
        @SuppressLint("NewApi")
        public boolean isRemovable() {
            return Environment.isExternalStorageRemovable();
        }
    }

    public static boolean isRemovableStorage() {
        // Below API level 9 the platform check is skipped and storage is assumed removable.
        return (sdkVersion.floatValue() < Build.VERSION_CODES.GINGERBREAD) ? true : (new ExternalStorage()).new RemovableCheck().isRemovable();
    }

    public static boolean isEmulatedStorage() {
        // Same split as isRemovableStorage, but older platforms are assumed not emulated.
        return (sdkVersion.floatValue() < Build.VERSION_CODES.GINGERBREAD) ? false : (new ExternalStorage()).new EmulatedCheck().isEmulated();
    }

    /**
     * Synchronized so concurrent first calls run the probe once; the answer is then cached for the
     * process. A non-null cursor from the "phoneStorage" audio volume means that volume exists,
     * while a null cursor or any exception leaves false.
     */
    public static synchronized boolean hasPhoneStorage(Context context) {
        if (phoneStorageFound == null) {
            try {
                phoneStorageFound = false;

                Cursor query = null;
                Uri uri = MediaStore.Audio.Media.getContentUri("phoneStorage");
                query = context.getContentResolver().query(uri, null, null, null, null);
                if (query != null) {
                    try {
                        phoneStorageFound = true;
                    } finally {
                        query.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        return phoneStorageFound;
    }

    public static synchronized boolean isExternalStorageMounted() {
        // True only for the exact MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
