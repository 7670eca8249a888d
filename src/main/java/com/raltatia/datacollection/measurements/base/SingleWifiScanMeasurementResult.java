/*
 * Saves one Wi-Fi access point from a scan as a database row. The constructor keeps the ScanResult
 * together with the instruction's name and time. saveTo then walks the SaveableField enum and asks
 * getFieldValue to read each column from the ScanResult. Columns backed by ScanResult members that
 * need API 23 or later are saved as null on older devices. The static column helpers give DbUtils
 * the same enum, placed after the shared general columns, for table definitions and upgrades.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.net.wifi.ScanResult;
import android.os.Build;

import com.raltatia.datacollection.measurements.GeneralDbFields;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;

/**
 * This class represents the single measurement of Wi-Fi scans.
 */
public class SingleWifiScanMeasurementResult implements Saveable {

    private static final String TAG = SingleWifiScanMeasurementResult.class.getSimpleName();

    private ScanResult scanResult;
    private String name;
    private long timestamp;

    /**
     * Initiate with measurement instruction and scan result.
     */
    public SingleWifiScanMeasurementResult(MeasurementInstruction instruction,
                                           ScanResult scanResult) {
        // The scan result is kept and read lazily, so the values saved are whatever the ScanResult
        // object holds when saveTo runs.
        this.scanResult = scanResult;

        // Logs the raw instruction time before the fallback below is applied.
        XLog.d(TAG, "instruction.getTime() ", instruction.getInstructionTime());
        // A time of zero or less falls back to the clock at construction, not at save time.
        this.timestamp = instruction.getInstructionTime() > 0 ? instruction.getInstructionTime() : System.currentTimeMillis();
        this.name = instruction.getName();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ContentValues saveTo(ContentValues contentValues) {
        // The "name" key is not a SaveableField constant, so it is written separately before the
        // enum columns.
        contentValues.put("name", name);

        for (DbField saveableField : SaveableField.values()) {
            // Every constant is written in declaration order, null values included.
            DbUtils.putValue(contentValues, saveableField.getName(), getFieldValue(saveableField));
        }

        return contentValues;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ScheduleManager.Event getEvent() {
        // Saving this result raises no schedule event.
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * Returns list with all column names related to {@link SaveableField}.
     */
    public static List<String> getColumnNames(int newVersion, int oldVersion,
                                              String tableName, DbUtils.AddSuffixes addSuffixes) {
        // Passes this class's constants, each with its version number, to DbUtils together with
        // the old and new database versions and the table name.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName,
                SaveableField.values(), addSuffixes);
    }

    /**
     * Returns all columns names related with {@link SingleWifiScanMeasurementResult}.
     */
    public static String getAllColumnNames(DbUtils.AddSuffixes addSuffixes) {
        // General columns come first, then ", ", then this class's columns.
        String totalResult = DbUtils.getColumnDefinitions(GeneralDbFields.SaveableField.values(), addSuffixes) + ", ";
        String measurementResult = DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
        totalResult += measurementResult;
        return totalResult;
    }

    /**
     * Get value of DbField.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Object getFieldValue(DbField dbField) {
        // Starts at null, so a column left unassigned, such as any API 23 column on an older
        // device, is saved as null; the method's @TargetApi only quiets lint, and the runtime
        // checks below keep those members from being read on older releases.
        Object value = null;
        // The cast expects a constant of this class's SaveableField; any other DbField throws
        // ClassCastException.
        SaveableField field = (SaveableField) dbField;
        switch (field) {
            case TIME:
                value = timestamp;
                break;
            case WFS_BSSID:
                value = scanResult.BSSID;
                break;
            case WFS_SSID:
                value = scanResult.SSID;
                break;
            case WFS_CAPABILITIES:
                value = scanResult.capabilities;
                break;
            case WFS_CENTER_FQ_0:
                // SDK_INT above LOLLIPOP_MR1 means API 23 (M) or later; the same test guards every
                // member newer than that level.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    value = scanResult.centerFreq0;
                }
                break;
            case WFS_CENTER_FQ_1:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    value = scanResult.centerFreq1;
                }
                break;
            case WFS_FQ:
                // Frequency, level, BSSID, SSID and capabilities are read on every API level.
                value = scanResult.frequency;
                break;
            case WFS_80211MC:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    value = scanResult.is80211mcResponder();
                }
                break;
            case WFS_PASSPOINT:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    value = scanResult.isPasspointNetwork();
                }
                break;
            case WFS_LEVEL:
                value = scanResult.level;
                break;
            case WFS_CHANNEL_WD:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    value = scanResult.channelWidth;
                }
                break;
            case WFS_OPERATOR_NAME:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    value = scanResult.operatorFriendlyName;
                }
                break;
            case WFS_VENUE_NAME:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    value = scanResult.venueName;
                }
        }

        return value;
    }


    /**
     * Fields saved for this result.
     */
    public enum SaveableField implements DbField {
        /**
         * Constant names double as column keys; every constant carries version 3000000.
         */
        TIME(3000000, Long.class),
        WFS_BSSID(3000000, String.class),
        WFS_SSID(3000000, String.class),
        WFS_CAPABILITIES(3000000, String.class),
        WFS_CENTER_FQ_0(3000000, Integer.class),
        WFS_CENTER_FQ_1(3000000, Integer.class),
        WFS_CHANNEL_WD(3000000, Integer.class),
        WFS_FQ(3000000, Integer.class),
        WFS_80211MC(3000000, Boolean.class),
        WFS_PASSPOINT(3000000, Boolean.class),
        WFS_LEVEL(3000000, Integer.class),
        WFS_OPERATOR_NAME(3000000, String.class),
        WFS_VENUE_NAME(3000000, String.class);

        Class valueType;
        int versionNumber;

        SaveableField(int versionNumber, Class clazz) {
            this.valueType = clazz;
            this.versionNumber = versionNumber;
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public String getName() {
            return name();
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public Class getType() {
            return valueType;
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public int getVersion() {
            return versionNumber;
        }
    }
}
