/*
 * Reports whether the Wi-Fi hotspot is on by calling WifiManager's non-public isWifiApEnabled
 * through reflection; a missing method or failed call yields false.
 */
package com.valrezo.tools;

import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApChecker {

    public static boolean isHotspotEnabled(WifiManager wifiManager) {
        for (Method method: wifiManager.getClass().getDeclaredMethods()) {
            if (method.getName().equals("isWifiApEnabled")) {
                try {
                    return (Boolean) method.invoke(wifiManager);
                } catch (Exception ex) {
                }
            }
        }
        return false;
    }


}
