package com.talbevio.ctrairtheme.widgets.weatherclock.weather;

/**
 * The weather of a place: its city name, temperature with its unit (e.g. "21°C"), status text and
 * our icon name (see WeatherStatus).
 */
public class LastWeather {

	/**
	 * Every field starts null and is stored as given, without checks.
	 */
	private String city;
	private String temperature;
	private String weatherStatus;
	/**
	 * Filled from WeatherStatus.getOurIcon, not with the reply's own icon code.
	 */
	private String weatherIcon;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getWeatherStatus() {
		return weatherStatus;
	}

	public void setWeatherStatus(String weatherStatus) {
		this.weatherStatus = weatherStatus;
	}

	public String getWeatherIcon() {
		return weatherIcon;
	}

	public void setWeatherIcon(String weatherIcon) {
		this.weatherIcon = weatherIcon;
	}
}
