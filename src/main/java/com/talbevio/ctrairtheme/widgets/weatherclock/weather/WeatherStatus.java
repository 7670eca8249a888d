/*
 * Maps an icon code from the weather source to the widget's own icon id. Each constant holds a day
 * and a night source code and a day and a night local id. getOurIcon scans the constants in
 * declaration order and returns the first match.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock.weather;

/**
 * List of available weather status
 */
public enum WeatherStatus {
	CLEAR_SKY("01d", "01n", "_2", "_3"),
	FEW_CLOUDS("02d", "02n", "_0", "_4"),
	SCATTERED_CLOUDS("03d", "03n", "_6"),
	BROKEN_CLOUDS("04d", "04n", "_12"),
	SHOWER_RAIN("09d", "09n", "_8"),
	RAIN("10d", "10n", "_9"),
	THUNDERSTORM("11d", "11n", "_1"),
	SNOW("13d", "13n", "_10"),
	MIST("50d", "50n", "_5"),
	;

	private String mApiIconDay;
	private String mApiIconNight;

	private String mOurIconDay;
	private String mOurIconNight;

	/**
	 * The three-argument form gives day and night the same local icon.
	 */
	private WeatherStatus(String apiIcon, String apiIconNight, String ourIcon) {
		mApiIconDay = apiIcon;
		mApiIconNight = apiIconNight;
		mOurIconDay = ourIcon;
		mOurIconNight = ourIcon;
	}

	private WeatherStatus(String _api_icon_day, String _api_icon_night, String oir_day_icon, String our_nigth_icon) {
		mApiIconDay = _api_icon_day;
		mApiIconNight = _api_icon_night;
		mOurIconDay = oir_day_icon;
		mOurIconNight = our_nigth_icon;
	}

	/**
	 * Example: "02n" misses FEW_CLOUDS's day code, matches its night code and returns "_4". An
	 * unknown or null code returns "".
	 */
	public static String getOurIcon(String apiIcon) {
		for (int i = 0; i < values().length; i++) {
			WeatherStatus istatus = values()[i];
			if (istatus.mApiIconDay.equals(apiIcon)) {
				return istatus.mOurIconDay;
			} else if (istatus.mApiIconNight.equals(apiIcon)) {
				return istatus.mOurIconNight;
			}
		}
		return "";
	}

}
