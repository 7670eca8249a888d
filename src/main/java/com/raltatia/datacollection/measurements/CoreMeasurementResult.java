/*
 * A composite result that writes its routine name and every sub-result into one ContentValues row,
 * either as a plain reading or as a session start or end point. It also describes the matching
 * table columns. getColumnNames passes the new and old version numbers, table name and suffix
 * setting to each sub-result type and joins the lists they return. getColumnList concatenates
 * every sub-result type's column definitions into one comma-separated string. Because
 * ContentValues.put replaces existing keys, when two sub-results write the same key, the one
 * iterated later wins.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.AppDataUsageMeasurementResult;
import com.raltatia.datacollection.measurements.base.BatteryMeasurementResult;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurementResult;
import com.raltatia.datacollection.measurements.base.CurrentWifiMeasurementResult;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurementResult;
import com.raltatia.datacollection.measurements.base.HumidityMeasurementResult;
import com.raltatia.datacollection.measurements.base.LightMeasurementResult;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.OrientationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PermissionMeasurementResult;
import com.raltatia.datacollection.measurements.base.PressureMeasurementResult;
import com.raltatia.datacollection.measurements.base.ScreenMeasurementResult;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurementResult;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurementResult;
import com.raltatia.datacollection.measurements.base.SignificantMotionMeasurementResult;
import com.raltatia.datacollection.measurements.base.StepOccurredMeasurementResult;
import com.raltatia.datacollection.measurements.base.SubscriptionMeasurementResult;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurementResult;
import com.raltatia.datacollection.measurements.base.TimeMeasurementResult;
import com.raltatia.datacollection.measurements.base.WifiConnectedMeasurementResult;
import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurementResult;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;

@Expose
public class CoreMeasurementResult extends GenericMeasurementResult implements Saveable, SessionSaveable {
    private static final String TAG = GenericMeasurementResult.class.getSimpleName();

    @Override
    public ContentValues saveTo(ContentValues cv) {
        XLog.d(TAG, "Setting routine name in DB");
        // The name is written before the sub-results, so a sub-result that also writes "name"
        // would overwrite it.
        cv.put("name", name);

        for (Saveable subResult : subResults.values()) {
            subResult.saveTo(cv);
        }

        return cv;
    }

    @Override
    public ContentValues saveTo(ContentValues cv, MeasurementManager.SessionPoint sessionPoint) {
        cv.put("name", name);
        // Every sub-result must also implement SessionSaveable. One that does not makes the cast
        // throw ClassCastException, leaving cv only partly filled.
        for (Saveable subResult : subResults.values()) {
            ((SessionSaveable) subResult).saveTo(cv, sessionPoint);
        }
        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        // A composite reports the EMPTY event rather than any event of its sub-results.
        return ScheduleManager.Event.EMPTY;
    }

    public static List<String> getColumnNames(int newVersion, int oldVersion,
                                              String tableName, DbUtils.AddSuffixes minSuffix) {
        // The list returned for the time columns is extended in place and then returned, so it
        // must be mutable.
        List<String> columnNames = TimeMeasurementResult.getColumnNamesWithRange(
                newVersion, oldVersion, tableName, minSuffix);

        // Each following type appends its own column entries. Dropping a type here leaves its
        // columns out of the result for that version pair.
        columnNames.addAll(LocationMeasurementResult.getColumnNames(newVersion, oldVersion, tableName, minSuffix));

        columnNames.addAll(ScreenMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));

        columnNames.addAll(SignalStrengthMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));
        columnNames.addAll(ServiceStateMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));
        columnNames.addAll(PressureMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));
        columnNames.addAll(LightMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));
        columnNames.addAll(CellInfoMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));

        columnNames.addAll(SubscriptionMeasurementResult.getColumnNamesWithRange(
                newVersion, oldVersion, tableName, minSuffix));

        columnNames.addAll(CurrentWifiMeasurementResult.getColumnNamesInRange(
                newVersion, oldVersion, tableName, minSuffix));

        columnNames.addAll(WifiConnectedMeasurementResult.getColumnNamesWithRange(
                newVersion, oldVersion, tableName, minSuffix
        ));

        columnNames.addAll(WifiOnOffMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));

        columnNames.addAll(OrientationMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));

        columnNames.addAll(HumidityMeasurementResult.getColumnNames(newVersion, oldVersion,
                tableName, minSuffix));

        columnNames.addAll(BatteryMeasurementResult.getTableCreationStatements(newVersion, oldVersion,
                tableName, minSuffix));

        columnNames.addAll(TemperatureMeasurementResult.getColumnNamesWithRange(newVersion,
                oldVersion, tableName, minSuffix));

        columnNames.addAll(StepOccurredMeasurementResult.getColumnNames(newVersion,
                oldVersion, tableName, minSuffix));

        columnNames.addAll(SignificantMotionMeasurementResult.getColumnNames(newVersion,
                oldVersion, tableName, minSuffix));

        columnNames.addAll(DataUsageMeasurementResult.getColumnNamesInRange(newVersion,
                oldVersion, tableName, minSuffix));

        columnNames.addAll(PermissionMeasurementResult.getColumnNames(newVersion,
                oldVersion, tableName, minSuffix));
        columnNames.addAll(AppDataUsageMeasurementResult.getTableCreationStatements(newVersion,
                oldVersion, tableName, minSuffix));
        return columnNames;
    }

    public static String getColumnList(DbUtils.AddSuffixes minSuffix) {
        // The order of the pieces sets the order of definitions in the returned string, and this
        // order differs from the order in getColumnNames. The first separator is ", " and the rest
        // are ",". A piece that returns an empty string would leave an empty entry between two
        // commas.
        return GeneralDbFields.getColumnDefinitions(minSuffix) + ", " +
                TimeMeasurementResult.getColumnNames(minSuffix) + "," +
                LocationMeasurementResult.getColumnNames(minSuffix) + "," +
                ScreenMeasurementResult.getColumnNames(minSuffix) + "," +
                SignalStrengthMeasurementResult.getColumnNamesSql(minSuffix) + "," +
                ServiceStateMeasurementResult.getColumnNamesSql(minSuffix) + "," +
                CellInfoMeasurementResult.getAllColumnNames(minSuffix) + "," +
                SubscriptionMeasurementResult.getColumnNames(minSuffix) + "," +
                CurrentWifiMeasurementResult.getColumnNames(minSuffix) + "," +
                WifiConnectedMeasurementResult.getColumnNames(minSuffix) + "," +
                WifiOnOffMeasurementResult.getColumnNameList(minSuffix) + "," +
                PressureMeasurementResult.getColumnNames(minSuffix) + "," +
                LightMeasurementResult.getColumnDefinitions(minSuffix) + "," +
                HumidityMeasurementResult.getColumnDefinitions(minSuffix) + "," +
                TemperatureMeasurementResult.getColumnNames(minSuffix) + "," +
                BatteryMeasurementResult.getColumnDefinitions(minSuffix) + "," +
                SignificantMotionMeasurementResult.getColumnNamesSql(minSuffix) + "," +
                StepOccurredMeasurementResult.getAllColumnNames(minSuffix) + "," +
                OrientationMeasurementResult.getColumnNames(minSuffix) + "," +
                DataUsageMeasurementResult.getColumnNames(minSuffix) + "," +
                PermissionMeasurementResult.getColumnNames(minSuffix) + "," +
                AppDataUsageMeasurementResult.getColumnDefinitions(minSuffix);
    }
}
