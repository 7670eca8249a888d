/*
 * Stores finished report rows in an SQLite database whose file and table share
 * CoreReportMeasurement.TABLE_NAME. The table is built from the shared version columns plus the
 * report result columns. insertReport puts the version values and the result's own values into one
 * ContentValues and inserts it as a row. getInstance opens the static handle that getDatabase and
 * insertReport use. A failed upgrade, or any downgrade, drops the table and recreates it empty.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class CoreReportDatabase implements MeasurementDb {

    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase database;
    private static CoreReportDatabase instance;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, CoreReportMeasurement.TABLE_NAME, null, 3024000);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (final String query : getCreateTableQueries()) {
                DbUtils.execSql(db, query);
            }

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Unlike an upgrade, a downgrade makes no attempt to keep columns: the table is
            // dropped, so all unsent reports are lost.
            DbUtils.execSql(db, "drop table " + CoreReportMeasurement.TABLE_NAME);
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Gathers the statements that the report result and the shared version columns give
            // for the version range between the stored version and the new one.
            final List<String> upgradeQueries = CoreReportMeasurementResult.getUpgradeQueries(newVersion,
                    oldVersion, CoreReportMeasurement.TABLE_NAME, DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);

            upgradeQueries.addAll(SemiVariable.getColumnNamesInRange(newVersion,
                    oldVersion, CoreReportMeasurement.TABLE_NAME,
                    DbUtils.AddSuffixes.NO_SESSION_SUFFIXES));

            // Any exception while running the statements drops and recreates the table. Nothing is
            // logged, so the lost rows leave no trace.
            try {
                for (final String query : upgradeQueries) {
                    db.execSQL(query);
                }
            } catch (Exception e) {
                recreateTable(db);
            }
        }

        private void recreateTable(SQLiteDatabase database) {
            DbUtils.execSql(database, "drop table " + CoreReportMeasurement.TABLE_NAME);
            onCreate(database);
        }
    }

    private CoreReportDatabase() {
        // The constructor runs only inside getInstance's lock, and only while instance is null, so
        // the helper is built once.
        dbHelper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    public static CoreReportDatabase getInstance() {

        // The outer check skips locking once both fields are set. Inside the lock each field is
        // filled only if it is still null, so racing threads share one instance and one handle.
        if (instance == null || database == null) {
            synchronized (CoreReportDatabase.class) {
                if (instance == null) {
                    instance = new CoreReportDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }

        return instance;
    }

    /**
     * Builds one CREATE statement: an autoincrement _id, the shared version columns, then the
     * report columns, each part already joined by commas.
     */
    private static List<String> getCreateTableQueries() {

        final List<String> queries = new ArrayList<>();
        final String consistentResultColumns = SemiVariable.getColumnNames(
                DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
        final String measurementColumns = CoreReportMeasurementResult.getColumnsDefinition(
                DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);

        queries.add("create table " + CoreReportMeasurement.TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + consistentResultColumns + ","
                + measurementColumns + " )");

        return queries;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Version values go in first and the result writes over them, so any key both set keeps the
     * result's value. measurementResult must be non-null.
     */
    public CoreReportDatabase insertReport(CoreReportMeasurementResult measurementResult) {

        final ContentValues values = measurementResult.saveTo(
                SemiVariable.putVersionValues(new ContentValues()));
        database.insert(CoreReportMeasurement.TABLE_NAME, null, values);

        return this;
    }
}
