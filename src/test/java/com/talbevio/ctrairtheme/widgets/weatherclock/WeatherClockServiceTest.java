/*
 * An end-to-end test of the weather clock. It gives the device a GPS fix and creates a widget. It
 * then checks that the provider starts WeatherClockService and runs that service by hand. Finally
 * it polls StoredLocation until the stub weather data arrives and checks the city, the icon and
 * the drawn degrees.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import com.talbevio.ctrairtheme.R;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.StoredLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WeatherClockServiceTest {

	@Test
	public void aNewWidgetShowsTheWeatherOfTheDevicesLocation() throws Exception {
		// The service's network requests go to the stub servers.
		StubServers.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-34.6);
		fix.setLongitude(-58.4);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled, and the fix is delivered as its current location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);

		// Cleared so the next started service is the one the new widget triggers.
		shadowOf(app).clearStartedServices();
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int id = shadowOf(awm).createWidget(WeatherClockProvider.class, R.layout.widget_weather_clock);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WeatherClockService.class.getName(), started.getComponent().getClassName());
		// Creates the service and starts it with start id 1, the way the system would.
		Robolectric.buildService(WeatherClockService.class, started).create().startCommand(0, 1);
		StoredLocation stored = new StoredLocation(app);
		// Polls for up to 200 × 50 ms = 10 s while the main looper runs the service's callbacks.
		for (int i = 0; i < 200 && stored.getCityParam() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Buenos Aires", stored.getCityParam());
		assertEquals("_9", stored.getIcon());
		// The degrees image is set on the widget's view once weather has been stored.
		assertNotNull(((ImageView) shadowOf(awm).getViewFor(id).findViewById(R.id.widget_weather_clock_degrees)).getDrawable());
	}
}
