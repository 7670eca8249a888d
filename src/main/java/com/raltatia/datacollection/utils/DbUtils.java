package com.raltatia.datacollection.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.raltatia.datacollection.measurements.MeasurementManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SQL of the SDK's tables from their DbField lists and runs the small table chores.
 *
 * Two builders serve every table:
 * - column definitions, "NAME TYPE, NAME TYPE", with the session copies NAME_a and NAME_b in place
 *   of NAME when session suffixes are asked for;
 * - upgrade statements, one "ALTER TABLE table ADD COLUMN NAME TYPE" for each field added after
 *   the old version and up to the new one. Every caller passes the new version first. The list is
 *   mutable, callers add to it.
 */
public final class DbUtils {

    public enum AddSuffixes {NO_SESSION_SUFFIXES, ADD_SESSION_SUFFIXES}

    private DbUtils() {
    }

    /**
     * SQLite type of a value class: whole numbers and booleans are INTEGER, fractions REAL, and
     * everything else (strings, JSON, enums) TEXT. java.sql.Time columns hold epoch milliseconds.
     */
    static String sqlType(Class type) {
        if (type == Integer.class || type == Long.class || type == Boolean.class || type == Short.class
                || type == Byte.class || type == java.sql.Time.class || type == java.util.Date.class) {
            return "INTEGER";
        }
        if (type == Float.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    /**
     * Copies follow the declaration order of SessionPoint, one for each constant, so that order
     * fixes the column order.
     */
    private static List<String> columnNames(DbField field, AddSuffixes addSuffixes) {
        List<String> names = new ArrayList<>();
        if (addSuffixes == AddSuffixes.ADD_SESSION_SUFFIXES) {
            for (MeasurementManager.SessionPoint sessionPoint : MeasurementManager.SessionPoint.values()) {
                names.add(field.getName() + sessionPoint.getAbbreviation());
            }
        } else {
            names.add(field.getName());
        }
        return names;
    }

    // ---- column definitions

    public static String getColumnDefinitions(DbField[] fields, AddSuffixes addSuffixes) {
        StringBuilder builder = new StringBuilder();
        for (DbField field : fields) {
            String type = sqlType(field.getType());
            for (String name : columnNames(field, addSuffixes)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(name).append(' ').append(type);
            }
        }
        return builder.toString();
    }

    // ---- upgrade statements

    public static List<String> getUpgradeStatements(int newVersion, int oldVersion, String tableName,
                                                    DbField[] fields, AddSuffixes addSuffixes) {
        List<String> statements = new ArrayList<>();
        for (DbField field : fields) {
            if (field.getVersion() > oldVersion && field.getVersion() <= newVersion) {
                String type = sqlType(field.getType());
                // With suffixes, one field gives one ALTER per session copy.
                for (String name : columnNames(field, addSuffixes)) {
                    statements.add("ALTER TABLE " + tableName + " ADD COLUMN " + name + " " + type);
                }
            }
        }
        return statements;
    }

    // ---- statements and values

    /**
     * Runs one statement; an SQLException reaches the caller (the upgrade paths recover on it).
     */
    public static void execSql(SQLiteDatabase db, String sql) {
        XLog.d("DbUtils", sql);
        db.execSQL(sql);
    }

    /**
     * Puts a value under its runtime type; null is stored as NULL and anything else (enums,
     * JSON, CharSequence) as its string form.
     */
    public static void putValue(ContentValues cv, String key, Object value) {
        if (value == null) {
            cv.putNull(key);
        } else if (value instanceof String) {
            cv.put(key, (String) value);
        } else if (value instanceof Integer) {
            cv.put(key, (Integer) value);
        } else if (value instanceof Long) {
            cv.put(key, (Long) value);
        } else if (value instanceof Float) {
            cv.put(key, (Float) value);
        } else if (value instanceof Double) {
            cv.put(key, (Double) value);
        } else if (value instanceof Boolean) {
            cv.put(key, (Boolean) value);
        } else if (value instanceof Short) {
            cv.put(key, (Short) value);
        } else if (value instanceof Byte) {
            cv.put(key, (Byte) value);
        } else if (value instanceof byte[]) {
            cv.put(key, (byte[]) value);
        } else {
            cv.put(key, value.toString());
        }
    }

    // ---- table chores

    /**
     * Once a table has no rows left, its AUTOINCREMENT counter is cleared so ids start again at 1.
     * A table that still holds rows keeps its counter, so ids never repeat among stored rows.
     */
    public static void resetTable(SQLiteDatabase db, String tableName) {
        // Only an empty table has its counter cleared; a table with rows is left alone.
        if (DatabaseUtils.queryNumEntries(db, tableName) == 0) {
            clearSequence(db, tableName);
        }
    }

    public static void resetTable(Database database, String tableName) {
        resetTable(database.getDatabase(), tableName);
    }

    /**
     * After a table is dropped, its AUTOINCREMENT counter is removed as well.
     */
    public static void cleanUpTable(SQLiteDatabase db, String tableName) {
        clearSequence(db, tableName);
    }

    /**
     * Keeps the newest maxRows rows (by _id) and deletes the rest.
     */
    public static void trimTable(Database database, String tableName, long maxRows) {
        database.getDatabase().execSQL("delete from " + tableName + " where _id not in (select _id from "
                + tableName + " order by _id desc limit ?)", new Object[]{maxRows});
    }

    private static void clearSequence(SQLiteDatabase db, String tableName) {
        // SQLite creates sqlite_sequence only once some AUTOINCREMENT table exists, and deleting
        // from it before then would fail.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' and name='sqlite_sequence'") > 0) {
            db.delete("sqlite_sequence", "name=?", new String[]{tableName});
        }
    }
}
