/*
 * Holds whether significant motion occurred and how long detection ran, and saves them as two
 * columns. A single instance is shared through getInstance, so calls to setTriggered and setDelay
 * from any caller change what every reader saves. Both saveTo variants write every SaveableField
 * in declaration order under its name, with the session abbreviation appended in the session
 * variant. Values are primitives that default to false and 0, so saving before any trigger writes
 * false and 0 rather than null.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class SignificantMotionMeasurementResult implements TriggerSensorResult, Saveable, SessionSaveable {

    public static enum SaveableField implements DbField {
        /**
         * SIG_MOTION_OCC is read from occurred, which only changes through setTriggered.
         */
        SIG_MOTION_OCC(3000000, Boolean.class),
        /**
         * Read from detectDuration, which changes only through setDelay.
         */
        SIG_MOTION_DETECT_DUR(3000000, Long.class);

        Class valueType;
        /**
         * The earliest version this field appears in
         */
        int version;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return version;
        }

        SaveableField(int versionNumber, Class valueType) {
            this.valueType = valueType;
            this.version = versionNumber;
        }
    }

    /**
     * Keeps its last value until setTriggered is called again; nothing here clears it between
     * saves.
     */
    private boolean occurred;
    /**
     * Holds whatever delay was last set, in the caller's unit.
     */
    private long detectDuration;

    @Override
    public void setTriggered(boolean triggered) {
        this.occurred = triggered;
    }

    @Override
    public void setDelay(long delay) {
        // SignificantMotionMeasurement writes 2000 here on each getSensorResult call, so
        // SIG_MOTION_DETECT_DUR saves 2000 unless another caller sets something else.
        this.detectDuration = delay;
    }

    @Override
    public ContentValues saveTo(ContentValues contentValues) {
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(contentValues, field.getName(), getFieldValue(field));
        }

        return contentValues;
    }

    @Override
    public ContentValues saveTo(ContentValues values, MeasurementManager.SessionPoint sessionPoint) {
        for (DbField field : SaveableField.values()) {
            // The abbreviation gives each session point its own pair of columns, for example
            // SIG_MOTION_OCC plus a start or end suffix.
            DbUtils.putValue(values, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }

        return values;

    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNames(int currentVersion, int oldestVersion, String tableName, DbUtils.AddSuffixes suffixes) {
        return DbUtils.getUpgradeStatements(currentVersion, oldestVersion, tableName, SaveableField.values(), suffixes);
    }

    public static String getColumnNamesSql(DbUtils.AddSuffixes suffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), suffixes);
    }

    private Object getFieldValue(DbField field) {
        Object obj = null;
        // The cast requires one of this class's SaveableField constants; another DbField type
        // would throw ClassCastException.
        switch ((SaveableField) field) {
            case SIG_MOTION_OCC:
                // Autoboxed to Boolean here and to Long below, matching the declared field types.
                obj = occurred;
                break;
            case SIG_MOTION_DETECT_DUR:
                obj = detectDuration;
                break;
            default:
                break;
        }

        return obj;
    }

    /**
     * Created on the first getInstance call and then reused, so all callers share one pair of
     * values.
     */
    private static SignificantMotionMeasurementResult instance;
    public static SignificantMotionMeasurementResult getInstance() {
        if (instance == null) {
            instance = new SignificantMotionMeasurementResult();
        }
        return instance;
    }

}
