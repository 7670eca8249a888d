/*
 * Two wifi measurements are checked. WifiScanMeasurement is fed scan results through the shadow
 * WifiManager, and the rows it writes to MeasurementDatabase's wifi_scan table are read back.
 * CurrentWifiMeasurement runs with a context that returns no WifiManager, and its saved values are
 * checked. Each test resets the SDK's static state and sets the context itself.
 */
package com.raltatia.datacollection.measurements.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.SdkStatics;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementInstruction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/** A wifi scan saves one wifi_scan row per access point the phone found. */
@RunWith(RobolectricTestRunner.class)
public class WifiScanMeasurementTest {

    /**
     * ScanResult is filled through its public fields after the no-argument constructor; only the
     * four fields the test reads back are set.
     */
    private static ScanResult accessPoint(String ssid, String bssid, int level, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = level;
        r.frequency = frequency;
        return r;
    }

    @Test
    public void scanSavesARowPerAccessPoint() throws Exception {
        SdkStatics.reset();
        Application app = RuntimeEnvironment.getApplication();
        RaltaTiaNdcSdk.context = app;
        // Both permissions are granted on the shadow application before the scan runs.
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                accessPoint("HomeNet", "aa:bb:cc:dd:ee:01", -55, 2437), accessPoint("Office5G", "aa:bb:cc:dd:ee:02", -71, 5180)));

        new WifiScanMeasurement().perform(new MeasurementInstruction("wifi", new WifiScanMeasurement(), null, true));
        // One second of main-looper time lets work posted there run before the table is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        try (Cursor c = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "select WFS_SSID, WFS_BSSID, WFS_LEVEL, WFS_FQ from wifi_scan order by WFS_SSID", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("HomeNet", c.getString(0));
            assertEquals("aa:bb:cc:dd:ee:01", c.getString(1));
            assertEquals(-55, c.getInt(2));
            c.moveToNext();
            assertEquals("Office5G", c.getString(0));
            assertEquals(5180, c.getInt(3));
        }
    }

    @Test
    public void currentWifiWithoutAWifiManagerSavesNoConnection() throws Exception {
        SdkStatics.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        // The wrapper answers null only for WIFI_SERVICE and passes every other service name on to
        // the application.
        RaltaTiaNdcSdk.context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        CurrentWifiMeasurement current = new CurrentWifiMeasurement();
        current.perform(new MeasurementInstruction("wifi", current, null, true));

        // saveTo writes the result into the given ContentValues. A present key with a null value
        // means the column is saved as NULL rather than left out.
        ContentValues values = current.getResult().saveTo(new ContentValues());
        assertTrue(values.containsKey("WF_BSSID"));
        assertNull(values.get("WF_BSSID"));
    }
}
