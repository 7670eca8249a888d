/*
 * Keeps the most recent light reading and its accuracy in a single shared instance and saves them
 * to ContentValues under names from the SaveableField enum. Because saving, column definitions and
 * upgrade statements all iterate that enum, a new constant becomes a new column in each of them.
 * The session variant suffixes each name with the session point's abbreviation, so readings for
 * different session points land in distinct columns of one row. getEvent always reports EMPTY.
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

public class LightMeasurementResult implements ScalarSensorResult, Saveable, SessionSaveable {

    private float light;
    private float lightAcc;

    @Override public void setValue(float light) {
        this.light = light;
    }

    @Override public void setAccuracy(float acc) {
        this.lightAcc = acc;
    }

    public enum SaveableField implements DbField {

        /**
         * The first argument is the version number returned by getVersion, and the second is the
         * type returned by getType, both read by DbUtils.
         */
        LIGHT(3000000,Float.class),
        LIGHT_ACC(3000000,Integer.class);

        Class valueType;
        int versionNumber;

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
            return versionNumber;
        }

        SaveableField(int versionNumber, Class valueType) {
            this.valueType = valueType;
            this.versionNumber = versionNumber;
        }
    }

    @Override
    public ContentValues saveTo(ContentValues values) {
        // One entry is written per enum constant, using the constant's name as the column key.
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(values,
                field.getName(),
                getFieldValue(field));
        }
        return values;
    }

    @Override
    public ContentValues saveTo(ContentValues values, MeasurementManager.SessionPoint sessionPoint) {
        for (DbField field : SaveableField.values()) {
            // With an abbreviation "E", for instance, the keys become LIGHTE and LIGHT_ACCE. These
            // must agree with the suffixed column names DbUtils defines.
            DbUtils.putValue(values,
                field.getName() + sessionPoint.getAbbreviation(),
                getFieldValue(field));
        }
        return values;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNames(int newVersion, int oldVersion, String
        tableName, DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), addSuffixes);
    }

    public static String getColumnDefinitions(DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    private Object getFieldValue(DbField field) {
        // Only SaveableField constants reach this switch, since both saveTo loops iterate this
        // class's enum.
        switch ((SaveableField) field) {
            case LIGHT:
                return light;
            case LIGHT_ACC:
                return lightAcc;
            default:
                return null;
        }
    }

    private static LightMeasurementResult instance = null;

    /**
     * Created on first request and reused afterward, so light and lightAcc keep their last values,
     * or 0 before any reading, across measurements and saves.
     */
    public static LightMeasurementResult getInstance() {
        if (instance == null) {
            instance = new LightMeasurementResult();
        }
        return instance;
    }

}
