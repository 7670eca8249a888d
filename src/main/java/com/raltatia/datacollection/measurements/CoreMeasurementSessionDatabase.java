/*
 * Keeps one SQLite row per measurement session, in a table built from the shared version columns,
 * the core result columns with session suffixes and the call parameter columns. insertSession adds
 * a row with START values. updateSession then writes END values into the newest row whose NAME
 * matches the routine, and markSessionInterrupted flags that same row. Every instance method reads
 * the static database handle, which getInstance opens, so getInstance must run before any of them.
 * A failed schema upgrade drops the table and rebuilds it empty.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.CallParametersMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.measurements.templates.SessionMeasurementDatabase;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;

public class CoreMeasurementSessionDatabase implements SessionMeasurementDatabase {
    private static final String logTag = CoreMeasurementSession.class.getSimpleName();

    /**
     * Static and shared by all callers: dbHelper is created once, and database stays null until
     * getInstance first opens it.
     */
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase database;
    private static CoreMeasurementSessionDatabase instance;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The database name doubles as the table name. When the stored version differs from
            // this number, opening the database runs onUpgrade or onDowngrade.
            super(context, "composite_measurement_sessions", null, 3024000);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbUtils.execSql(db, createTableQuery());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade takes the same column-statement path as an upgrade. If a statement fails
            // there, it falls back to recreating the table.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Gathers the statements for the version range from the three column sources. The list
            // returned by getColumnNames must accept additions, because the next two calls append
            // to it.
            final List<String> upgradeQueries = CoreMeasurementResult.getColumnNames(newVersion,
                    oldVersion, "composite_measurement_sessions",
                    DbUtils.AddSuffixes.ADD_SESSION_SUFFIXES);

            upgradeQueries.addAll(
                    SemiVariable.getColumnNamesInRange(newVersion, oldVersion, "composite_measurement_sessions",
                            DbUtils.AddSuffixes.NO_SESSION_SUFFIXES));

            upgradeQueries.addAll(
                    CallParametersMeasurementResult.getFieldNames(newVersion, oldVersion, "composite_measurement_sessions",
                            DbUtils.AddSuffixes.NO_SESSION_SUFFIXES));

            // Statements run one by one with no transaction. If one fails after others succeeded,
            // the partly changed table is dropped and rebuilt empty, so stored sessions are lost.
            try {
                for (final String query : upgradeQueries) {
                    db.execSQL(query);
                }
            } catch (SQLException e) {
                XLog.logException(logTag, e, "Graceful update failed, deleting and recreating");
                recreateTable(db);
            }
        }
    }

    private CoreMeasurementSessionDatabase() {

        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(RaltaTiaNdcSdk.context);
        }
    }

    public static CoreMeasurementSessionDatabase getInstance() {

        // The outer check skips the lock once both fields are set. The inner checks repeat under
        // the lock so that racing threads create one instance and open one handle. The first
        // getWritableDatabase call may run onCreate or onUpgrade.
        if (instance == null || database == null) {
            synchronized (CoreMeasurementSessionDatabase.class) {
                if (instance == null) {
                    instance = new CoreMeasurementSessionDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }

        return instance;
    }

    /**
     * _id autoincrements. Its order is what lets getLastSessionId treat max(_id) as the newest
     * session for a routine.
     */
    private static String createTableQuery() {
        return "create table "
                + "composite_measurement_sessions"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SemiVariable.getColumnNames(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES)
                + ","
                + CoreMeasurementResult.getColumnList(DbUtils.AddSuffixes.ADD_SESSION_SUFFIXES)
                + ","
                + CallParametersMeasurementResult.joinFieldNames(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES)
                + " )";
    }

    private static String dropTableQuery() {
        return "DROP TABLE IF EXISTS " + "composite_measurement_sessions";
    }

    /**
     * Drops the table, lets DbUtils clean up any state kept for that table name, then creates the
     * table again with the current columns.
     */
    private static void recreateTable(SQLiteDatabase database) {
        DbUtils.execSql(database, dropTableQuery());
        DbUtils.cleanUpTable(database, "composite_measurement_sessions");
        DbUtils.execSql(database, createTableQuery());
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Returns the largest _id among rows whose NAME equals the routine, so only the most recently
     * inserted session is ever updated. Any exception gives -1, which callers treat as "no
     * session" and skip the write.
     */
    private long getLastSessionId(final String routine) {
        long id;
        try (final SQLiteStatement stmt = database.compileStatement(
                "select max(_id) from " + "composite_measurement_sessions" +
                        " where " + GeneralDbFields.SaveableField.NAME + "=?")) {
            // String.valueOf turns a null routine into the text "null", so bindString never
            // receives null.
            stmt.bindString(1, String.valueOf(routine));
            id = stmt.simpleQueryForLong();

        } catch (final Exception e) {
            XLog.logError(logTag, "getLastIdForRoutine", e);
            id = -1l;
        }

        return id;
    }

    /**
     * A null genericResult makes this a no-op. callResult is dereferenced without a check, so it
     * must be non-null whenever genericResult is.
     */
    public CoreMeasurementSessionDatabase updateSession(final GenericMeasurementResult genericResult,
                                                        final CallParametersMeasurementResult callResult) {
        if (genericResult != null) {
            final long sessionId = getLastSessionId(genericResult.getName());

            if (sessionId >= 0) {
                // genericResult fills a fresh ContentValues with its END values, then callResult
                // adds its fields to the same object. Where both use a key, callResult's value
                // wins.
                final ContentValues contentValues = callResult.saveTo(genericResult
                        .saveTo(new ContentValues(), MeasurementManager.SessionPoint.END));

                try {
                    database.update(
                            "composite_measurement_sessions",
                            contentValues,
                            "_id = " + sessionId,
                            null
                    );
                } catch (SQLiteException e) {
                    // Only this session's end values are lost; the stored sessions stay.
                    XLog.logError(logTag, "updateSession", e);
                }
            }
        }

        return this;
    }

    /**
     * Writes the version values first, then the START values from the result. Later updates find
     * this row through the NAME column.
     */
    public CoreMeasurementSessionDatabase insertSession(final GenericMeasurementResult genericResult) {
        if (genericResult != null) {
            final ContentValues values = genericResult.saveTo(
                    SemiVariable.putVersionValues(new ContentValues()), MeasurementManager.SessionPoint.START);

            database.insert("composite_measurement_sessions", null, values);
        }

        return this;
    }

    /**
     * Sets the interrupted flag to 1 on the routine's newest row. A null instruction throws, and a
     * routine with no matching row, or a failed lookup, changes nothing.
     */
    public CoreMeasurementSessionDatabase markSessionInterrupted(final MeasurementInstruction instruction) {

        final long sessionId = getLastSessionId(instruction.getName());

        if (sessionId >= 0) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put(
                    GeneralDbFields.SaveableField.SESSION_INTERRUPTED.name(),
                    1
            );

            database.update(
                    "composite_measurement_sessions",
                    contentValues,
                    "_id = " + sessionId,
                    null
            );
        }

        return this;
    }
}
