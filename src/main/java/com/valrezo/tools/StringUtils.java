package com.valrezo.tools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * File and text helpers used by the sync engine and the storage code.
 */
public class StringUtils {

    /** MD5 of the file's bytes as upper-case hex, the form Md5Hasher.md5Hex gives. */
    public static String computeHash(String path) throws Exception {
        // Reads in 64 KiB chunks, so a large file is never held in memory whole.
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return Md5Hasher.toHex(md.digest()).toUpperCase(Locale.US);
    }

    public static Uri toUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /** True for a non-blank string. */
    public static boolean isValid(String text) {
        // Null, "" and "   " all give false.
        return text != null && text.trim().length() > 0;
    }

    public static void scanFile(Context context, File file) {
        // Null MIME types let the scanner take the type from the file. With a null callback there
        // is no notice when the scan finishes.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Removes a file or an empty folder through the media store, and directly if that leaves it in
     * place. Returns whether it is gone.
     */
    public static boolean deleteFile(Context context, File file) throws IOException {
        try {
            // A runtime failure in the media-store removal is only logged; the direct delete below
            // still runs.
            new EmptyMediaFileRemover(context.getContentResolver(), file).deleteIfEmpty(context);
        } catch (RuntimeException ex) {
            Logger.logException(ex);
        }
        if (file.exists()) {
            // The result of delete is not used; the return value comes from the exists check.
            file.delete();
        }
        return !file.exists();
    }

    /** Mode 1 appends, any other mode truncates. Missing parent folders are created. */
    public static OutputStream openOutputStream(Context context, File file, int mode, MessageCallback callback) throws IOException {
        // The result of mkdirs is not checked; if it fails, FileOutputStream throws
        // FileNotFoundException.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(file, mode == 1);
    }

    /**
     * Copies src to dst, keeping its modification time, for when File.renameTo failed; the caller
     * then deletes src.
     */
    public static boolean copyFile(Context context, String src, String dst) throws IOException {
        File source = new File(src);
        // A missing source or a folder gives false, and dst is left untouched.
        if (!source.isFile()) {
            return false;
        }
        InputStream in = new FileInputStream(source);
        try {
            // Mode 0 truncates an existing dst, so no tail of an older, longer file remains.
            OutputStream out = openOutputStream(context, new File(dst), 0, null);
            try {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        File target = new File(dst);
        // Set after both streams are closed, because writing would update the time again.
        target.setLastModified(source.lastModified());
        // Only the lengths are compared, not the contents.
        return target.length() == source.length();
    }
}
