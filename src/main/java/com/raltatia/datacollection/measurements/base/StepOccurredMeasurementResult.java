/*
 * Holds whether a step was detected and the delay reported with it, and writes both as columns.
 * getInstance creates one shared instance. setTriggered and setDelay overwrite its two fields, and
 * both saveTo forms read them back through getFieldValue. Unlike the scan results, it writes no
 * name and no general columns, and the session form appends the session point's abbreviation to
 * every column key.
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

/**
 * Represents measurement for sensor step occurred.
 */
public class StepOccurredMeasurementResult implements TriggerSensorResult, Saveable, SessionSaveable {

    /**
     * Static and created lazily, so the stored values carry over from one save to the next until a
     * setter overwrites them.
     */
    private static StepOccurredMeasurementResult instance;

    /**
     * Set by setDelay and saved as STEP_DETECT_DUR; it is 0 until the first setDelay call.
     */
    private long stepDetectDuration;
    /**
     * Set by setTriggered; saved as STEP_OCC.
     */
    private boolean stepOccurred;

    /**
     * {@inheritDoc}.
     */
    @Override
    public ContentValues saveTo(ContentValues contentValues) {
        // Writes each column under its plain constant name.
        for (DbField saveableField : SaveableField.values()) {
            DbUtils.putValue(contentValues, saveableField.getName(), getFieldValue(saveableField));
        }
        return contentValues;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ContentValues saveTo(ContentValues contentValues, MeasurementManager.SessionPoint sessionPoint) {
        // Each key is the constant name followed by the abbreviation, so an abbreviation X stores
        // STEP_OCC as STEP_OCCX.
        for (SaveableField saveableField : SaveableField.values()) {
            DbUtils.putValue(contentValues, saveableField.getName() + sessionPoint.getAbbreviation(),
                    getFieldValue(saveableField));
        }
        return contentValues;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * Returns list with all column names related to {@link SaveableField}.
     */
    public static List<String> getColumnNames(int newVersion, int oldVersion,
                                              String tableName, DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName,
                SaveableField.values(), addSuffixes);
    }

    /**
     * Returns all columns names related with {@link StepOccurredMeasurementResult}.
     */
    public static String getAllColumnNames(DbUtils.AddSuffixes addSuffixes) {
        // Only this class's columns are listed, with no general columns in front, which matches
        // saveTo writing no name.
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    /**
     * Get value of DbField.
     */
    private Object getFieldValue(DbField dbField) {
        Object value = null;
        SaveableField field = (SaveableField) dbField;
        // The boolean and long fields are boxed as Boolean and Long, matching the enum's value
        // types.
        switch (field) {
            case STEP_OCC:
                value = stepOccurred;
                break;
            case STEP_DETECT_DUR:
                value = stepDetectDuration;
                break;
        }
        return value;
    }

    @Override
    public void setTriggered(boolean triggered) {
        // Overwrites the previous value; saving does not reset it, so it holds until the next
        // call.
        this.stepOccurred = triggered;
    }

    @Override
    public void setDelay(long triggerDuration) {
        this.stepDetectDuration = triggerDuration;
    }

    /**
     * Singleton method, get instance of {@link StepOccurredMeasurementResult}.
     */
    public static StepOccurredMeasurementResult getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null)
            instance = new StepOccurredMeasurementResult();

        return instance;
    }

    /**
     * Fields saved for this result.
     */
    public enum SaveableField implements DbField {
        /**
         * Constant names become column keys, so renaming one changes the stored key.
         */
        STEP_OCC(3000000, Boolean.class),
        STEP_DETECT_DUR(3000000, Long.class);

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
