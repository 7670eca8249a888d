/*
 * Keeps a SQLite log, the table "sending", with one row per upload pass; rows are written through
 * RowInserter.save and queried by SendingConfig for the newest send times per schedule. The schema
 * comes from the Field enum, where each column carries a version number that DbUtils uses for
 * create and upgrade statements. getInstance lazily builds both the singleton and the writable
 * connection that every query here uses.
 */
package com.raltatia.datacollection.sending;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SendingDatabase implements Database {
    private static volatile SendingDatabase instance;
    /**
     * Assigned in the constructor, so it exists before getInstance opens the database.
     */
    private static DatabaseHelper helper;
    private static volatile SQLiteDatabase database;
    private final static String TAG = SendingDatabase.class.getSimpleName();

    private SendingDatabase() {
        helper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    /**
     * Checks both fields, so a null connection is reopened even when the instance already exists;
     * inside the lock the constructor runs first, because it is what sets helper.
     */
    public static SendingDatabase getInstance() {
        if (instance == null || database == null) {
            synchronized (SendingDatabase.class) {
                if (instance == null) {
                    instance = new SendingDatabase();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }

        return instance;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Opens the database file "sending" at schema version 5170; a different stored version
            // triggers onUpgrade or onDowngrade.
            super(context, "sending", null, 5170);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbUtils.execSql(db, createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper throws on a downgrade by default; sending it to onUpgrade applies
            // the same DbUtils statements instead.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            XLog.d(TAG, "onUpgrade");

            // The arguments go newVersion first, then oldVersion.
            List<String> alterTableStringArray = Field.getUpgradeSql(newVersion, oldVersion, "sending");

            for (String alterTableStmt : alterTableStringArray) {
                DbUtils.execSql(db, alterTableStmt);
            }
        }
    }

    private static String createTableSql() {
        // _id is the autoincrement key, and DbUtils turns every Field into a column.
        return "create table sending (_id INTEGER PRIMARY KEY AUTOINCREMENT," + Field.createColumnsSql() + " )";
    }

    public long getLastPartialSuccessTime(SendSingleDb.SendSchedule schedule) {
        // max() over no matching rows yields NULL, which longForQuery reads as 0.
        // SendingConfig treats 0 as never sent.
        return DatabaseUtils.longForQuery(database, "select max(" + Field.TIME + ") from sending where " + Field.PARTIAL_SUCCESS + "=1 and " + Field.SCHEDULE + "='" + schedule.name() + "'", null);
    }

    public long getLastSendTime(SendSingleDb.SendSchedule schedule) {
        // Unlike getLastPartialSuccessTime, this counts failed attempts too; it returns 0 when no
        // row has this schedule.
        return DatabaseUtils.longForQuery(database, "select max(" + Field.TIME + ") from sending where " + Field.SCHEDULE + "='" + schedule.name() +"'", null);
    }

    public void updateLastSendTime(SendSingleDb.SendSchedule schedule) {
        // Builds the query with the schedule's toString, which for this enum equals name(), so it
        // matches the values insertRow writes.
        long lastTime = DatabaseUtils.longForQuery(database, "select max(" + Field.TIME + ") from sending where " + Field.PARTIAL_SUCCESS + "=1 and " + Field.SCHEDULE + "='" + schedule + "'", null);
        final ContentValues values = new ContentValues();
        values.put(Field.TIME.name(), System.currentTimeMillis());
        // Updates every row of this schedule whose time equals the newest partial-success time, so
        // rows sharing that exact millisecond all move to now.
        database.update("sending", values, Field.TIME + "=" + lastTime + " and " + Field.SCHEDULE + "='" + schedule + "'", null);
    }

    /**
     * Columns of the sending table; the int argument is the version tag that getVersion reports
     * and that DbUtils uses when building definitions and upgrade statements.
     */
    private enum Field implements DbField {
        TABLE_NAME(String.class, 4000),
        TIME(Long.class, 4000),
        DURATION(Long.class, 4000),
        ROWS(Long.class, 4000),
        UNCOMPRESSED_BYTES(Long.class, 4000),
        BYTES(Long.class, 4000),
        MAX_ID(Long.class, 4000),
        MIN_ID(Long.class, 4000),
        MAX_TIME(Long.class, 4000),
        MIN_TIME(Long.class, 4000),
        ROWS_ARRAY(String.class, 4018),
        RESPONSE_CODES(String.class, 4017),
        PARTIAL_SUCCESS(Boolean.class, 4019),
        SCHEDULE(String.class, 4020);

        final Class type;
        final int databaseVersion;

        Field(Class type, int databaseVersion) {
            this.type = type;
            this.databaseVersion = databaseVersion;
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
            return databaseVersion;
        }

        private static String createColumnsSql() {
            return DbUtils.getColumnDefinitions(values(), DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
        }

        public static List<String> getUpgradeSql(int newVersion, int oldVersion, String tableName) {
            return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, values(), DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
        }
    }

    /**
     * Collects the statistics of one upload pass and stores them as a single row when save is
     * called; the setters return this so calls can be chained.
     */
    public static class RowInserter {
        private String tableName;
        private long time;
        private long duration;
        private long rows;
        private long bytes;
        private long uncompressedBytes;
        private long maxId;
        private long minId;
        private long maxTime;
        private long minTime;
        /**
         * Stored as JSON array text, for example [200] for a pass answered with 200, or [] after
         * an IOException.
         */
        private List<Integer> responseCodes = new ArrayList<>();
        private List<Integer> rowCounts = new ArrayList<>();
        private SendSingleDb.SendSchedule schedule;

        public RowInserter setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public RowInserter setTime(long time) {
            this.time = time;
            return this;
        }

        RowInserter setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public RowInserter setRows(long rows) {
            this.rows = rows;
            return this;
        }

        RowInserter setBytes(long bytes) {
            this.bytes = bytes;
            return this;
        }

        /**
         * A reversed pair is logged but stored unchanged.
         */
        public RowInserter setMaxAndMinId(long maxId, long minId) {
            if (minId > maxId) {
                XLog.warn(TAG, "setMaxAndMinId: max less than min.");
            }
            this.maxId = maxId;
            this.minId = minId;
            return this;
        }

        public RowInserter setMaxAndMinTime(long maxTime, long minTime) {
            if (minTime > maxTime) {
                XLog.warn(TAG, "setMaxAndMinTime: max less than min.");
            }
            this.maxTime = maxTime;
            this.minTime = minTime;
            return this;
        }

        RowInserter addResponseCode(int responseCode) {
            this.responseCodes.add(responseCode);
            return this;
        }

        RowInserter addRowCount(int count) {
            this.rowCounts.add(count);
            return this;
        }

        void save() {
            SendingDatabase.getInstance().insertRow(this);
        }

        public long getMinId() {
            return minId;
        }

        public long getMaxId() {
            return maxId;
        }

        public void setSchedule(SendSingleDb.SendSchedule schedule) {
            this.schedule = schedule;
        }
    }

    /**
     * Trims the table with DbUtils.trimTable at a limit of 1000 before each insert, then writes
     * one row built from the inserter's fields.
     */
    private SendingDatabase insertRow(RowInserter inserter) {
        DbUtils.trimTable(this, "sending", 1000L);

        final ContentValues values = new ContentValues();

        values.put(Field.TABLE_NAME.name(), inserter.tableName);
        values.put(Field.TIME.name(), inserter.time);
        values.put(Field.DURATION.name(), inserter.duration);
        values.put(Field.ROWS.name(), inserter.rows);
        values.put(Field.BYTES.name(), inserter.bytes);
        values.put(Field.UNCOMPRESSED_BYTES.name(), inserter.uncompressedBytes);
        values.put(Field.MAX_ID.name(), inserter.maxId);
        values.put(Field.MIN_ID.name(), inserter.minId);
        values.put(Field.MIN_TIME.name(), inserter.minTime);
        values.put(Field.MAX_TIME.name(), inserter.maxTime);

        final JSONArray array = new JSONArray(inserter.rowCounts);
        values.put(Field.ROWS_ARRAY.name(), array.toString());

        final JSONArray codeArray = new JSONArray(inserter.responseCodes);
        values.put(Field.RESPONSE_CODES.name(), codeArray.toString());

        // schedule must be set before save, since name() is read here without a null check.
        values.put(Field.SCHEDULE.name(), inserter.schedule.name());

        boolean partialSuccess = false;
        // Integer division groups codes by hundreds: 204 / 100 = 2 counts as success and 503 / 100
        // = 5 does not; one 2xx code is enough, so [503, 200] gives true.
        for (int code : inserter.responseCodes) {
            if ((code / 100) == 2) {
                partialSuccess = true;
                break;
            }
        }
        values.put(Field.PARTIAL_SUCCESS.name(), partialSuccess);

        getDatabase().insert("sending", null, values);
        return this;
    }
}
