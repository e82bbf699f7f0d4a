/*
 * Deletes rows from a content provider through the context's ContentResolver and reports only
 * whether anything was removed. The class also holds static state that every caller shares: an
 * artist update mode, the platform SDK level parsed as a Float when the class loads, two HashMap
 * caches keyed by string and by album id, fixed column projections, and a nullable Boolean flag.
 */
package com.valrezo.tools.Database;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreHelper {
    private static ArtistUpdateType artistUpdateMode = ArtistUpdateType.ArtistForAll;
    private static final Float sdkVersion = Float.valueOf(Build.VERSION.SDK);
    private static Map<String, Uri> uriCache = new HashMap<String, Uri>();
    private static Map<Long, List<Uri>> albumUrisCache = new HashMap<Long, List<Uri>>();

    private static final String[] artistProjection = new String[]{
            "_id", "name"};

    private static final String[] songProjection = new String[]{
            "_id", "_data",
            "album_id",
            "album_key", "album"};

    private static final String[] songGenreProjection = new String[]{
            "_id", "_data",
            "album_id",
            "album_key", "album", "genre_name"};

    private static Boolean cachedFlag = null;

    /**
     * Returns true only when the provider reports at least one deleted row. Any exception yields
     * false, including a null context or a rejected uri. No selection arguments are passed, so
     * whereClause must hold its values inline.
     */
    static public boolean deleteRows(Context context, Uri uri, String whereClause) {
        boolean deleted = false;
        try {
            ContentResolver cr = context.getContentResolver();
            int count = cr.delete(uri, whereClause, null);
            if (count > 0)
                deleted = true;
        } catch (Exception ex) {
        }
        return deleted;
    }
}
