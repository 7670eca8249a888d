/*
 * Holds the latest temperature and accuracy pushed in through the ScalarSensorResult setters and
 * writes them as two columns. One shared instance comes from getInstance, so values carry over
 * between measurements until they are overwritten. If no value was ever set, both are saved as
 * 0.0. Both saveTo variants walk SaveableField through getFieldValue; the session variant appends
 * the session point's abbreviation to each name. The static helpers give DbUtils the same field
 * list for column definitions and upgrade statements.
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

public class TemperatureMeasurementResult implements ScalarSensorResult, Saveable, SessionSaveable {


    private float temperature;
    private float temperatureAccuracy;

    /**
     * The instance is created on the first getInstance call and then reused.
     */
    private static TemperatureMeasurementResult instance;

    @Override
    public void setValue(float temperature) {
        this.temperature = temperature;
    }

    @Override
    public void setAccuracy(float temperatureAccuracy) {
        this.temperatureAccuracy = temperatureAccuracy;
    }

    @Override
    public ContentValues saveTo(ContentValues cv) {
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ContentValues saveTo(ContentValues cv, MeasurementManager.SessionPoint point) {
        for (DbField field : SaveableField.values()) {
            // The column name is the field name directly followed by the session point's
            // abbreviation.
            DbUtils.putValue(cv, field.getName() + point.getAbbreviation(), getFieldValue(field));
        }
        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNamesWithRange(int newVersion, int oldVersion, String tableName, DbUtils.AddSuffixes suffixes) {
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), suffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes suffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), suffixes);
    }

    private Object getFieldValue(DbField field) {
        Object returnValue = null;
        // The field is cast to this class's SaveableField. Any constant without a case is returned
        // as null.
        switch ((SaveableField) field) {
            case TEMPERATURE:
                returnValue = temperature;
                break;
            case TEMPERATURE_ACC:
                returnValue = temperatureAccuracy;
                break;
        }
        return returnValue;
    }

    /**
     * Every caller gets the same object, so a setValue from one measurement is visible to all
     * later saves.
     */
    public static TemperatureMeasurementResult getInstance() {
        if (instance == null) {
            instance = new TemperatureMeasurementResult();
        }
        return instance;
    }

    public enum SaveableField implements DbField {
        TEMPERATURE(3000000, Float.class),
        TEMPERATURE_ACC(3000000, Integer.class);

        int version;
        Class type;

        SaveableField(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return version;
        }
    }

}
