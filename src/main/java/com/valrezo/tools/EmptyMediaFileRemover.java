package com.valrezo.tools;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.valrezo.tools.Database.MediaStoreHelper;

import java.io.File;
import java.io.IOException;

/**
 * MediaStore.Files needs API 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EmptyMediaFileRemover {

    private final File targetFile;
    private ContentResolver resolver;
    private final Uri imagesUri;
    private final static Uri filesUri = MediaStore.Files.getContentUri("external");
    /**
     * Creates a new {@code EmptyMediaFileRemover} for a file or directory.
     *
     * @param resolver   The content resolver, acquired from a context.
     * @param file       The file or directory to remove.
     */
    public EmptyMediaFileRemover(ContentResolver resolver, File file) {
        targetFile = file;
        this.resolver = resolver;
        imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Releases the held content resolver reference.
     */
    public void releaseResolver() {
        resolver = null;
    }

    /**
     * Deletes the file, or the directory if it contains no file, through the media store.
     * Returns whether it is gone afterwards.
     */
    public boolean deleteIfEmpty(Context context) throws IOException {

        boolean removed = true;
        // A missing target counts as already removed and returns true.
        if (targetFile.exists()) {
            boolean deletable = true;

            if (targetFile.isDirectory()) {
                String[] children = targetFile.list();
                if (children != null && children.length > 0) {
                    deletable = false;
                }
            }

            if (deletable) {
                final String whereClause = MediaStore.Files.FileColumns.DATA +
                        " = " +
                        DatabaseUtils.sqlEscapeString(targetFile.getAbsolutePath());

                // Deleting the row by its DATA path lets the media store remove the file itself;
                // the path is SQL-escaped so quotes in names cannot break the clause.
                MediaStoreHelper.deleteRows(context, filesUri, whereClause);

                if (targetFile.exists()) {
                    // the media store did not bite so force it
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Files.FileColumns.DATA,
                            targetFile.getAbsolutePath());
                    // Inserting an image row for the path and deleting that row makes the media
                    // store delete the underlying file; this fails with a NullPointerException
                    // after releaseResolver.
                    Uri uri = resolver.insert(imagesUri, values);
                    if (uri != null) {
                        resolver.delete(uri, null, null);
                    }
                }
                // if the file still exists, it was not removed
                if (targetFile.exists()) {
                    removed = false;
                }
            } else {
                // the directory is not empty
                removed = false;
            }
        }
        return removed;
    }

}
