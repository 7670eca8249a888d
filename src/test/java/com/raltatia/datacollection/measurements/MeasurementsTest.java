/*
 * Runs single measurements directly under Robolectric and advances the main looper by hand. Work
 * posted to that looper only runs when the test idles it. setUp resets the SDK's static state and
 * sets the Robolectric application as the SDK context. The tests cover four cases: that each UI
 * measurement finishes exactly once; that a location fix reaches a measurement started while
 * another is still connecting; that orientation sensors are released when no reading came; and
 * that install-referrer parts are parsed under a Turkish default locale.
 */
package com.raltatia.datacollection.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.SdkStatics;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.OrientationMeasurement;
import com.raltatia.datacollection.measurements.invariable.InstallReferrer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Single measurements finish each performer, fill their own results and release their sensors. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkStatics.reset();
        app = RuntimeEnvironment.getApplication();
        RaltaTiaNdcSdk.context = app;
    }

    @Test
    public void everyUiMeasurementPerformedBeforeTheRefreshFinishesOnce() {
        // One counter per UiMeasurement, so a missing or doubled finish shows up at its own index.
        AtomicInteger[] finished = {new AtomicInteger(), new AtomicInteger()};
        for (AtomicInteger count : finished) {
            UiMeasurement ui = new UiMeasurement();
            ui.addFinishListener(count::incrementAndGet);
            // Both measurements are performed before the looper runs, so the second starts while
            // the first's work is still pending.
            ui.perform(new MeasurementInstruction("ui", ui, null, false));
        }
        // Ten seconds of main-looper time let delayed posts run. Each counter must then be exactly
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, finished[0].get());
        assertEquals(1, finished[1].get());
    }

    @Test
    public void aLocationMeasurementPerformedWhileTheClientConnectsGetsItsFix() {
        // The permission, the enabled GPS provider and the simulated fix together give the shadow
        // LocationManager a fix to hand out.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);

        LocationMeasurement first = new LocationMeasurement();
        first.perform(new MeasurementInstruction("loc", first, null, false));
        LocationMeasurement later = new LocationMeasurement();
        later.perform(new MeasurementInstruction("loc", later, null, false));
        // The looper is idled only after both measurements are performed. The later one therefore
        // starts while the first is still waiting for its client.
        shadowOf(Looper.getMainLooper()).idle();

        // The latitude is compared with a tolerance of 1e-9, so the fix delivered to the later
        // measurement must be the simulated one.
        assertEquals(52.52, ((LocationMeasurementResult) later.getResult()).getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void anOrientationMeasurementWithoutAReadingReleasesItsSensors() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered with the shadow SensorManager so the measurement has a
        // sensor to listen to.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        OrientationMeasurement orientation = new OrientationMeasurement();
        orientation.perform(new MeasurementInstruction("o", orientation, null, false));
        // The result is taken without any sensor event delivered. The next line then checks that
        // the measurement is no longer registered as a listener.
        orientation.getResult();
        assertFalse(shadowOf(sm).hasListener(orientation));
    }

    @Test
    public void referrerPartsAreStoredUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            InstallReferrer.handleReferrer("utm_source=google-play&utm_medium=organic&utm_campaign=spring");
            assertEquals("organic", InstallReferrer.getStoredReferrer(InstallReferrer.ReferrerData.UTM_MEDIUM));
            assertEquals("spring", InstallReferrer.getStoredReferrer(InstallReferrer.ReferrerData.UTM_CAMPAIGN));
        } finally {
            // The previous default locale is restored even when an assertion fails, since it is
            // shared by the whole JVM.
            Locale.setDefault(locale);
        }
    }
}
