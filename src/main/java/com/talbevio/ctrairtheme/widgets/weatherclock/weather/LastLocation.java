/*
 * Holds a coordinate pair and the weather fetched for it through plain getters and setters; the
 * city is not stored here but read through the weather.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock.weather;

/**
 * A place and its weather; the city is the one its weather names.
 */
public class LastLocation {

	private double longitude;
	private double latitude;
	private LastWeather weather;

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public LastWeather getWeather() {
		return weather;
	}

	public void setWeather(LastWeather weather) {
		this.weather = weather;
	}

	/**
	 * Null until a weather is set, so a location without weather has no city.
	 */
	public String getCity() {
		return weather == null ? null : weather.getCity();
	}
}
