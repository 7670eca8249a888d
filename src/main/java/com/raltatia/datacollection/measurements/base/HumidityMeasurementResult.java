/*
 * Holds the latest humidity reading and its accuracy in one shared instance and writes them into
 * ContentValues under column names taken from the SaveableField enum. The enum is the only list of
 * columns: saving, column definitions and upgrade statements all iterate it, so adding a constant
 * adds a column in every path. Session saves append the session point's abbreviation to each
 * column name, which lets one row hold readings for several session points. The event is always
 * EMPTY.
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

public class HumidityMeasurementResult implements ScalarSensorResult, Saveable, SessionSaveable {

    private float humidity;
    private float humidityAcc;

    @Override
    public void setValue(float humidity) {
        this.humidity = humidity;
    }

    @Override
    public void setAccuracy(float acc) {
        this.humidityAcc = acc;
    }

    public enum SaveableField implements DbField {

        /**
         * Each constant pairs a version number with a value type, which are exposed through
         * getVersion and getType for DbUtils to build column definitions and upgrade statements.
         */
        HUMIDITY(3000000,Float.class),
        HUMIDITY_ACC(3000000,Integer.class);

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
        // Values are written in enum order, one entry per constant, under the bare constant name.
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
            // If the abbreviation were "S", the columns would be HUMIDITYS and HUMIDITY_ACCS.
            // These must match the suffixed names that column definitions produce through
            // AddSuffixes.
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
        // The cast requires a constant of this class's enum. Both saveTo methods pass only
        // SaveableField values.
        switch ((SaveableField) field) {
            case HUMIDITY:
                return humidity;
            case HUMIDITY_ACC:
                return humidityAcc;
            default:
                return null;
        }
    }

    private static HumidityMeasurementResult instance = null;

    /**
     * Lazily created and never replaced, so values persist between saves. A save writes whatever
     * was last set, or 0 if nothing has been set.
     */
    public static HumidityMeasurementResult getInstance() {
        if (instance == null) {
            instance = new HumidityMeasurementResult();
        }
        return instance;
    }

}
