/*
 * Holds a call's ceCode and ceMsg strings and its direction in one shared instance, and writes
 * them into ContentValues rows. Both saveTo variants walk the SaveableField constants, ask
 * getFieldValue for each value and pass the name and value to DbUtils.putValue. The static helpers
 * hand the same constants to DbUtils to build column definitions and upgrade statements.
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

public class CallParametersMeasurementResult implements Saveable, SessionSaveable {
    private static final String TAG = CallParametersMeasurementResult.class.getSimpleName();
    /**
     * Created lazily by getInstance, so values set on it change what every later saveTo writes.
     */
    private static CallParametersMeasurementResult sInstance;

    private String ceCode, ceMsg;
    private CallDirection callDirection;

    public void setCeCodeAndMsg(String ceCode, String ceMsg) {
        this.ceCode = ceCode;
        this.ceMsg = ceMsg;
    }

    public void setCallDirection(CallDirection dir) {
        callDirection = dir;
    }

    @Override
    public ContentValues saveTo(ContentValues cv) {
        // Column names are the enum constant names, so renaming a constant renames its column.
        for (SaveableField field : SaveableField.values()) {
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ContentValues saveTo(ContentValues cv, MeasurementManager.SessionPoint point) {
        for (SaveableField field : SaveableField.values()) {
            // The same columns get the point's abbreviation as a suffix, so several session points
            // fit in one row; an abbreviation of "_B" turns CE_MSG into CE_MSG_B.
            DbUtils.putValue(cv, field.getName() + point.getAbbreviation(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

	/* DATABASE SCHEMA */

    /**
     * The list of saveable fields for this class.
     */
    public enum SaveableField implements DbField {
        CE_CODE (3000000, Long.class),
        CE_MSG (3000000, Long.class),
        CALL_DIRECTION (3013000, String.class);

        /**
         * Returned by getVersion and passed to DbUtils along with the old and new schema versions
         * when upgrade statements are built.
         */
        final int versionNumber;
        final Class  valueType;

        SaveableField(int versionNumber, Class valueType) {
            this.valueType = valueType;
            this.versionNumber = versionNumber;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() { return versionNumber; }
    }

    /**
     * Passes all SaveableField constants and both versions to DbUtils, which returns the statement
     * list; addSuffixes is forwarded unchanged.
     */
    public static List<String> getFieldNames(int newVersion, int oldVersion,
                                             String tableName,
                                             DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName,
                                   SaveableField.values(), addSuffixes);
    }

    public static String joinFieldNames(DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    /**
     * Maps each constant to its current field; the cast holds because both saveTo loops only pass
     * SaveableField values.
     */
    private Object getFieldValue(DbField field) {
        Object valueToPut = null;
        switch((SaveableField) field) {
            case CE_CODE:
                valueToPut = ceCode;
                break;
            case CE_MSG:
                valueToPut = ceMsg;
                break;
            case CALL_DIRECTION:
                // A missing direction is stored as an empty string rather than null; otherwise the
                // CallDirection enum itself goes to putValue.
                valueToPut = callDirection == null ? "" : callDirection;
                break;
        }
        return valueToPut;
    }

    public static CallParametersMeasurementResult getInstance() {
        if (sInstance == null) {
            sInstance = new CallParametersMeasurementResult();
        }
        return sInstance;
    }

    public enum CallDirection {
        IN,
        OUT
    }
}
