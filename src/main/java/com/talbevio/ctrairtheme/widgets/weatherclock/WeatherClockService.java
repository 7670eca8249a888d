/*
 * A sticky service that redraws every weather clock widget of this package with one RemoteViews
 * update. A receiver registered in onCreate redraws on each minute tick and on time, zone, date
 * and locale changes; a locale change also refetches the weather. Each start fetches on a
 * background thread and redraws, and the result is posted back to the main looper, where it is
 * saved. The fetching flag is only touched on the main thread and keeps one request in flight.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import com.talbevio.ctrairtheme.R;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.LastLocation;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.LastWeather;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.StoredLocation;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.WeatherStatus;

import org.json.JSONObject;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the weather clock widgets current: redraws them when the minute, date, time zone or language
 * changes, shows the stored weather, and fetches the weather for the device's last known location
 * on each start, which also comes from a tap on the weather area.
 */
public class WeatherClockService extends Service {

	public static final String TAG = WeatherClockProvider.TAG;
	private static final String WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather?units=metric";
	private static final OkHttpClient client = new OkHttpClient();

	private final WeatherClockRenderer renderer = new WeatherClockRenderer();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private StoredLocation storedLocation;
	private LastLocation lastLocation;
	private boolean fetching;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
				// The renderer gets the new locale before update(), so the redraw that follows
				// uses the new language.
				renderer.onLanguageChanged(Locale.getDefault());
				fetchWeather();
			}
			update();
		}
	};

	/** The class name of the widget provider this service draws. */
	public static String getClassName(Context context) {
		return WeatherClockProvider.class.getName();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		renderer.setContext(this);
		renderer.setLocale(Locale.getDefault());
		storedLocation = new StoredLocation(this);
		lastLocation = storedLocation.getLastLocation();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		// These broadcasts, ACTION_TIME_TICK in particular, must be registered at runtime rather
		// than in the manifest, and this receiver stays registered until onDestroy.
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		fetchWeather();
		update();
		// START_STICKY has the system recreate the service after it is killed. The restart arrives
		// with a null intent, which is harmless because this method never reads the intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		renderer.onDestroyed();
		super.onDestroy();
	}

	private void update() {
		// Tapping restarts this service, which fetches again and redraws. With request code 0 and
		// no extras, every update reuses the same PendingIntent.
		PendingIntent refresh = PendingIntent.getService(this, 0, new Intent(this, WeatherClockService.class), 0);
		// with no weather the renderer shows its loading text: the next start or tap fetches again
		renderer.prepareWeather(null, refresh, lastLocation);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_weather_clock);
		renderer.renderWidget(this, views);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(this, getClassName(this))), views);
	}

	private void fetchWeather() {
		if (fetching)
			return;
		final Location location = getLastKnownLocation();
		if (location == null)
			return;
		fetching = true;
		// The language is captured here and saved only when the fetch succeeds, so the stored
		// locale matches the language of the stored weather text.
		final String lang = Locale.getDefault().getLanguage();
		final String url = WEATHER_URL + "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
				+ "&lang=" + lang + "&appid=" + getString(R.string.widget_weather_clock_api_key);
		// The network call runs off the main thread, and its result is posted back so that
		// fetching, lastLocation and the views are only touched on the main looper.
		new Thread(() -> {
			final LastLocation fetched = fetch(url, location);
			handler.post(() -> {
				fetching = false;
				if (fetched != null) {
					lastLocation = fetched;
					storedLocation.saveLastLocation(fetched);
					storedLocation.setLocale(lang);
				}
				update();
			});
		}, "weather-clock").start();
	}

	/** The newest fix of the enabled providers; null without one or without the permission. */
	private Location getLastKnownLocation() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// Keeps the fix with the latest time across all enabled providers; for example, a
				// network fix from a minute ago wins over a GPS fix from an hour ago.
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			}
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission");
		}
		return best;
	}

	/** The place with the weather the API gives for it; null when that fails. */
	private static LastLocation fetch(String url, Location location) {
		try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
			// A non-2xx status is turned into an exception, so it takes the same null path as
			// network and JSON errors.
			if (!response.isSuccessful())
				throw new IllegalStateException("HTTP " + response.code());
			JSONObject json = new JSONObject(response.body().string());
			JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
			LastWeather lastWeather = new LastWeather();
			lastWeather.setCity(json.getString("name"));
			// The metric units in the query make temp Celsius, and it is rounded to a whole
			// degree, so 21.6 gives "22°C".
			lastWeather.setTemperature(Math.round(json.getJSONObject("main").getDouble("temp")) + "°C");
			lastWeather.setWeatherStatus(weather.getString("description"));
			lastWeather.setWeatherIcon(WeatherStatus.getOurIcon(weather.getString("icon")));
			LastLocation lastLocation = new LastLocation();
			lastLocation.setLatitude(location.getLatitude());
			lastLocation.setLongitude(location.getLongitude());
			lastLocation.setWeather(lastWeather);
			return lastLocation;
		} catch (Exception e) {
			Log.w(TAG, "weather: " + e);
			return null;
		}
	}
}
