/*
 * Asks the user to pick a document tree and accepts the pick only if it looks like the SD card
 * root. requestSdCardAccess opens the system folder picker with request code 42. The Intent that
 * comes back goes to verifySdCardAccess, which takes persistable read and write permission. It
 * then compares the tree's child names with the names listed under the SD card path. The URI is
 * saved and the prompt marked dismissed only when every named child exists at the card root and
 * one child is called "Android".
 */
package com.valrezo.FolderSync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.valrezo.FolderSync.WiFi.SyncSettings;
import com.valrezo.SyncFolders.R;
import com.valrezo.tools.CaseInsensitiveHashMap;
import com.valrezo.tools.ExternalStorage;
import com.valrezo.tools.Features;
import com.valrezo.tools.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SdCardAccess {
    private static boolean permissionChecked = false;

    private static CaseInsensitiveHashMap<DocumentFile> documentCache = new CaseInsensitiveHashMap<DocumentFile>();

    public static void requestSdCardAccess(Activity context) {
        if (Features.supportsDocumentTree()) {
            Intent requestAccess = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The result comes back to the activity with request code 42.
            context.startActivityForResult(requestAccess, 42);
        }
    }

    @SuppressLint("NewApi")
    public static void verifySdCardAccess(android.app.Activity context, Intent data) {
        Uri uri = data.getData();

        // Permission is taken before the check, so it stays granted even when the folder is
        // rejected.
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DocumentFile documentsTree = DocumentFile.fromTreeUri(context, uri);

        String sdPath = ExternalStorage.getSdCardPath(context, null);
        try {
            File sdRoot = new File(sdPath);
            boolean correctLocation = true;
            DocumentFile childFiles[] = documentsTree.listFiles();
            // A null sdPath, or a root that cannot be listed, throws a NullPointerException here
            // or one line above; it is caught below.
            List<String> sdRootNames = Arrays.asList(sdRoot.list());
            boolean foundAndroid = false;
            for (DocumentFile df : childFiles) {
                if (df != null) {
                    String name = df.getName();
                    if (name != null) {
                        // Requiring an "Android" child rejects picks whose children all exist at
                        // the root anyway, such as an empty folder, where the loop never clears
                        // correctLocation.
                        if (!foundAndroid && "Android".equals(name)) {
                            foundAndroid = true;
                        }

                        // One name missing from the card root is enough to reject the pick, so the
                        // loop stops there.
                        if (!sdRootNames.contains(name)) {
                            correctLocation = false;
                            Logger.logError("Missing filename = " + name);
                            break;
                        }
                    }
                }
            }

            if (correctLocation && foundAndroid) {
                SyncSettings.setSavedUri(uri);

                Logger.logError("Access Granted");
                Toast.makeText(context, R.string.access_granted, Toast.LENGTH_LONG).show();

                SyncSettings.setPromptDismissed(true);
            } else {
                Logger.logError("Wrong directory");
                Toast.makeText(context, R.string.wrong_directory, Toast.LENGTH_LONG).show();
            }
        } catch (NullPointerException ignored) {
            Toast.makeText(context, "Error getting directory!", Toast.LENGTH_LONG).show();
        }
    }
}
