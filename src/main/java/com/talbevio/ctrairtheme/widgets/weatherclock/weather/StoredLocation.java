/*
 * Persists the weather widget's last known location and weather in one private SharedPreferences
 * file and rebuilds it on demand. Each getter and setter reopens that file by name and writes
 * through commit, so a setter's value is on disk when it returns. saveLastLocation writes the
 * coordinates and city, and the weather fields when present. getLastLocation reads them back and
 * builds a LastLocation only when enough of them are set. Locale is written only through its own
 * setter, not by saveLastLocation.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class StoredLocation {

	/**
	 * Used only to open the preferences file.
	 */
	private Context mContext;
	
	public static final String SHARED_PREFS = "LauncherCustomPrefs_WeatherWidget";
	public static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;
	
	/**
	 * Keys inside SHARED_PREFS; changing any of these strings leaves values saved under the old
	 * key unread.
	 */
	public static final String PARAM_LONGITUDE = "wdgt_weather_longitude"; 
	public static final String PARAM_LATITUDE = "wdgt_weather_latitude"; //last place
	
	public static final String PARAM_CITY = "wdgt_weather_city";
	public static final String PARAM_TEMPERATURE = "wdgt_weather_temperature";
	public static final String PARAM_STATUS = "wdgt_weather_status";
	public static final String PARAM_ICON = "wdgt_weather_icon";
	public static final String PARAM_LOCALE = "wdgt_weather_locale";
	
	public StoredLocation(Context context) {
		mContext = context;
	}
	
	
	/**
	 * Reads every stored field first, then assembles a LastLocation holding the coordinates and a
	 * LastWeather with city, temperature, status and icon.
	 */
	public LastLocation getLastLocation() {
		double lon = getLongitudeParam();
		double lat = getLatitudeParam();
		String cityName = getCityParam();
		String wetherTempr = getTemperature();
		String weatherStat = getStatus();
		String icon = getIcon();
		String localeParam = getLocale();

		LastLocation lastLocation = null;
		
		// Zero for both coordinates is the stored default and yields null, as does any missing
		// string field. Status is not checked and may be null.
		if ((lon != 0 || lat != 0) && cityName != null && wetherTempr != null && icon != null) {
			LastLocale locale = new LastLocale(localeParam);
			lastLocation = new LastLocation();
			lastLocation.setLongitude(lon);
			lastLocation.setLatitude(lat);
			LastWeather lastWether = new LastWeather();
			lastWether.setCity(cityName);
			lastWether.setTemperature(wetherTempr);
			lastWether.setWeatherStatus(weatherStat);
			lastWether.setWeatherIcon(icon);
			
			lastLocation.setWeather(lastWether); 
		}

		return lastLocation;
	}

	

	/**
	 * When the location carries no weather, the stored temperature, status and icon are left as
	 * they were, so a later read can pair new coordinates with old weather. A null city passed to
	 * putString removes the key, which makes getLastLocation return null.
	 */
	public void saveLastLocation(LastLocation lastLocation) {
		setLongitudeParam(lastLocation.getLongitude());
		setLatitudeParam(lastLocation.getLatitude());
		setCityParam(lastLocation.getCity());
		
		if (lastLocation.getWeather() != null) {
			setTemperature(lastLocation.getWeather().getTemperature());
			setStatus(lastLocation.getWeather().getWeatherStatus());
			setIcon(lastLocation.getWeather().getWeatherIcon());
		}
		
	}


	public void setLongitudeParam(double longitude) {
	    SharedPreferences prefs =  mContext.getSharedPreferences(SHARED_PREFS, SHARED_PREFS_MODE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	// Coordinates are narrowed to float, so they come back accurate only to a few
	    	// millionths of a degree.
	    	editor.putFloat(PARAM_LONGITUDE, (float) longitude);
	    	editor.commit();
	    }
	}
	
	public double getLongitudeParam() {
	    SharedPreferences prefs =  mContext.getSharedPreferences(SHARED_PREFS, SHARED_PREFS_MODE);
	    double longitude = 0;
	    if (prefs != null) {
		    // A missing key gives 0, the same value getLastLocation treats as no location.
		    longitude = Float.valueOf(prefs.getFloat(PARAM_LONGITUDE, 0)).doubleValue();
	    }
	    return longitude;
	}

	public void setLatitudeParam(double latitude) {
	    SharedPreferences prefs =  mContext.getSharedPreferences(SHARED_PREFS, SHARED_PREFS_MODE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putFloat(PARAM_LATITUDE, (float) latitude);
	    	editor.commit();
	    }
	}
	
	public double getLatitudeParam() {
	    SharedPreferences prefs =  mContext.getSharedPreferences(SHARED_PREFS, SHARED_PREFS_MODE);
	    double latitude = 0;
	    if (prefs != null) {
		    latitude = Float.valueOf(prefs.getFloat(PARAM_LATITUDE, 0)).doubleValue();
	    }
	    return latitude;
	}

	public void setCityParam(String city) {
		setStringValue(city, PARAM_CITY);
	}
	
	public String getCityParam() {
		return getStringValue(PARAM_CITY);
	}
	
	public void setTemperature(String temperature) {
		setStringValue(temperature, PARAM_TEMPERATURE);
	}
	
	public String getTemperature() {
		return getStringValue(PARAM_TEMPERATURE);
	}

	public void setStatus(String status) {
		setStringValue(status, PARAM_STATUS);
	}
	
	public String getStatus() {
		return getStringValue(PARAM_STATUS);
	}

	public void setIcon(String icon) {
		setStringValue(icon, PARAM_ICON);
	}
	
	public String getIcon() {
		return getStringValue(PARAM_ICON);
	}

	public void setLocale(String iso) {
		setStringValue(iso, PARAM_LOCALE);
	}
	
	public String getLocale() {
		return getStringValue(PARAM_LOCALE);
	}

	public void setStringValue(String value, String key) {
	    SharedPreferences prefs =  mContext.getSharedPreferences(SHARED_PREFS, SHARED_PREFS_MODE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putString(key, value);
	    	editor.commit();
	    }
	}
	public String getStringValue(String key) {
	    SharedPreferences prefs =  mContext.getSharedPreferences(SHARED_PREFS, SHARED_PREFS_MODE);
	    String value = "";
	    if (prefs != null) {
		    // An absent key returns null, not ""; the "" start value is returned only if the
		    // preferences object is null.
		    value = prefs.getString(key, null);
	    }
	    // Logs every read, including null results.
	    Log.i("weather", key+ " getStringValue =" + value);
	    return value;
	}

}
