package com.raltatia.datacollection.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;

/**
 * Whether the host app holds the permissions a measurement needs, asked of the SDK's context.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    private static boolean isGranted(String permission) {
        // Before the SDK context is set, every permission reads as not granted.
        return RaltaTiaNdcSdk.context != null
                && RaltaTiaNdcSdk.context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission() {
        // Either the fine or the coarse location permission is enough.
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasReadPhoneStatePermission() {
        return isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Wi-Fi scan results are returned only to an app with a location permission.
     */
    public static boolean canReadScanResults() {
        return hasLocationPermission();
    }

    /**
     * The permission a Wi-Fi scan needs, the same as canReadScanResults.
     */
    public static boolean hasPermission() {
        return canReadScanResults();
    }
}
