/*
 * Holds two snapshots of Wi-Fi and cellular traffic counters and turns them into column values.
 * Each snapshot covers bytes, packets and drops in both directions, plus the elapsed-time clock.
 * takeStartSnapshot must run before takeEndSnapshot. The TOT fields report the start readings, and
 * the DELTA fields report end minus start, so the DELTA fields stay null until the end snapshot
 * exists. A DataUsageReader chosen by platform version supplies every counter, and the static
 * methods give the same SaveableField constants to DbUtils.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class DataUsageMeasurementResult implements Saveable, SessionSaveable {

    /**
     * Chosen once per result, so both snapshots read from the same reader implementation.
     */
    private final DataUsageReader reader = createReader();

    /**
     * The three enums together pick one counter from the reader, for example WIFI, TX, BYTES.
     */
    enum DataInterface {CELL, WIFI}

    enum DataDirection { TX, RX }

    enum DataUnit {BYTES, PACKETS, DROPPED}

    /**
     * Start fields stay null until takeStartSnapshot runs, and end fields until takeEndSnapshot
     * runs.
     */
    private Long wifiTxBytesAtStart;
    private Long wifiRxBytesAtStart;
    private Long cellTxBytesAtStart;
    private Long cellRxBytesAtStart;
    private Long startTimeMillis;
    private Long wifiTxDropsAtStart;
    private Long wifiTxPacketsAtStart;
    private Long cellTxDropsAtStart;
    private Long cellTxPacketsAtStart;
    private Long wifiRxDropsAtStart;
    private Long wifiRxPacketsAtStart;
    private Long cellRxDropsAtStart;
    private Long cellRxPacketsAtStart;

    private Long wifiTxBytesAtEnd;
    private Long wifiRxBytesAtEnd;
    private Long cellTxBytesAtEnd;
    private Long cellRxBytesAtEnd;
    private Long endTimeMillis;
    private Long wifiTxDropsAtEnd;
    private Long wifiTxPacketsAtEnd;
    private Long cellTxDropsAtEnd;
    private Long cellTxPacketsAtEnd;
    private Long wifiRxDropsAtEnd;
    private Long wifiRxPacketsAtEnd;
    private Long cellRxDropsAtEnd;
    private Long cellRxPacketsAtEnd;

    /**
     * Each constant names a column and gives DbUtils its Java type and a version number, which is
     * the same for every constant here. DT_DELTA_INTERVAL is the only Integer-typed column.
     */
    public enum SaveableField implements DbField {
        DT_DELTA_TX_BYTES_WIFI(3010000, Long.class),
        DT_DELTA_RX_BYTES_WIFI(3010000, Long.class),
        DT_DELTA_TX_BYTES_CELL(3010000, Long.class),
        DT_DELTA_RX_BYTES_CELL(3010000, Long.class),

        DT_TOT_TX_BYTES_WIFI(3010000, Long.class),
        DT_TOT_RX_BYTES_WIFI(3010000, Long.class),
        DT_TOT_TX_BYTES_CELL(3010000, Long.class),
        DT_TOT_RX_BYTES_CELL(3010000, Long.class),

        DT_DELTA_INTERVAL(3010000, Integer.class),

        DT_DELTA_TX_DROPS_WIFI(3010000, Long.class),
        DT_DELTA_TX_PACKETS_WIFI(3010000, Long.class),
        DT_DELTA_TX_DROPS_CELL(3010000, Long.class),
        DT_DELTA_TX_PACKETS_CELL(3010000, Long.class),

        DT_DELTA_RX_DROPS_WIFI(3010000, Long.class),
        DT_DELTA_RX_PACKETS_WIFI(3010000, Long.class),
        DT_DELTA_RX_DROPS_CELL(3010000, Long.class),
        DT_DELTA_RX_PACKETS_CELL(3010000, Long.class),

        DT_TOT_TX_DROPS_WIFI(3010000, Long.class),
        DT_TOT_TX_PACKETS_WIFI(3010000, Long.class),
        DT_TOT_TX_DROPS_CELL(3010000, Long.class),
        DT_TOT_TX_PACKETS_CELL(3010000, Long.class),

        DT_TOT_RX_DROPS_WIFI(3010000, Long.class),
        DT_TOT_RX_PACKETS_WIFI(3010000, Long.class),
        DT_TOT_RX_DROPS_CELL(3010000, Long.class),
        DT_TOT_RX_PACKETS_CELL(3010000, Long.class),;

        Class type;
        int versionNumber;

        SaveableField(int version_number, Class type) {
            this.type = type;
            this.versionNumber = version_number;
        }

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return versionNumber;
        }
    }

    @NonNull
    private DataUsageReader createReader() {
        // API 25 (N_MR1) and later use the post-Nougat reader; earlier releases use the pre-Nougat
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return new DataUsageReaderPostNougat();
        } else {
            return new DataUsageReaderPreNougat();
        }
    }

    private Long readCounter(DataInterface di, DataDirection direction, DataUnit unit) {
        return reader.getUsage(di, direction, unit);
    }

    /**
     * Fills every AtStart field; DataUsageMeasurement calls it right after constructing the
     * result.
     */
    void takeStartSnapshot() {
        wifiTxBytesAtStart = readCounter(DataInterface.WIFI, DataDirection.TX, DataUnit.BYTES);
        wifiRxBytesAtStart = readCounter(DataInterface.WIFI, DataDirection.RX, DataUnit.BYTES);
        cellTxBytesAtStart = readCounter(DataInterface.CELL, DataDirection.TX, DataUnit.BYTES);
        cellRxBytesAtStart = readCounter(DataInterface.CELL, DataDirection.RX, DataUnit.BYTES);
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes
        // don't affect the interval.
        startTimeMillis = SystemClock.elapsedRealtime();

        wifiTxDropsAtStart = readCounter(DataInterface.WIFI, DataDirection.TX, DataUnit.DROPPED);
        wifiTxPacketsAtStart = readCounter(DataInterface.WIFI, DataDirection.TX, DataUnit.PACKETS);
        cellTxDropsAtStart = readCounter(DataInterface.CELL, DataDirection.TX, DataUnit.DROPPED);
        cellTxPacketsAtStart = readCounter(DataInterface.CELL, DataDirection.TX, DataUnit.PACKETS);

        wifiRxDropsAtStart = readCounter(DataInterface.WIFI, DataDirection.RX, DataUnit.DROPPED);
        wifiRxPacketsAtStart = readCounter(DataInterface.WIFI, DataDirection.RX, DataUnit.PACKETS);
        cellRxDropsAtStart = readCounter(DataInterface.CELL, DataDirection.RX, DataUnit.DROPPED);
        cellRxPacketsAtStart = readCounter(DataInterface.CELL, DataDirection.RX, DataUnit.PACKETS);
    }

    /**
     * Reads the counters in the same order as the start snapshot, so each delta compares readings
     * taken at matching points.
     */
    void takeEndSnapshot() {
        wifiTxBytesAtEnd = readCounter(DataInterface.WIFI, DataDirection.TX, DataUnit.BYTES);
        wifiRxBytesAtEnd = readCounter(DataInterface.WIFI, DataDirection.RX, DataUnit.BYTES);
        cellTxBytesAtEnd = readCounter(DataInterface.CELL, DataDirection.TX, DataUnit.BYTES);
        cellRxBytesAtEnd = readCounter(DataInterface.CELL, DataDirection.RX, DataUnit.BYTES);
        endTimeMillis = SystemClock.elapsedRealtime();

        wifiTxDropsAtEnd = readCounter(DataInterface.WIFI, DataDirection.TX, DataUnit.DROPPED);
        wifiTxPacketsAtEnd = readCounter(DataInterface.WIFI, DataDirection.TX, DataUnit.PACKETS);
        cellTxDropsAtEnd = readCounter(DataInterface.CELL, DataDirection.TX, DataUnit.DROPPED);
        cellTxPacketsAtEnd = readCounter(DataInterface.CELL, DataDirection.TX, DataUnit.PACKETS);

        wifiRxDropsAtEnd = readCounter(DataInterface.WIFI, DataDirection.RX, DataUnit.DROPPED);
        wifiRxPacketsAtEnd = readCounter(DataInterface.WIFI, DataDirection.RX, DataUnit.PACKETS);
        cellRxDropsAtEnd = readCounter(DataInterface.CELL, DataDirection.RX, DataUnit.DROPPED);
        cellRxPacketsAtEnd = readCounter(DataInterface.CELL, DataDirection.RX, DataUnit.PACKETS);

    }

    /**
     * Save results to database.
     */
    @Override
    public ContentValues saveTo(ContentValues cv) {
        // Every constant is written, null or not, under its own name as the column.
        for (DbField createDbColumn : SaveableField.values()) {
            String columnName = createDbColumn.getName();
            DbUtils.putValue(cv, columnName, getFieldValue(createDbColumn));
        }
        return cv;
    }

    @Override
    public ContentValues saveTo(ContentValues cv,
            MeasurementManager.SessionPoint p) {
        for (DbField createDbColumn : SaveableField.values()) {
            // The session point's abbreviation is appended to every column name, so each field
            // gets a separate column per session point.
            String columnName = createDbColumn.getName() + p.getAbbreviation();
            DbUtils.putValue(cv, columnName, getFieldValue(createDbColumn));
        }
        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNamesInRange(int newVersion, int oldVersion, String tableName,
            DbUtils.AddSuffixes addSuffixes) {
        // Passes all constants with both version numbers to DbUtils, so the upgrade statements
        // follow the versions declared in SaveableField.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), addSuffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    private Object getFieldValue(DbField createDbColumn) {
        // A TOT field returns the start reading as it is, and a DELTA field returns end minus
        // start, or null while the end reading is missing. For example, 1,000,000 Wi-Fi TX bytes
        // at the start and 1,250,000 at the end give 250,000 for DT_DELTA_TX_BYTES_WIFI and
        // 1,000,000 for DT_DELTA_TX_BYTES_WIFI's TOT counterpart.
        Long r = null;
        // The argument must be one of this class's SaveableField constants, or the cast throws
        // ClassCastException.
        switch ((SaveableField)createDbColumn) {
            case DT_TOT_TX_BYTES_WIFI:
                r = wifiTxBytesAtStart; break;
            case DT_TOT_RX_BYTES_WIFI:
                r = wifiRxBytesAtStart; break;
            case DT_TOT_TX_BYTES_CELL:
                r = cellTxBytesAtStart; break;
            case DT_TOT_RX_BYTES_CELL:
                r = cellRxBytesAtStart; break;
            case DT_DELTA_TX_BYTES_WIFI:
                if (wifiTxBytesAtEnd != null) {
                    r = wifiTxBytesAtEnd - wifiTxBytesAtStart; }
                break;
            case DT_DELTA_RX_BYTES_WIFI:
                if (wifiRxBytesAtEnd != null) {
                    r = wifiRxBytesAtEnd - wifiRxBytesAtStart; }
                break;
            case DT_DELTA_TX_BYTES_CELL:
                if (cellTxBytesAtEnd != null) {
                    r = cellTxBytesAtEnd - cellTxBytesAtStart; }
                break;
            case DT_DELTA_RX_BYTES_CELL:
                if (cellRxBytesAtEnd != null) {
                    r = cellRxBytesAtEnd - cellRxBytesAtStart; }
                break;

            case DT_DELTA_TX_DROPS_WIFI:
                if (wifiTxDropsAtEnd != null) {
                    r = wifiTxDropsAtEnd - wifiTxDropsAtStart; }
                break;
            case DT_DELTA_TX_PACKETS_WIFI:
                if (wifiTxPacketsAtEnd != null) {
                    r = wifiTxPacketsAtEnd - wifiTxPacketsAtStart; }
                break;
            case DT_DELTA_TX_DROPS_CELL:
                if (cellTxDropsAtEnd != null) {
                    r = cellTxDropsAtEnd - cellTxDropsAtStart; }
                break;
            case DT_DELTA_TX_PACKETS_CELL:
                if (cellTxPacketsAtEnd != null) {
                    r = cellTxPacketsAtEnd - cellTxPacketsAtStart; }
                break;

            case DT_DELTA_RX_DROPS_WIFI:
                if (wifiRxDropsAtEnd != null) {
                    r = wifiRxDropsAtEnd - wifiRxDropsAtStart; }
                break;
            case DT_DELTA_RX_PACKETS_WIFI:
                if (wifiRxPacketsAtEnd != null) {
                    r = wifiRxPacketsAtEnd - wifiRxPacketsAtStart; }
                break;
            case DT_DELTA_RX_DROPS_CELL:
                if (cellRxDropsAtEnd != null) {
                    r = cellRxDropsAtEnd - cellRxDropsAtStart; }
                break;
            case DT_DELTA_RX_PACKETS_CELL:
                if (cellRxPacketsAtEnd != null) {
                    r = cellRxPacketsAtEnd - cellRxPacketsAtStart; }
                break;

            // The packet and drop TOT fields report the start snapshot, not the end, like the byte
            // TOT fields.
            case DT_TOT_TX_DROPS_WIFI:
                r = wifiTxDropsAtStart; break;

            case DT_TOT_TX_PACKETS_WIFI:
                r = wifiTxPacketsAtStart; break;

            case DT_TOT_TX_DROPS_CELL:
                r = cellTxDropsAtStart; break;

            case DT_TOT_TX_PACKETS_CELL:
                r = cellTxPacketsAtStart; break;

            case DT_TOT_RX_DROPS_WIFI:
                r = wifiRxDropsAtStart; break;

            case DT_TOT_RX_PACKETS_WIFI:
                r = wifiRxPacketsAtStart; break;

            case DT_TOT_RX_DROPS_CELL:
                r = cellRxDropsAtStart; break;

            case DT_TOT_RX_PACKETS_CELL:
                r = cellRxPacketsAtStart; break;

            case DT_DELTA_INTERVAL:
                // For example, a start at 50,000 ms and an end at 55,000 ms of elapsed time give
                // an interval of 5,000 ms.
                if (endTimeMillis != null) {
                    r = this.endTimeMillis - this.startTimeMillis; }
                break;
        }
        return r;
    }
}
