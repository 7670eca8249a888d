/*
 * Reads usage from the kernel's per-interface statistics files under /sys/class/net. It builds one
 * path per candidate interface and returns the first file that parses as a number. Cellular tries
 * three interface names in a fixed order. Wi-Fi uses a single name, looked up once from a system
 * property and then cached in a static field for the life of the process. A failed read on one
 * path is logged and the next path is tried. If no path succeeds, or the interface is neither CELL
 * nor WIFI, the result is null.
 */
package com.raltatia.datacollection.measurements.base;

import android.support.annotation.VisibleForTesting;

import com.raltatia.datacollection.utils.XLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * {@link DataUsageReader} implementation for pre - Nougat Android versions. This class is utilizing
 * Linux Kernel stats file.
 */
class DataUsageReaderPreNougat implements DataUsageReader {
    private static final String TAG = DataUsageReaderPreNougat.class.getSimpleName();

    /**
     * Shared by all instances; null means not yet looked up, and once it is set it is never
     * refreshed.
     */
    private static String wifiInterfaceName = null;

    @Override
    public Long getUsage(DataUsageMeasurementResult.DataInterface dataInterface,
            DataUsageMeasurementResult.DataDirection direction, DataUsageMeasurementResult.DataUnit unit) {
        switch (dataInterface) {
            case CELL:
                // The first readable path wins, so rmnet_data0 is preferred over rmnet0, and
                // rmnet0 over rmnet_usb0.
                return readFirstAvailable(buildStatisticsPath(
                        "rmnet_data0", direction, unit),
                        buildStatisticsPath(
                                "rmnet0", direction, unit),
                        buildStatisticsPath(
                                "rmnet_usb0", direction, unit));
            case WIFI:
                return readFirstAvailable(buildStatisticsPath(
                        getWifiInterfaceName(), direction, unit));
            default:
                return null;
        }
    }

    private static String getWifiInterfaceName() {
        if (wifiInterfaceName == null) {
            wifiInterfaceName = getSystemProperty("wifi.interface");

            // getSystemProperty returns its initial empty string when the reflective call fails,
            // so both a failure and an unset property fall back to eth0.
            if (wifiInterfaceName == null || "".equals(wifiInterfaceName)) {
                // Fall back to the default interface name
                wifiInterfaceName = "eth0";
            }
        }

        return wifiInterfaceName;
    }

    private static String getSystemProperty(String propertyName) {
        String systemStr = "";
        try {
            // The property is read by reflection on a platform class outside the public SDK. Any
            // exception is logged and the default is returned instead of being thrown.
            Class<?> myClass = Class.forName("android.os.SystemProperties");
            Method get = myClass.getMethod("get", String.class);
            systemStr = (String) get.invoke(null, propertyName);
        } catch (Exception e) {
            XLog.logException(TAG, e, "Problem");
        }

        return systemStr;
    }

    @VisibleForTesting
    String buildStatisticsPath(String interfaceName, DataUsageMeasurementResult.DataDirection direction,
            DataUsageMeasurementResult.DataUnit unit) {
        StringBuilder path = new StringBuilder();

        // For example, "wlan0" with RX and BYTES gives /sys/class/net/wlan0/statistics/rx_bytes,
        // so the lowercased enum names must match the kernel file names.
        path.append("/sys/class/net/")
                .append(interfaceName).append("/statistics/")
                .append(direction.name().toLowerCase())
                .append("_")
                .append(unit.name().toLowerCase());

        return path.toString();
    }

    /**
     * Called with no paths, the loop never runs and the method returns null.
     */
    private Long readFirstAvailable(String... paths) {
        for(String path : paths) {
            Long value;
            try {
                value = readCounterFile(path);
            } catch (Exception e) {
                XLog.logError(TAG, e.getLocalizedMessage(), e);
                continue;
            }

            return value;
        }

        return null;
    }

    private long readCounterFile(String path) throws Exception {
        FileReader fileReader;
        BufferedReader reader;

        try {
            fileReader = new FileReader(path);
            reader = new BufferedReader(fileReader, 256);

            // Only the first line is parsed. An empty file gives a null line, which makes
            // parseLong throw like non-numeric text does.
            String value = reader.readLine();
            reader.close();
            fileReader.close();
            return Long.parseLong(value);
        } catch (Exception e) {
            // The wrapper carries the path in its message, so the log in readFirstAvailable shows
            // which file failed.
            throw new Exception("Error reading file: " + path, e);
        }
    }
}
