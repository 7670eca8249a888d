/*
 * Combines several result parts, at most one per concrete class, with a routine name into one row
 * of ContentValues. Each saveTo writes the name first and then has every part write its own
 * columns into the same values. The static helpers describe the matching table: a comma-joined
 * column definition for CREATE TABLE, and the statement list for a version upgrade. Both take the
 * core result columns followed by the report result columns.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.base.ReportMeasurementResult;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.HashMap;
import java.util.List;

public class CoreReportMeasurementResult implements Saveable, SessionSaveable {

    /**
     * Keyed by each part's concrete class. HashMap iteration order is not fixed, so when two parts
     * write the same key, the value that survives is not defined.
     */
    private final HashMap<Class, Saveable> saveables;
    /**
     * The routine name, set by the builder.
     */
    private String name = "";

    private CoreReportMeasurementResult(Builder builder) {
        this.name = builder.name;
        this.saveables = builder.saveables;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ContentValues saveTo(ContentValues values) {
        // The name goes in first, so a part that also writes "name" replaces it.
        values.put("name", name);

        for (Saveable saveable : saveables.values()) {
            saveable.saveTo(values);
        }

        return values;
    }

    @Override
    public ContentValues saveTo(ContentValues values, MeasurementManager.SessionPoint sessionPoint) {
        values.put("name", name);

        // Every part is cast to SessionSaveable. A part that does not implement it throws
        // ClassCastException.
        for (Saveable saveable : saveables.values()) {
            ((SessionSaveable) saveable).saveTo(values, sessionPoint);
        }

        return values;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getUpgradeQueries(int versionCode, int oldVersionCode,
                                                 String tableName,
                                                 DbUtils.AddSuffixes addSuffixes){

        // Appends to the list that CoreMeasurementResult returns, so that list must accept
        // additions. Core statements come before report statements.
        final List<String> result = CoreMeasurementResult.getColumnNames(versionCode, oldVersionCode, tableName, addSuffixes);
        result.addAll(ReportMeasurementResult.getColumnNames(versionCode, oldVersionCode, tableName, addSuffixes));

        return result;
    }

    public static String getColumnsDefinition(DbUtils.AddSuffixes addSuffixes) {
        // The two lists are joined with one comma so that CoreReportDatabase can put the result
        // straight into its CREATE TABLE after the version columns.
        return CoreMeasurementResult.getColumnList(addSuffixes)
                + "," + ReportMeasurementResult.getColumnNames(addSuffixes);

    }

    /**
     * Collects the parts and the name. build passes the builder's map itself to the result, so
     * parts added afterward also show up in that result.
     */
    static class Builder {
        String name;
        final HashMap<Class, Saveable> saveables = new HashMap<>();

        Builder() {
        }

        Builder addSaveable(Saveable saveable) {
            // A second part of the same class replaces the first, and a null part throws when
            // getClass is called.
            saveables.put(saveable.getClass(), saveable);
            return this;
        }

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        CoreReportMeasurementResult build() {
            return new CoreReportMeasurementResult(this);
        }
    }
}
