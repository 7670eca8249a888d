/*
 * Tests SendAll.sendIfDue, which uploads measurement rows to stub servers and decides when a send
 * is due. The stub servers are pointed at a fresh temporary directory through the stubs.received
 * property, and uploads() finds the files there by each table's upload path. setUp resets the
 * SDK's static state and puts the device on Wi-Fi and AC power. Each test then sets the install
 * time with installedHoursAgo, fills tables with rows, and calls sendAndWait, which starts a send
 * and polls Upload.isUploading while idling the main looper. The tests then check the row counts,
 * the upload files and the recorded response codes.
 */
package com.raltatia.datacollection.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.CoreMeasurementSessionDatabase;
import com.raltatia.datacollection.measurements.CoreReportDatabase;
import com.raltatia.datacollection.measurements.CoreSpeedDatabase;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementClass;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.SessionMeasurementDatabase;
import com.raltatia.datacollection.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;

import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SendAllTest {
    /**
     * One hour in milliseconds, the unit that every install age and clock shift below is built
     * from.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * Each of these five tables gets rows and must be uploaded and emptied in the first test.
     */
    private static final MeasurementClass[] TABLES = {MeasurementClass.CORE_X_WIFISCAN, MeasurementClass.CORE,
            MeasurementClass.CORE_SESSION, MeasurementClass.CORE_X_REPORT, MeasurementClass.CORE_X_SPEED};
    private Application app;
    /**
     * Fresh per test, so upload files from an earlier test are never counted.
     */
    private File received;

    @Before
    public void setUp() throws Exception {
        // Started before any send so the SDK's requests have a server to reach.
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
        // The SDK reads its context from this static field rather than taking it as a parameter.
        RaltaTiaNdcSdk.context = app;
        // Reading the active network, which device() sets, needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The SDK keeps its databases and send times in statics: each test starts from its own.
        for (Class<?> c : new Class<?>[]{SendingDatabase.class, SendingConfig.class, DailySendingConfig.class,
                SendAll.Upload.class, MeasurementDatabase.class, CoreMeasurementSessionDatabase.class,
                CoreReportDatabase.class, CoreSpeedDatabase.class}) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                // Static long and boolean fields go back to 0 and false, and static object fields
                // go to null. Strings, arrays and other primitives are left as they are.
                if (Modifier.isStatic(f.getModifiers()) && (t == long.class || t == boolean.class
                        || !t.isPrimitive() && !t.isArray() && t != String.class)) {
                    // Most of these fields are private, so reflection must open them before
                    // writing.
                    f.setAccessible(true);
                    // The values are boxed so that Field.set can unbox them into the primitive
                    // field.
                    f.set(null, t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
                }
            }
        }
        received = Files.createTempDirectory("received").toFile();
        System.setProperty("stubs.received", received.getPath());
        // Moves the simulated clock, which ShadowSystem.currentTimeMillis reports, to the real
        // wall-clock time, so install ages and row times are relative to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The default is Wi-Fi and AC power, so a send is blocked only by the install age or by
        // what a test changes.
        device(true, true);
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.received");
    }

    @Test
    public void uploadSendsEachTableWithTheInstallationAndDeletesItsRows() throws Exception {
        // With power, 13 hours is enough for a send. The window test shows the same age fails when
        // unplugged.
        installedHoursAgo(13);
        for (MeasurementClass c : TABLES) {
            rows(c, 3);
        }
        sendAndWait();
        for (MeasurementClass c : TABLES) {
            assertEquals(0, count(c));
            // Each table's first upload file is parsed as UTF-8 JSON. It must hold the 3 rows
            // under reports and a non-empty installation object.
            JSONObject upload = new JSONObject(new String(Files.readAllBytes(uploads(c)[0].toPath()), "UTF-8"));
            assertEquals(3, upload.getJSONArray("reports").length());
            assertTrue(upload.getJSONObject("installation").length() > 0);
        }
    }

    @Test
    public void aServerErrorKeepsTheRows() throws Exception {
        installedHoursAgo(13);
        // Replaces the directory with a plain file at the same path.
        received.delete();
        received.createNewFile();
        rows(MeasurementClass.CORE, 3);
        sendAndWait();
        assertEquals(3, count(MeasurementClass.CORE));
        // The STANDARD row of the sending table joins its response codes and partial-success flag.
        // A 503 with no partial success reads "[503]|0".
        assertEquals("[503]|0", DatabaseUtils.stringForQuery(SendingDatabase.getInstance().getDatabase(),
                "select RESPONSE_CODES || '|' || PARTIAL_SUCCESS from sending where SCHEDULE = 'STANDARD'", null));
    }

    @Test
    public void batchesTakeTheNewest3000RowsAndLeaveFewerThan10ForLater() throws Exception {
        installedHoursAgo(13);
        // Row times ascend, so the 3000 newest are the last 3000 inserted. That leaves the 5
        // oldest: 3005 - 3000 = 5, which is below 10, so no second batch goes out.
        rows(MeasurementClass.CORE, 3005);
        sendAndWait();
        assertEquals(5, count(MeasurementClass.CORE));
        assertEquals(1, uploads(MeasurementClass.CORE).length);
    }

    @Test
    public void sendWindowNeedsWifiAndPowerThenRelaxes() {
        SendingConfig config = SendingConfig.getInstance();
        long now = ShadowSystem.currentTimeMillis();
        // Wi-Fi but unplugged, which only the third check tolerates.
        device(true, false);
        // At 11 hours the 12-hour minimum is not yet reached.
        assertFalse(config.checkTimeWindow(now - 11 * HOUR, 12 * HOUR, 72 * HOUR));
        // At 13 hours the minimum is passed, but power is still missing.
        assertFalse(config.checkTimeWindow(now - 13 * HOUR, 12 * HOUR, 72 * HOUR));
        // 30 hours past the 12-hour minimum, power is no longer required
        assertTrue(config.checkTimeWindow(now - 43 * HOUR, 12 * HOUR, 72 * HOUR));
    }

    @Test
    public void dailyReportIsSentOnceADay() throws Exception {
        // 06:00 GMT; installed 25 hours before; the daily report is due from midnight GMT on
        long midnight = (System.currentTimeMillis() / (24 * HOUR) + 2) * 24 * HOUR;
        // The midnight value is the UTC day start two days after today's, so the clock only moves
        // forward from what setUp set. The time is then 06:00 on that day.
        SystemClock.setCurrentTimeMillis(midnight + 6 * HOUR);
        // An offset of 0 makes the daily report due exactly from midnight GMT.
        app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("pref_random_12_hour_offset", 0).commit();
        // Installed at 05:00 the day before.
        installedHoursAgo(25);
        sendAndWait();
        awaitUploads(MeasurementClass.DAILY, 1);
        // A second send at the same time must not add a report.
        sendAndWait();
        // 08:00, still the same day, so the count must stay at 1.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        sendAndWait();
        // Gives a wrongly started upload time to land before the count is checked.
        Thread.sleep(500);
        assertEquals(1, uploads(MeasurementClass.DAILY).length);
        // 08:00 plus 17 hours is 01:00 the next day, after the next midnight, so a second report
        // is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(17));
        sendAndWait();
        awaitUploads(MeasurementClass.DAILY, 2);
    }

    @Test
    public void aNegativeOffsetSendsTheDailyReportTheSameDay() throws Exception {
        // 11:00 GMT, installed at 05:00; the offset of -10 hours makes the report due from 10:00
        long midnight = (System.currentTimeMillis() / (24 * HOUR) + 2) * 24 * HOUR;
        SystemClock.setCurrentTimeMillis(midnight + 11 * HOUR);
        // -10 hours is -36,000,000 ms, which fits in an int, so the cast does not overflow.
        app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("pref_random_12_hour_offset", (int) (-10 * HOUR)).commit();
        // Installed at 05:00 on the same day, 6 hours before 11:00.
        installedHoursAgo(6);
        sendAndWait();
        awaitUploads(MeasurementClass.DAILY, 1);
    }

    /**
     * Sets the active network to a connected Wi-Fi, or to none. It also posts a battery state of
     * 80 out of 100, plugged into AC or not plugged.
     */
    private void device(boolean wifi, boolean plugged) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast is sticky, so a later read of ACTION_BATTERY_CHANGED returns this state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    private void installedHoursAgo(int hours) {
        // The install age is read from the package's firstInstallTime, so this sets it on the
        // shadow package info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                ShadowSystem.currentTimeMillis() - hours * HOUR;
    }

    /**
     * Inserts n rows stamped now-n up to now-1 in ascending order. For example, n = 3 gives now-3,
     * now-2 and now-1.
     */
    private static void rows(MeasurementClass c, int n) {
        HasDbTable table = (HasDbTable) c.getMeasurement();
        SQLiteDatabase db = table.getMeasurementDb().getDatabase();
        // Session tables name their time column TIME_a, while the others use TIME.
        String time = table.getMeasurementDb() instanceof SessionMeasurementDatabase ? "TIME_a" : "TIME";
        // One transaction, so thousands of inserts commit once.
        db.beginTransaction();
        for (int i = 0; i < n; i++) {
            ContentValues values = new ContentValues();
            values.put(time, ShadowSystem.currentTimeMillis() - n + i);
            db.insert(table.getTableName(), null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private static long count(MeasurementClass c) {
        HasDbTable table = (HasDbTable) c.getMeasurement();
        return DatabaseUtils.queryNumEntries(table.getMeasurementDb().getDatabase(), table.getTableName());
    }

    private File[] uploads(MeasurementClass c) {
        // Upload files are named with the table's upload path followed by "-".
        String path = SendingConfig.getInstance().getUploadPath(c);
        File[] files = received.listFiles((dir, name) -> name.startsWith(path + "-"));
        // listFiles returns null when received is not a directory, as in the server-error test.
        return files == null ? new File[0] : files;
    }

    private void awaitUploads(MeasurementClass c, int n) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s before asserting the exact count.
        for (int i = 0; i < 200 && uploads(c).length < n; i++) {
            Thread.sleep(50);
        }
        assertEquals(n, uploads(c).length);
    }

    /**
     * Polls for up to 400 × 50 ms = 20 s. Each pass idles the main looper so work the upload posts
     * there can run.
     */
    private static void sendAndWait() throws InterruptedException {
        SendAll.sendIfDue();
        for (int i = 0; i < 400 && SendAll.Upload.isUploading; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
