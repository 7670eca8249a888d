/*
 * Keeps the measurement SQLite database: raw rows for composite measurements and Wi-Fi and cell
 * scans, plus hourly and daily aggregates of network type and data use. getInstance lazily creates
 * the helper and opens a writable handle, both kept in static fields that the inserts, rebuilds
 * and purges share. updateAggregateDbs takes an _id range of composite rows; each aggregate table
 * is copied to a temp table, new per-bucket groups from the range are appended, and the table is
 * rewritten from the temp copy so stored and new buckets merge. Old rows are then purged by age.
 * DatabaseHelper creates the schema and, if an upgrade statement fails, drops and recreates all
 * tables.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.aggregatedata.AggregateDataUsageDbDef;
import com.raltatia.datacollection.measurements.aggregatedata.AggregateNetworkDbDef;
import com.raltatia.datacollection.measurements.base.SingleCellScanMeasurementResult;
import com.raltatia.datacollection.measurements.base.SingleWifiScanMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementDatabase implements MeasurementDb {
	private static final String TAG = MeasurementDatabase.class.getSimpleName();

	private static MeasurementDatabase instance;

	/**
	 * Static, so the helper and the open database handle are shared by every caller; both are
	 * filled lazily by getInstance.
	 */
	private static DatabaseHelper helper;
	private static SQLiteDatabase database;

	private MeasurementDatabase() {
		helper = new DatabaseHelper(RaltaTiaNdcSdk.context);
	}

	public static MeasurementDatabase getInstance() {
		// The outer check skips the lock once both fields are set; inside, each is checked on its
		// own, so a missing database is reopened even when the instance exists. The first call
		// builds the helper from RaltaTiaNdcSdk.context, which must already be set.
		if (instance == null || database == null) {
			synchronized (MeasurementDatabase.class) {
				if (instance == null)
					instance = new MeasurementDatabase();

				if (database == null)
					database = helper.getWritableDatabase();
			}
		}

		return instance;
	}

    private static List<String> getCreateStatements() {
        // Seven tables, each with an autoincrement _id; the hour and day variants of each
        // aggregate share one column list. The names must stay in step with dropAllTables.
        List<String> queries = new ArrayList<>();
        queries.add("create table wifi_scan (_id INTEGER PRIMARY KEY AUTOINCREMENT," + SingleWifiScanMeasurementResult.getAllColumnNames(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES) + " )");
        queries.add("create table cell_scan (_id INTEGER PRIMARY KEY AUTOINCREMENT," + SingleCellScanMeasurementResult.getAllColumnNames(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES) + " )");
        queries.add("create table composite_measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT," + SemiVariable.getColumnNames(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES) + "," + CoreMeasurementResult.getColumnList(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES) + " )");
        String networkTypeColumns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + AggregateNetworkDbDef.getColumnDefinitions(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES) + " )";
        queries.add("create table network_type_hour" + networkTypeColumns);
        queries.add("create table network_type_day" + networkTypeColumns);
        String dataUseColumns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + AggregateDataUsageDbDef.getColumnDefinitions(DbUtils.AddSuffixes.NO_SESSION_SUFFIXES) + " )";
        queries.add("create table data_use_hour" + dataUseColumns);
        queries.add("create table data_use_day" + dataUseColumns);

        return queries;
    }

    private static void dropAllTables(SQLiteDatabase db) {
        // Lists every table getCreateStatements creates, so the onCreate that follows a failed
        // upgrade starts from no tables.
        String[] tableNames = {"wifi_scan", "cell_scan", "composite_measurements", "network_type_hour", "network_type_day", "data_use_hour", "data_use_day"};
        for (String tableName : tableNames)
            DbUtils.execSql(db, "drop table if exists " + tableName);
    }

    @Override
    public SQLiteDatabase getDatabase() {
		return database;
	}

	public static class AggregateDataUsage {
		public enum Direction {DOWNLOAD, UPLOAD}
	}

	public static class StatsQuery {}

	public static class AggregateNetworkStats {}

	public enum Timeframe {HOUR, DAY, ALL_TIME}

	public void updateAggregateDbs(final SQLiteDatabase db, final int min, final int max) {
		// min and max bound an inclusive _id range of composite_measurements, so min equal to max
		// processes one row. Network-type sample counts are summed with what is already stored, so
		// passing the same range twice counts it twice.
		if (min > max)
			throw new IllegalStateException("updateAggregateDbs: min>max");
		XLog.d(TAG, "updateAggregateDbs");
		rebuildNetworkTypeTable(db, min, max, "network_type_day", Timeframe.DAY);
		rebuildNetworkTypeTable(db, min, max, "network_type_hour", Timeframe.HOUR);
		rebuildAggregateTable(db, min, max, "data_use_day", Timeframe.DAY);
		rebuildAggregateTable(db, min, max, "data_use_hour", Timeframe.HOUR);
		// Purging runs after the rebuilds and uses the shared database field, not the db argument;
		// the interval only chooses how long rows are kept.
		this.purgeOldRows("network_type_day", 86400000L);
		this.purgeOldRows("network_type_hour", 3600000L);
		this.purgeOldRows("data_use_day", 86400000L);
		this.purgeOldRows("data_use_hour", 3600000L);
	}

	/**
	 * Each row's TIME is floored to its bucket start: with the hourly interval 3600000, TIME
	 * 5400000 becomes 3600000. The counter column name is built from the two short codes, for
	 * example DT_TOT_RX_BYTES_WIFI, and its min and max per bucket, connection type and direction
	 * become MIN and MAX. The connection type goes in as a bare number, the direction as a quoted
	 * name, and TOTAL is left null for the rebuild to fill.
	 */
	private static String buildAggregateInsert(String tableName, long timeInterval, String connectionTypeString, String directionString, String connTypeLogString, String dirLogString, String table, int min, int max) {
		return "insert into " + tableName + " select null,  " + Math.round(timeInterval) + "*(cast(TIME/" + timeInterval + " as integer)),  " + connectionTypeString + " as NETWORK_CONNECTION_TYPE,  \"" + directionString + "\" as DIRECTION,  min(DT_TOT_" + dirLogString + "_BYTES_" + connTypeLogString + "),  max(DT_TOT_" + dirLogString + "_BYTES_" + connTypeLogString + "),  null from " + table + " where _id>=" + min + " and _id<=" + max + " group by 2,3,4;";
	}

    private static void rebuildAggregateTable(final SQLiteDatabase db, final int min, final int max, final String tableName, final Timeframe timeframe) {
        long timeInterval = 86400000L;

        // ALL_TIME and DAY both use one-day buckets; only HOUR uses 3600000.
        switch (timeframe) {
            case ALL_TIME:
                timeInterval = 86400000L;
                break;
            case DAY:
                timeInterval = 86400000L;
                break;
            case HOUR:
                timeInterval = 3600000L;
                break;
        }

        String tempTableName = tableName + "_temp";
        // The temp table starts as a copy of the stored aggregate rows, so buckets from earlier
        // runs take part in the merge below.
        DbUtils.execSql(db, "drop table if exists " + tempTableName + ";");
        DbUtils.execSql(db,
     "create table " + tempTableName
+ " as select _id, TIME, NETWORK_CONNECTION_TYPE, DIRECTION, MIN, MAX, TOTAL from "
                                + tableName + ";");

        Map<String, String> direction = new HashMap<>();
        direction.put(AggregateDataUsage.Direction.UPLOAD.name(), "TX");
        direction.put(AggregateDataUsage.Direction.DOWNLOAD.name(), "RX");

        Map<String, String> connectionType = new HashMap<>();
        connectionType.put("0", "CELL");
        connectionType.put("1", "WIFI");

        // Two directions times two connection types gives four inserts, each adding one row per
        // bucket found in the range.
        for (String dir : direction.keySet()) {
            for (String conn : connectionType.keySet()) {
                DbUtils.execSql(db, buildAggregateInsert(tempTableName, timeInterval, conn, dir, connectionType.get(conn), direction.get(dir), "composite_measurements", min, max));
            }
        }
        DbUtils.execSql(db, "delete from " + tableName + ";");
        // Each bucket is joined to the bucket just before it; a bucket that is still open has an
        // old and a new row, so its rows are merged by min and max. TOTAL = this MAX minus the
        // previous MAX. If there is no previous bucket, or the counter went down (for example
        // after a reset), this MIN is used instead.
        DbUtils.execSql(db,
                  "insert into " + tableName
                  + " (_id, TIME, NETWORK_CONNECTION_TYPE, DIRECTION, MIN, MAX,"
                  + " TOTAL) "
                  + "select null, bbb.TIME, bbb.NETWORK_CONNECTION_TYPE, bbb.DIRECTION,"
                  + " case when max(aaa.MAX) is null then min(bbb.MIN) else max(aaa.MAX) end,"
                  + " max(bbb.MAX),"
                  + " max(bbb.MAX) - "
                  + "(case when (max(aaa.MAX) is null or (max(aaa.MAX)>max(bbb.MAX))) then min(bbb.MIN) else max(aaa.MAX) end)"
                  + " from " + tempTableName + " bbb "
                  + " left join " + " " + tempTableName
                  + " aaa on bbb.time = aaa.time+" + timeInterval + " and bbb.DIRECTION"
                  + " = aaa.DIRECTION "
                  + " and bbb.NETWORK_CONNECTION_TYPE = aaa.NETWORK_CONNECTION_TYPE "
                  + " group by 2,3,4;");
        DbUtils.execSql(db, "drop table " + tempTableName + ";");
	}

	/**
	 * Rebuilds one network-type table with the same temp-table pattern as the data-use tables:
	 * copy stored rows, append new counts from the _id range, then rewrite the table grouped by
	 * bucket and network attributes. Any timeframe other than HOUR uses one-day buckets.
	 */
	private void rebuildNetworkTypeTable(final SQLiteDatabase db, final int min, final int max, final String tableName, final Timeframe timeframe) {
		long timeInterval = 86400000L;

		switch (timeframe) {
			case HOUR:
				timeInterval = 3600000L;
				break;
			default:
				break;
		}

		final String tempTableName = tableName + "_temp";
		DbUtils.execSql(db, "drop table if exists " + tempTableName + ";");
		DbUtils.execSql(db, "create table if not exists " + tempTableName +
				" as select _id, TIME, NETWORK_TYPE, NETWORK_TYPE_INT, SS_STATE, SS_ROAMING, SAMPLES from " + tableName + ";");

		// Each group of bucket, network type, type number, service state and roaming adds one row
		// whose SAMPLES is its row count; rows with CALL_STATE 1 or more are left out, while a
		// null CALL_STATE is counted.
		DbUtils.execSql(db, "insert into " + tempTableName + " select null," + Math.round(timeInterval) + "*(cast(" + AggregateNetworkDbDef.SaveableField.TIME + "/" + timeInterval + " as integer)), " +
			AggregateNetworkDbDef.SaveableField.NETWORK_TYPE + ", " + AggregateNetworkDbDef.SaveableField.NETWORK_TYPE_INT + ", " + AggregateNetworkDbDef.SaveableField.SS_STATE + ", " + AggregateNetworkDbDef.SaveableField.SS_ROAMING + ", count(*) " +
			"from composite_measurements where _id>=" + min + " and _id<=" + max + " and (CALL_STATE<1 or CALL_STATE is null) group by 2,3,4,5,6;");
		DbUtils.execSql(db, "delete from " +
				tableName +
				";");

		// Summing SAMPLES merges a stored row with new rows of the same group: a stored 10 and 4
		// new samples become 14.
		DbUtils.execSql(db, "insert into " +
				tableName +
				" (_id, TIME,NETWORK_TYPE,NETWORK_TYPE_INT,SS_STATE,SS_ROAMING,SAMPLES) " +

				" select " +
				"null" +
				"," +
				AggregateNetworkDbDef.SaveableField.TIME +
				", " +
				AggregateNetworkDbDef.SaveableField.NETWORK_TYPE +
				", " +
				AggregateNetworkDbDef.SaveableField.NETWORK_TYPE_INT +
				", " +
				AggregateNetworkDbDef.SaveableField.SS_STATE +
				", " +
				AggregateNetworkDbDef.SaveableField.SS_ROAMING +
				", sum(" +
				AggregateNetworkDbDef.SaveableField.SAMPLES +
				") from " +
				tempTableName +
				" group" +
				" by 2,3,4,5,6;");

		DbUtils.execSql(db, "drop table " +
				tempTableName +
				";");
	}

    /**
     * Reads columns by position: 0 TIME, 1 network type, 2 service state, 3 roaming, 4 sample
     * count. Any timeframe other than HOUR goes to the daily table. Rows are inserted as they are,
     * without merging into existing buckets, and NETWORK_TYPE_INT is left unset. An empty cursor
     * inserts nothing, and the cursor is left open for the caller.
     */
    @Expose
	public void addAggregateDataFromCursor(Cursor c, Timeframe tf) {
		String table = tf == Timeframe.HOUR ? "network_type_hour" : "network_type_day";

		if(c.moveToFirst()) {
			do {
				// A null network type is stored as the text 'null'; other values go through
				// sqlEscapeString so quotes inside them stay literal.
				String networkType = c.getString(1);
				DbUtils.execSql(database, "insert into " +
						table +
						" (" +
						AggregateNetworkDbDef.SaveableField.TIME + "," +
						AggregateNetworkDbDef.SaveableField.NETWORK_TYPE + "," +
						AggregateNetworkDbDef.SaveableField.SS_STATE + "," +
						AggregateNetworkDbDef.SaveableField.SS_ROAMING + "," +
						AggregateNetworkDbDef.SaveableField.SAMPLES + ") values (" +
						c.getLong(0) + "," +
						(networkType == null ? "'null'" : DatabaseUtils.sqlEscapeString(networkType)) + "," +
						c.getInt(2) + "," +
						c.getInt(3) + "," +
						c.getLong(4) + ")");
			} while (c.moveToNext());
		}
	}

	/**
	 * Rows whose bucket start is before the cutoff are deleted, then resetTable runs on the table;
	 * any interval other than 86400000 gets the one-day cutoff.
	 */
	private void purgeOldRows(String tableName, long timeInterval) {
		final long now = System.currentTimeMillis();

		// daily rows are kept for 31 days, hourly rows for one day
		long keepAfter = timeInterval == 86400000L ? now - 2678400000L : now - 86400000L;

		DbUtils.execSql(database, "delete from " + tableName + " where " + AggregateNetworkDbDef.SaveableField.TIME + "< " + keepAfter);
		DbUtils.resetTable(database, tableName);
	}

    public MeasurementDatabase insertComposite(GenericMeasurementResult genericMeasurementResult) {
        // The version columns go in first and the result's own columns are written over them, so a
        // result key equal to a version key replaces it; returning this lets inserts be chained.
        ContentValues values = genericMeasurementResult.saveTo(SemiVariable.putVersionValues(new ContentValues()));
        database.insert("composite_measurements", null, values);
        return this;
    }

    // generic results - wifi scan etc.

    public MeasurementDatabase insertWifiScans(List<Saveable> results) {
        // One wifi_scan row per result; an empty list inserts nothing.
        for (Saveable result : results) {
            ContentValues values = result.saveTo(new ContentValues());
            database.insert("wifi_scan", null, values);
        }
        return this;
    }

    public MeasurementDatabase insertCellScans(List<Saveable> results) {
        for (Saveable result : results) {
            ContentValues values = result.saveTo(new ContentValues());
            database.insert("cell_scan", null, values);
        }
        return this;
    }

    /**
	 * Helper class designed to deal with database creation and upgrading
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// When the stored schema version differs from this one, SQLiteOpenHelper calls
			// onUpgrade or onDowngrade on first open.
			super(context, "measurements", null, 3024000);
		}

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String statement : MeasurementDatabase.getCreateStatements())
                DbUtils.execSql(db, statement);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade runs the same statement lists with the version arguments in downgrade
            // order; any SQL error still ends in a full drop and recreate.
            this.onUpgrade(db, oldVersion, newVersion);
        }

        private void executeStatements(SQLiteDatabase db, List<String> statements) throws SQLException {
            // The first failing statement stops the rest of the list, and the exception goes up to
            // the handler in onUpgrade.
            try {
                for (String statement : statements)
                    db.execSQL(statement);
            } catch (SQLException sqlException) {
                throw sqlException;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each definition class is asked for statements given newVersion, oldVersion and its
            // table name; they run in order: composite, Wi-Fi scan, cell scan, then the hourly and
            // daily network and data-use tables.
            List<String> statements = CoreMeasurementResult.getColumnNames(newVersion, oldVersion, "composite_measurements", DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
            statements.addAll(SemiVariable.getColumnNamesInRange(newVersion, oldVersion, "composite_measurements", DbUtils.AddSuffixes.NO_SESSION_SUFFIXES));
            XLog.d(TAG, "onUpgrade()");

            try {
                executeStatements(db, statements);

                statements = SingleWifiScanMeasurementResult.getColumnNames(newVersion, oldVersion, "wifi_scan", DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
                executeStatements(db, statements);

                statements = SingleCellScanMeasurementResult.getColumnNames(newVersion, oldVersion, "cell_scan", DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
                executeStatements(db, statements);

                statements = AggregateNetworkDbDef.getTableCreationStatements(newVersion, oldVersion, "network_type_hour", DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
                executeStatements(db, statements);

                statements = AggregateNetworkDbDef.getTableCreationStatements(newVersion, oldVersion, "network_type_day", DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
                executeStatements(db, statements);

                statements = AggregateDataUsageDbDef.getTableCreationStatements(newVersion, oldVersion, "data_use_hour", DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
                executeStatements(db, statements);

                statements = AggregateDataUsageDbDef.getTableCreationStatements(newVersion, oldVersion, "data_use_day", DbUtils.AddSuffixes.NO_SESSION_SUFFIXES);
                executeStatements(db, statements);

            } catch (SQLException exception) {
                // Any SQL error drops every table and recreates them empty, so stored measurements
                // are lost but the schema matches getCreateStatements.
                XLog.e(TAG, exception, "SQL exception caught.");
                dropAllTables(db);
                onCreate(db);
            }
        }
    }
}
