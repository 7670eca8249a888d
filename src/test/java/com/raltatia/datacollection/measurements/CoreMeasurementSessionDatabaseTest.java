/*
 * Checks the session table of CoreMeasurementSessionDatabase under Robolectric. A composite result
 * from composite() is inserted when a session starts, and updateSession completes the same row at
 * the end together with the call parameters. The row is then read back with raw SQL. The second
 * test rolls back the version stored in the database file so that getInstance opens it again
 * through its upgrade. It then makes an end update fail by dropping a column the update writes.
 * setUp makes the Robolectric application the SDK context and resets the SDK's static state before
 * each test.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.SdkStatics;
import com.raltatia.datacollection.measurements.base.CallParametersMeasurementResult;
import com.raltatia.datacollection.measurements.base.ScreenMeasurementResult;
import com.raltatia.datacollection.measurements.base.TimeMeasurementResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * One composite reading of a session, saved at its start and completed at its end, is read back
 * from composite_measurement_sessions under its session suffixes (_a at the start, _b at the end)
 * with the version columns beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreMeasurementSessionDatabaseTest {

    /**
     * Both sub-results go into one composite named screen_session. The tests pass different times
     * and screen states for start and end, so the _a and _b columns can be told apart when read
     * back.
     */
    private static GenericMeasurementResult composite(long time, boolean screenOn) {
        TimeMeasurementResult timeResult = new TimeMeasurementResult();
        timeResult.setTime(time);
        ScreenMeasurementResult screenResult = new ScreenMeasurementResult();
        screenResult.setScreenOn(screenOn);
        return CoreMeasurementResult.newBuilder()
                .addSubResult(timeResult)
                .addSubResult(screenResult)
                .setName("screen_session")
                .build();
    }

    @Before
    public void setUp() throws Exception {
        RaltaTiaNdcSdk.context = RuntimeEnvironment.getApplication();
        SdkStatics.reset();
    }

    @Test
    public void sessionReadingIsSavedAndReadBackWithItsSuffixes() {
        CoreMeasurementSessionDatabase db = CoreMeasurementSessionDatabase.getInstance();

        db.insertSession(composite(1000L, true));
        CallParametersMeasurementResult call = CallParametersMeasurementResult.getInstance();
        // The call result comes from getInstance, and updateSession receives it alongside the end
        // reading. Only its message, NORMAL, is checked in CE_MSG.
        call.setCeCodeAndMsg("16", "NORMAL");
        db.updateSession(composite(5000L, false), call);

        try (Cursor c = db.getDatabase().rawQuery("SELECT NAME, TIME_a, SCREEN_ON_a, TIME_b, SCREEN_ON_b,"
                + " SDK_VERSION, CE_MSG FROM composite_measurement_sessions", null)) {
            // Exactly one row means the end update completed the row written at the start instead
            // of adding a second one.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("screen_session", c.getString(0));
            assertEquals(1000L, c.getLong(1));
            // The screen state is read as an integer: on at the start gives 1, and off at the end
            // gives 0 in SCREEN_ON_b.
            assertEquals(1, c.getInt(2));
            assertEquals(5000L, c.getLong(3));
            assertEquals(0, c.getInt(4));
            assertEquals(RaltaTiaNdcSdk.getSdkVersionCode(), c.getInt(5));
            assertEquals("NORMAL", c.getString(6));
        }
    }

    @Test
    public void aFailedUpgradeRebuildsTheTableAndAFailedUpdateKeepsTheSessions() throws Exception {
        // A file at 3023000 that already has the columns of 3024000: adding them again fails.
        SQLiteDatabase current = CoreMeasurementSessionDatabase.getInstance().getDatabase();
        // The path is taken before closing so the same file can be reopened directly, outside the
        // singleton.
        File file = new File(current.getPath());
        current.close();
        // After the reset, the next getInstance opens the file anew instead of returning the
        // closed database.
        SdkStatics.reset();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Only the stored version changes; the columns stay those of the current schema.
        old.setVersion(3023000);
        old.close();

        CoreMeasurementSessionDatabase db = CoreMeasurementSessionDatabase.getInstance();
        // The version still reaches 3024000 even though re-adding existing columns fails.
        assertEquals(3024000, db.getDatabase().getVersion());

        // An end update that the table refuses (here a column it lacks) leaves the stored sessions.
        db.insertSession(composite(1000L, true));
        // With CE_MSG gone, the update that writes the call message cannot be applied to the
        // table.
        db.getDatabase().execSQL("ALTER TABLE composite_measurement_sessions DROP COLUMN CE_MSG");
        CallParametersMeasurementResult call = CallParametersMeasurementResult.getInstance();
        call.setCeCodeAndMsg("16", "NORMAL");
        db.updateSession(composite(5000L, false), call);
        // The start row is found by its TIME_a of 1000 after the refused update.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getDatabase(), "composite_measurement_sessions",
                "TIME_a = 1000", null));
    }
}
