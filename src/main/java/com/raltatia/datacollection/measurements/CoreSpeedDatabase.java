/*
 * Stores speed test rows in an SQLite database whose file and table share
 * CoreSpeedMeasurement.TABLE_NAME. The table is built from the shared version columns plus the
 * speed result columns. insertSpeed writes the version values first and then the result's values.
 * getInstance opens the static handle the other methods use. An upgrade whose statements throw
 * SQLException is logged, and the table is then dropped and recreated. A downgrade always drops
 * and recreates it.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.List;

public class CoreSpeedDatabase implements MeasurementDb {
    private static final String logTag = CoreSpeedDatabase.class.getSimpleName();

    /**
     * All three fields are static: one helper, one open handle and one instance for the whole
     * process. database stays null until getInstance runs.
     */
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase database;
    private static CoreSpeedDatabase instance;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, CoreSpeedMeasurement.TABLE_NAME, null, 3024000);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (final String query : getCreateTableQueries()) {
                DbUtils.execSql(db, query);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade keeps no data: the table is dropped and rebuilt with the current
            // columns.
            DbUtils.execSql(db, "drop table " + CoreSpeedMeasurement.TABLE_NAME);
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Building the statement list sits inside the try too, but only SQLException is
            // caught. Other exceptions from the column helpers propagate out of the open call.
            try {
                final List<String> upgradeQueries = CoreSpeedMeasurementResult.getColumnNames(newVersion,
                        oldVersion, CoreSpeedMeasurement.TABLE_NAME, DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);

                upgradeQueries.addAll(
                        SemiVariable.getColumnNamesInRange(newVersion, oldVersion, CoreSpeedMeasurement.TABLE_NAME,
                                DbUtils.AddSuffixes.NO_SESSION_SUFFIXES));
                for (final String query : upgradeQueries) {
                    db.execSQL(query);
                }
            } catch (SQLException e) {
                XLog.logException(logTag, e, "SQL exception caught.");

                // Dropping discards every stored speed row, including rows not yet sent, before
                // onCreate builds the current table.
                DbUtils.execSql(db, "drop table " + CoreSpeedMeasurement.TABLE_NAME);
                onCreate(db);
            }
        }
    }

    private CoreSpeedDatabase() {
        // Reached only from getInstance while instance is null, under the class lock, so the
        // helper is built once.
        dbHelper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    public static CoreSpeedDatabase getInstance() {

        // The first check avoids the lock after setup. The checks inside the lock keep racing
        // threads from building a second instance or opening a second handle.
        if (instance == null || database == null) {
            synchronized (CoreSpeedDatabase.class) {
                if (instance == null) {
                    instance = new CoreSpeedDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }

        return instance;
    }

    /**
     * Returns a single CREATE statement: an autoincrement _id, the shared version columns, then
     * the speed result columns.
     */
    private static List<String> getCreateTableQueries() {
        final List<String> queries = new ArrayList<>();
        final String consistentResultColumns = SemiVariable.getColumnNames(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
        final String measurementColumns = CoreSpeedMeasurementResult.getColumnDefinitions(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);

        queries.add("create table " + CoreSpeedMeasurement.TABLE_NAME +" ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + consistentResultColumns + ","
                + measurementColumns
                + " )");

        return queries;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public CoreSpeedDatabase insertSpeed(CoreSpeedMeasurementResult measurementResult) {
        // Version values go in first, so the result's saveTo writes over any key both define.
        final ContentValues values = SemiVariable.putVersionValues(new ContentValues());
        XLog.d(logTag, "Measurement class " + measurementResult.getClass().getSimpleName());

        final ContentValues resultValues = measurementResult.saveTo(values);

        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. That value
        // is ignored here, so a failed insert goes unnoticed.
        database.insert(CoreSpeedMeasurement.TABLE_NAME, null, resultValues);

        return this;
    }
}
