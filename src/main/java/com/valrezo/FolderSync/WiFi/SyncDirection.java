/*
 * Three sync directions: host to Android, Android to host, or both ways.
 */
package com.valrezo.FolderSync.WiFi;

public enum SyncDirection
{
    HostToAndroid,
    AndroidToHost,
    TwoWay
}
