/*
 * Checks that MeasurementDatabase upgrades an older database file in place, and that hourly
 * data-use aggregation merges repeated readings. The first test opens the current schema, closes
 * it, strips the newer columns directly on the file, stores a row and rolls the version back. It
 * then reopens the file through getInstance. resetSingleton clears the class's static fields by
 * reflection so the next getInstance opens the file again; it is called only after the database is
 * closed. The two columns helpers list a table's column names, either on an open database or on a
 * file opened read-only and closed afterwards.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatia.datacollection.RaltaTiaNdcSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * A measurements database left by an older release is opened by MeasurementDatabase: the upgrade
 * adds the columns that came after it (DbUtils: version above the old one, up to the new one, new
 * version passed first) and keeps the stored rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementDatabaseUpgradeTest {

    @Before
    public void setUp() throws Exception {
        RaltaTiaNdcSdk.context = RuntimeEnvironment.getApplication();
        resetSingleton();
    }

    /**
     * The names must match MeasurementDatabase's static fields. getDeclaredField throws
     * NoSuchFieldException otherwise and fails the test. Passing null as the target works only
     * because the fields are static.
     */
    static void resetSingleton() throws Exception {
        for (String name : new String[]{"instance", "database", "helper"}) {
            Field field = MeasurementDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void olderDatabaseGainsTheColumnsAddedSince() throws Exception {
        // The current schema, then turned back into that of release 3023000: the columns added in
        // 3024000 go, a row is stored, and the file says 3023000.
        SQLiteDatabase current = MeasurementDatabase.getInstance().getDatabase();
        // The path is kept before closing so the very file the singleton created can be edited by
        // hand.
        File file = new File(current.getPath());
        current.close();
        resetSingleton();

        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // SQLite's DROP COLUMN removes each column added in 3024000, so the upgrade has something
        // to add back.
        old.execSQL("ALTER TABLE composite_measurements DROP COLUMN DATA_ENABLED");
        for (String table : new String[]{"network_type_hour", "network_type_day"}) {
            for (String column : new String[]{"NETWORK_TYPE_INT", "SS_STATE", "SS_ROAMING"}) {
                old.execSQL("ALTER TABLE " + table + " DROP COLUMN " + column);
            }
        }
        // Only TIME and NETWORK_TYPE are given; the row is later found by TIME=1234 to show it
        // survived the upgrade.
        old.execSQL("INSERT INTO composite_measurements (TIME, NETWORK_TYPE) VALUES (1234, 'LTE')");
        old.setVersion(3023000);
        old.close();
        // The check runs on the file before the singleton reopens it, confirming the column is
        // really gone.
        assertTrue(!columns(file, "composite_measurements").contains("DATA_ENABLED"));

        // The file now reports 3023000, so opening it runs the upgrade up to 3024000.
        SQLiteDatabase upgraded = MeasurementDatabase.getInstance().getDatabase();

        assertEquals(3024000, upgraded.getVersion());
        assertTrue(columns(upgraded, "composite_measurements").contains("DATA_ENABLED"));
        assertTrue(columns(upgraded, "network_type_day").containsAll(
                java.util.Arrays.asList("NETWORK_TYPE_INT", "SS_STATE", "SS_ROAMING")));
        // Kept, so no drop-and-recreate happened.
        try (Cursor cursor = upgraded.rawQuery("SELECT NETWORK_TYPE FROM composite_measurements WHERE TIME=1234", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("LTE", cursor.getString(0));
        }
    }

    @Test
    public void anHourAggregatedTwiceWhileOpenKeepsItsNewestCounter() {
        // Two readings of the same hour, sent one at a time: the download counter grows 100 to 500.
        SQLiteDatabase db = MeasurementDatabase.getInstance().getDatabase();
        // Both rows use the same timestamp, so they fall into the same hour bucket.
        long now = System.currentTimeMillis();
        db.execSQL("INSERT INTO composite_measurements (_id, TIME, DT_TOT_RX_BYTES_CELL) VALUES (1, ?, 100)", new Object[]{now});
        // Each call passes the id of the row just inserted as both of its number arguments, so
        // each aggregation covers one reading.
        MeasurementDatabase.getInstance().updateAggregateDbs(db, 1, 1);
        db.execSQL("INSERT INTO composite_measurements (_id, TIME, DT_TOT_RX_BYTES_CELL) VALUES (2, ?, 500)", new Object[]{now});
        MeasurementDatabase.getInstance().updateAggregateDbs(db, 2, 2);

        try (Cursor cursor = db.rawQuery("SELECT MAX, TOTAL FROM data_use_hour"
                + " WHERE DIRECTION = 'DOWNLOAD' AND NETWORK_CONNECTION_TYPE = 0", null)) {
            // One row means the second aggregation updated the hour's existing row instead of
            // adding another.
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            // MAX holds the newest counter, 500, and TOTAL is its growth across the hour, 500 -
            // 100 = 400, not the sum 600.
            assertEquals(500, cursor.getLong(0));
            assertEquals(400, cursor.getLong(1));
        }
    }

    private static Set<String> columns(File file, String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return columns(db, table);
        } finally {
            db.close();
        }
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(1));
            }
        }
        return names;
    }
}
