/*
 * Checks the current Wi-Fi connection, starts a throttled Wi-Fi scan when the connected BSSID
 * changes or when an hour has passed since the stored last scan time, and wraps the connection
 * details in a CurrentWifiMeasurementResult. The last seen BSSID and the last scan time live in
 * SharedPreferences behind the static store and get methods, so every instance and any other
 * caller sees the same values. perform must run before getResult, which notifies finish listeners
 * and hands back whatever result perform built.
 */
package com.raltatia.datacollection.measurements.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.Utils;
import com.raltatia.datacollection.utils.XLog;

public class CurrentWifiMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    private static final String logTag = CurrentWifiMeasurement.class.getSimpleName();
    private CurrentWifiMeasurementResult result;
    /**
     * Length of a colon-separated MAC string, 17 characters, which isValidBssid uses as a quick
     * format check.
     */
    private static final int macAddressLength = "00:00:00:00:00:00".length();

    @Override
    public void perform(MeasurementInstruction instruction) {
        XLog.d(logTag, "perform()");

        // Without CHANGE_WIFI_STATE no scan is started and result is not replaced, so on a fresh
        // instance getResult returns null.
        if (ContextCompat.checkSelfPermission(RaltaTiaNdcSdk.context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            // We want to scan every now and again: on a change of BSSID, and at least once an hour.
            WifiManager wifiManager = (WifiManager) RaltaTiaNdcSdk.context.getSystemService(Context.WIFI_SERVICE);
            String bssid = null;
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();

                if (info != null) {
                    // An invalid or placeholder BSSID never starts a scan or overwrites the stored
                    // value, and a BSSID equal to the stored one skips both steps too.
                    bssid = info.getBSSID();
                    // If the BSSID has changed, let's scan to get some more info on that AP.
                    if (isValidBssid(bssid) && !bssid.equals(getLastBssid())) {

                        WifiScanMeasurement.startScanThrottled(wifiManager);
                        storeLastBssid(bssid);
                    }
                }
            }

            // If it has been an hour or more since the last wifi scan, scan regardless of the AP.
            long msSinceLastScan = System.currentTimeMillis() - getLastScanTime();
            // getLastScanTime defaults to 0, so with no stored time the difference is the whole
            // epoch time and a scan always starts. If the last scan was at T and now is T +
            // 3,600,000 ms, a scan also starts, because the test is >=.
            if (msSinceLastScan >= 3600000L) {
                WifiScanMeasurement.startScanThrottled(wifiManager);
            }

            // Update our disconnected status.
            if (bssid == null && !getLastBssid().equals("")) {
                // Only a null BSSID clears the stored value to the empty string, which is also
                // getLastBssid's default. That happens when there is no manager, no info, or no
                // BSSID reported. A non-null but invalid BSSID leaves the stored value as it is.
                storeLastBssid("");
            }

            // Built from the same wifiManager even when it is null.
            result = new CurrentWifiMeasurementResult(wifiManager, instruction);
        }
    }

    /**
     * True only for a 17-character string that is neither all zeros nor all F's. For example, the
     * all-zero address is rejected even though its length matches.
     */
    private static boolean isValidBssid(String bssid) {
        return bssid != null && bssid.length() == macAddressLength && !bssid.equals("00:00:00:00:00:00") && !bssid.equals("FF:FF:FF:FF:FF:FF");
    }

    @Override
    public Saveable getResult() {
        // Listeners are notified before the result is handed back, so every caller of getResult
        // counts as finishing the measurement.
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.CURRENT_WIFI;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    /***
     *
     * Persistence
     *
     */
    public static void storeLastBssid(String lastBssid) {
        // Null and unchanged values skip the write, so repeated calls with the same BSSID never
        // rewrite the preference. commit writes synchronously before returning.
        if (lastBssid != null && !lastBssid.equals(getLastBssid())) {
            Utils.getSharedPreferences(RaltaTiaNdcSdk.context).edit().putString("pref_last_wifi_connection", lastBssid).commit();
        }
    }

    public static String getLastBssid() {
        return Utils.getSharedPreferences(RaltaTiaNdcSdk.context).getString("pref_last_wifi_connection", "");
    }

    public static void storeLastScanTime(long lastTimeStamp) {
        Utils.getSharedPreferences(RaltaTiaNdcSdk.context).edit().putLong("pref_last_wifi_scan_results_time", lastTimeStamp).commit();
    }

    public static long getLastScanTime() {
        return Utils.getSharedPreferences(RaltaTiaNdcSdk.context).getLong("pref_last_wifi_scan_results_time", 0L);
    }
}
