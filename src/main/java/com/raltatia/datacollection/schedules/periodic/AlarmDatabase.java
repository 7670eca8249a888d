/*
 * Stores, per alarm name, the time an alarm was last created, in a single-table SQLite database
 * reached through one lazily built shared instance. getInstance creates the helper and opens the
 * writable database. setAlarm replaces a name's row, getLastCreateTime reads it back (0 when there
 * is no row), and deleteAlarmsNotIn removes every name outside a given set. The Field enum
 * supplies the column list for both the create statement and the version-driven upgrade
 * statements. A failed upgrade drops and rebuilds the table, discarding its rows.
 */
package com.raltatia.datacollection.schedules.periodic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.List;

public class AlarmDatabase implements Database {

    private static final String logTag = AlarmDatabase.class.getSimpleName();

    /**
     * Static state shared by every caller; instance and database are filled in by getInstance
     * under the class lock.
     */
    private static AlarmDatabase instance;
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase database;

    private AlarmDatabase() {
        // The helper is built with the SDK context, so that context must already be set when
        // getInstance first runs.
        dbHelper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    public static AlarmDatabase getInstance() {
        // Both fields are checked again inside the lock, so concurrent first calls create one
        // instance and open the database once. A null database is reopened even when the instance
        // already exists.
        if (instance == null || database == null) {
            synchronized (AlarmDatabase.class) {
                if (instance == null) {
                    instance = new AlarmDatabase();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public AlarmDatabase setAlarm(String alarmId, long createTime) {
        // Deleting any existing row for the name before inserting keeps this method to at most one
        // row per name. A second call for the same alarm therefore replaces its time instead of
        // adding a row.
        String query = "delete from " + TABLE_NAME + " where " + Field.NAME + " = '" + escapeSqlValue(alarmId)
                + "'";
        DbUtils.execSql(database, query);

        ContentValues contentValues  = new ContentValues();
        contentValues.put(Field.NAME.name(), alarmId);
        contentValues.put(Field.LAST_CREATE_TIME.name(), createTime);
        database.insert(TABLE_NAME, null, contentValues);

        return this;
    }

    /**
     * Returns 0 when the alarm has no row, so callers see a never-created alarm as created at time
     * zero.
     */
    public long getLastCreateTime(String alarmId) {
        long lastCreateTime = 0L;

        try {
            SQLiteStatement statement = database.compileStatement(
                    "select " + Field.LAST_CREATE_TIME + " from " + TABLE_NAME + " where " +
                            Field.NAME + "='" + escapeSqlValue(alarmId) + "'"
            );

            try {
                // simpleQueryForLong reads the first column of the first row and throws
                // SQLiteDoneException when there is no row; the outer catch turns that into the
                // default 0.
                lastCreateTime = statement.simpleQueryForLong();
            } finally {
                statement.close();
            }
        } catch (SQLiteDoneException e) {
            // no row for this alarm: keep 0
        }

        return lastCreateTime;
    }

    public AlarmDatabase deleteAlarmsNotIn(List<String> alarmIdCollection) {
        String idColumn = Field.NAME.toString();
        List<String> escapedIds = new ArrayList<>();
        for (String alarmId : alarmIdCollection) {
            escapedIds.add(escapeSqlValue(alarmId));
        }
        // With ids a and it's, the joined text is a','it''s, so the query ends in not in
        // ('a','it''s') and removes every alarm whose name is neither.
        String ids = TextUtils.join("','", escapedIds);

        XLog.d(logTag, "delete from ", TABLE_NAME, " where ", idColumn, " not in ('", ids, "')");
        String query = "delete from " + TABLE_NAME + " where " + Field.NAME + " not in ('" +
                ids + "')";
        DbUtils.execSql(database, query);
        return this;
    }

    // Doubles single quotes so the value stays a literal inside '...'
    private static String escapeSqlValue(String value) {
        // String.valueOf turns a null id into the text null rather than throwing.
        return String.valueOf(value).replace("'", "''");
    }

    private final static String TABLE_NAME = "alarms";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final static int DATABASE_VERSION = 5170;

        DatabaseHelper(Context context) {
            // The table name is also used as the database file name.
            super(context, TABLE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbUtils.execSql(db, AlarmDatabase.getCreateTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade takes the same path as an upgrade, so newVersion can be lower than
            // oldVersion when DbUtils builds the statements.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            List<String> upgradeStatements = Field.getUpgradeStatements(newVersion, oldVersion,
                    TABLE_NAME);

            // If any statement fails, the whole table is dropped and recreated. Stored alarm times
            // are then lost, and every alarm reads as 0 afterwards.
            try {
                for (String upgradeStatement : upgradeStatements) {
                    db.execSQL(upgradeStatement);
                }
            } catch (Exception e) {
                dropAndRecreate(db);
            }
        }

        private void dropAndRecreate(SQLiteDatabase db) {
            DbUtils.execSql(db, "DROP TABLE " + TABLE_NAME);
            onCreate(db);
        }

    }

    private static enum Field implements DbField {
        NAME(String.class, 4000), // db version 4000
        LAST_CREATE_TIME(Long.class, 4000), // db version 4000
        ;

        final Class fieldType;
        final int databaseVersion;

        Field(Class type, int databaseVersion) {
            this.fieldType = type;
            this.databaseVersion = databaseVersion;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return fieldType;
        }

        @Override
        public int getVersion() {
            return databaseVersion;
        }

        /**
         * Both the create statement and the upgrade statements are derived from Field.values(), so
         * adding an enum constant affects both.
         */
        private static String buildColumnList() {
            return DbUtils.getColumnDefinitions(Field.values(), DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
        }

        public static List<String> getUpgradeStatements(int newDbVersion, int oldDbVersion,
                                                        String tableName) {
            return DbUtils.getUpgradeStatements(newDbVersion, oldDbVersion, tableName, Field.values(),
                    DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
        }
    }

    private static String getCreateTableSql() {
        // The autoincrement _id column comes first, followed by the columns built from Field.
        return "create table " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                Field.buildColumnList() + " )";
    }

}
