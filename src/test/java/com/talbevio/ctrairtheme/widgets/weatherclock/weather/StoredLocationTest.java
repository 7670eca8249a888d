/*
 * Tests that StoredLocation saves a place with negative coordinates, a city and weather, and
 * restores them. Each step uses a new StoredLocation, so the values come back from storage and not
 * from the object that saved them.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredLocationTest {

	@Test
	public void aPlaceWestAndSouthIsRestoredWithItsCityAndWeather() {
		Context app = RuntimeEnvironment.getApplication();
		// Nothing is stored yet, so there is no last location.
		assertNull(new StoredLocation(app).getLastLocation());
		LastWeather weather = new LastWeather();
		weather.setCity("Buenos Aires");
		weather.setTemperature("24°C");
		weather.setWeatherStatus("light rain");
		weather.setWeatherIcon("_9");
		LastLocation place = new LastLocation();
		place.setLatitude(-34.6);
		place.setLongitude(-58.4);
		place.setWeather(weather);
		new StoredLocation(app).saveLastLocation(place);

		LastLocation back = new StoredLocation(app).getLastLocation();
		// The tolerance allows for small rounding of the stored coordinates.
		assertEquals(-34.6, back.getLatitude(), 1e-4);
		assertEquals(-58.4, back.getLongitude(), 1e-4);
		// The city was set on the weather but is read back from the place.
		assertEquals("Buenos Aires", back.getCity());
		assertEquals("24°C", back.getWeather().getTemperature());
		assertEquals("light rain", back.getWeather().getWeatherStatus());
		assertEquals("_9", back.getWeather().getWeatherIcon());
	}
}
