/*
 * Holds one long time value, given through setTime, and writes it as the single TIME column. Both
 * saveTo variants go through getFieldValue; the session variant appends the session point's
 * abbreviation to the column name. The static helpers give DbUtils the same field list for column
 * definitions and upgrade statements.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.sql.Time;
import java.util.List;

public class TimeMeasurementResult implements Saveable, SessionSaveable {


    /**
     * This stays 0 if setTime is never called. TimeMeasurement always sets it before handing the
     * result out.
     */
    private long time;

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public ContentValues saveTo(ContentValues cv) {
        for (DbField field : SaveableField.values()) {
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ContentValues saveTo(ContentValues cv, MeasurementManager.SessionPoint sessionPoint) {
        for (DbField field : SaveableField.values()) {
            // For example, TIME becomes "TIME" followed by the session point's abbreviation.
            DbUtils.putValue(cv, field.getName() + sessionPoint.getAbbreviation(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNamesWithRange(int newVersion, int oldVersion, String tableName, DbUtils.AddSuffixes suffixes) {
        // This uses the same single-field enum as saveTo, so the upgrade columns match the written
        // keys.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(), suffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes suffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), suffixes);
    }

    public long getTime() {
        return time;
    }

    private Object getFieldValue(DbField field) {
        // Enum constants are singletons, so an identity comparison is enough. Any other DbField
        // gives null.
        if(field==SaveableField.TIME){
            return time;
        }
        else{return null;}
    }


    public enum SaveableField implements DbField {
        /**
         * The column is declared with java.sql.Time as its type while getFieldValue supplies the
         * raw long.
         */
        TIME(3000000, Time.class);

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
