/*
 * Bundles sub-results under one routine name and writes them into a single ContentValues row, and
 * provides static helpers that join the core, speed and public-IP column names and definitions.
 * Instances are made only through the Builder, which keys each sub-result by its runtime class.
 * Saving puts the name column first and then lets every sub-result add its own columns to the same
 * values object.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.base.PublicIpMeasurementResult;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurementResult;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.HashMap;
import java.util.List;

public class CoreSpeedMeasurementResult implements Saveable, SessionSaveable {
    private static final String TAG = CoreSpeedMeasurementResult.class.getSimpleName();

    private String routineName = "";

    /**
     * One entry per runtime class; HashMap iteration order is unspecified, so if two sub-results
     * write the same key, which value ends up in the row is not fixed.
     */
    private final HashMap<Class, Saveable> subResults;

    private CoreSpeedMeasurementResult(Builder builder) {
        routineName = builder.routineName;
        subResults = builder.subResults;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public ContentValues saveTo(ContentValues values) {
        XLog.d(TAG, "Setting routine name in DB");

        values.put("name", "test");

        for (Saveable saveable : subResults.values())
            saveable.saveTo(values);

        return values;
    }

    @Override
    public ContentValues saveTo(ContentValues values, MeasurementManager.SessionPoint sessionPoint) {
        values.put("name", routineName);

        // The cast throws ClassCastException for any sub-result that implements only Saveable, so
        // session saving needs every sub-result to be SessionSaveable.
        for (Saveable saveable : subResults.values())
            ((SessionSaveable) saveable).saveTo(values, sessionPoint);

        return values;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNames(int toVersion, int fromVersion, String tableName, DbUtils.AddSuffixes addSessionSuffixes) {
        // addAll is then called on this list, so it must be mutable; the order is core, speed,
        // then public IP, the same order getColumnDefinitions uses.
        List<String> list = CoreMeasurementResult.getColumnNames(toVersion, fromVersion, tableName, addSessionSuffixes);
        list.addAll(SpeedMeasurementResult.getFieldNames(toVersion, fromVersion, tableName, addSessionSuffixes));
        list.addAll(PublicIpMeasurementResult.getColumnNames(toVersion, fromVersion, tableName, addSessionSuffixes));
        return list;
    }

    public static String getColumnDefinitions(DbUtils.AddSuffixes addSessionSuffixes) {
        return CoreMeasurementResult.getColumnList(addSessionSuffixes) + "," + SpeedMeasurementResult.getFieldNamesWithSuffix(addSessionSuffixes) + "," + PublicIpMeasurementResult.getColumnNames(addSessionSuffixes);
    }

    static class Builder {
        final HashMap<Class, Saveable> subResults = new HashMap<>();
        String routineName;

        Builder addSubResult(Saveable result) {
            // A null result is skipped; a second result of the same class replaces the first.
            if (result != null)
                subResults.put(result.getClass(), result);

            return this;
        }

        CoreSpeedMeasurementResult build() {
            return new CoreSpeedMeasurementResult(this);
        }
    }
}
