/*
 * Keeps the CPU awake and the WiFi radio on during a sync, using a partial wake lock and a WiFi
 * lock created in acquire and let go in release. Both locks are reference counted, and acquire
 * makes new lock objects each time. Each acquire should therefore get exactly one release before
 * the next acquire.
 */
package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.valrezo.SyncFolders.R;

class SyncWakeLock
{

    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    public void acquire(Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getString(R.string.app_name));
        }

        WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wman != null)
        {
            // Get the wifi performance mode
            int wifiLockMode = WifiManager.WIFI_MODE_FULL;
            // High-performance WiFi mode is used where Features reports support for it.
            if (com.valrezo.tools.Features.supportsHighPerfWifiLock())
            {
                wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            }
            wifiLock = wman.createWifiLock(wifiLockMode, context.getString(R.string.app_name));
        }

        if (wakeLock != null)
        {
            wakeLock.setReferenceCounted(true);
            wakeLock.acquire();
        }

        if (wifiLock != null)
        {
            // Each acquire needs a matching release
            wifiLock.setReferenceCounted(true);
            // Make sure any wifi network we are on won't power down
            wifiLock.acquire();
        }

    }

    /**
     * A lock stays null if its system service was unavailable, so release before acquire does
     * nothing. Releasing a reference-counted lock more often than it was acquired makes Android
     * throw.
     */
    public void release()
    {
        if (wifiLock != null)
        {
            wifiLock.release();
        }

        if (wakeLock != null)
        {
            wakeLock.release();
        }
    }

}
