/*
 * Answers data usage queries by narrowing on interface, then direction, then unit, down to one of
 * eight TrafficStats counters. Each counter is read through a package-visible wrapper so a test
 * subclass can substitute fixed numbers. Cellular values are the mobile counters as they are.
 * Wi-Fi values are derived by subtracting the mobile counter from the device-wide total for the
 * same direction and unit. An enum value not handled at any level yields null instead of a number.
 * No state is kept, so every call reads the counters afresh.
 */
package com.raltatia.datacollection.measurements.base;

import android.net.TrafficStats;
import android.support.annotation.VisibleForTesting;

/**
 * Reads data usage counters through the Android API {@link android.net.TrafficStats}.
 * Wi-Fi usage is the total usage minus the mobile usage.
 */

class DataUsageReaderPostNougat implements DataUsageReader {
    @Override
    public Long getUsage(DataUsageMeasurementResult.DataInterface dataInterface,
            DataUsageMeasurementResult.DataDirection direction, DataUsageMeasurementResult.DataUnit unit) {
        // Only CELL and WIFI produce a number; any other interface returns null, so callers must
        // handle a missing value.
        switch (dataInterface) {
            case CELL:
                return getCellUsage(direction, unit);
            case WIFI:
                return getWifiUsage(direction, unit);
            default:
                return null;
        }
    }

    private Long getWifiUsage(DataUsageMeasurementResult.DataDirection direction,
            DataUsageMeasurementResult.DataUnit unit) {
        // The direction is resolved before the unit, and either one falling outside its two
        // handled values gives null.
        switch (direction) {
            case TX:
                return getWifiTxUsage(unit);
            case RX:
                return getWifiRxUsage(unit);
            default:
                return null;
        }
    }

    private Long getWifiRxUsage(DataUsageMeasurementResult.DataUnit unit) {
        switch (unit) {
            case BYTES:
                // Wi-Fi is whatever the total holds beyond mobile: a total of 5000 bytes with 1200
                // mobile bytes gives 3800. The two counters are read by separate calls, not as one
                // snapshot.
                return getTotalRxBytes() - getMobileRxBytes();
            case PACKETS:
                return getTotalRxPackets() - getMobileRxPackets();
            default:
                return null;
        }
    }

    private Long getWifiTxUsage(DataUsageMeasurementResult.DataUnit unit) {
        switch (unit) {
            case BYTES:
                // Transmit uses the same subtraction as receive, pairing each total with the
                // mobile counter of the same unit.
                return getTotalTxBytes() - getMobileTxBytes();
            case PACKETS:
                return getTotalTxPackets() - getMobileTxPackets();
            default:
                return null;
        }
    }

    private Long getCellUsage(DataUsageMeasurementResult.DataDirection direction,
            DataUsageMeasurementResult.DataUnit unit) {
        switch (direction) {
            case TX:
                return getCellTxUsage(unit);
            case RX:
                return getCellRxUsage(unit);
            default:
                return null;
        }
    }

    /**
     * Cellular values need no derivation and come straight from the mobile counters.
     */
    private Long getCellRxUsage(DataUsageMeasurementResult.DataUnit unit) {
        switch (unit) {
            case BYTES:
                return getMobileRxBytes();
            case PACKETS:
                return getMobileRxPackets();
            default:
                return null;
        }
    }

    private Long getCellTxUsage(DataUsageMeasurementResult.DataUnit unit) {
        switch (unit) {
            case BYTES:
                return getMobileTxBytes();
            case PACKETS:
                return getMobileTxPackets();
            default:
                return null;
        }
    }

    /**
     * TrafficStats counters accumulate since device boot, so these wrappers return running totals
     * rather than amounts per interval.
     */
    @VisibleForTesting
    long getTotalTxPackets() {
        return TrafficStats.getTotalTxPackets();
    }

    @VisibleForTesting
    long getTotalRxPackets() {
        return TrafficStats.getTotalRxPackets();
    }

    @VisibleForTesting
    long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    @VisibleForTesting
    long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    @VisibleForTesting
    long getMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }

    @VisibleForTesting
    long getMobileTxPackets() {
        return TrafficStats.getMobileTxPackets();
    }

    @VisibleForTesting
    long getMobileRxPackets() {
        return TrafficStats.getMobileRxPackets();
    }

    @VisibleForTesting
    long getMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }
}
