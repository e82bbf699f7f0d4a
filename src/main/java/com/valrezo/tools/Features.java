package com.valrezo.tools;

import android.os.Build;

/**
 * Platform feature tests, each the API level that the guarded call needs.
 */
public class Features {
    /**
     * Compares the level the device runs, not the level the app was built against.
     */
    private static boolean atLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** Context.getExternalFilesDir. */
    public static boolean canUseExternalFilesDir() {
        return atLeast(Build.VERSION_CODES.FROYO);
    }

    /** Static MediaScannerConnection.scanFile. */
    public static boolean canScanMedia() {
        return atLeast(Build.VERSION_CODES.FROYO);
    }

    /** No platform level is known to need the media scan skipped. */
    public static boolean isMediaScanBroken() {
        return false;
    }

    /** Preference.setIcon(Drawable). */
    public static boolean canUsePreferenceIcons() {
        return atLeast(Build.VERSION_CODES.HONEYCOMB);
    }

    /** Dialog.setOnShowListener. */
    public static boolean supportsDialogShowListener() {
        return atLeast(Build.VERSION_CODES.FROYO);
    }

    /** Context.getExternalFilesDirs gives the SD card path (KitKat and later). */
    public static boolean isKitKat() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    /** Context.getExternalFilesDirs. */
    public static boolean supportsSecondaryStorage() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    /** Intent.ACTION_OPEN_DOCUMENT_TREE and DocumentFile.fromTreeUri. */
    public static boolean supportsDocumentTree() {
        // Same level as requiresDocumentAccess, so a device that must write through a document
        // tree can always ask for one.
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** SD card writes go through a granted document tree. */
    public static boolean requiresDocumentAccess() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** No platform level is known to need the SD card probe file in a subfolder. */
    public static boolean requiresTestSubdirectory() {
        return false;
    }

    /** The Wi-Fi sleep policy moved to Settings.Global, which apps cannot write. */
    public static boolean usesSystemWifiSettings() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    /** Same move: the policy is no longer the app's to read back on resume. */
    public static boolean skipsSleepPolicyRefresh() {
        // Keep at the same level as usesSystemWifiSettings; both follow the same move of the
        // setting.
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    /** WifiManager.WIFI_MODE_FULL_HIGH_PERF. */
    public static boolean supportsHighPerfWifiLock() {
        return atLeast(Build.VERSION_CODES.HONEYCOMB_MR1);
    }
}
