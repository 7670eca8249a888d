/*
 * Draws the weather clock widget's content as bitmaps into a RemoteViews that the caller then
 * pushes. Before rendering, the caller sets the context used for font drawing and the locale used
 * by every date format. prepareWeather then supplies the status text, the weather click intent and
 * the location. renderWidget fills, in order, the alarm click, the time with its AM/PM marker, the
 * date and the weather. Each drawn bitmap is kept in a field so it can be recycled before it is
 * replaced. The date bitmap is only rebuilt when its text changes.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.talbevio.Utils;
import com.talbevio.ctrairtheme.R;
import com.talbevio.ctrairtheme.widgets.weatherclock.clock.AlarmUtils;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.LastLocation;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.LastWeather;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.WeatherStatus;
import com.talbevio.graphics.font.FontBitmap;
import com.talbevio.graphics.font.FontType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WeatherClockRenderer {
	
	public static final String TAG = "wdgt_weather_clock";

	/**
	 * Used only by the text-drawing helpers. It can differ from the context passed to
	 * renderWidget, and it must be set through setContext before any text is drawn.
	 */
	private Context context;
	/**
	 * Passed to every date format, calendar and font call; set by setLocale or onLanguageChanged.
	 */
	private Locale curLocale;
	private FontType goodDogFont;
	private FontType robotoFont;
	
	private Bitmap bitmapTime = null;
	private Bitmap bitmapAmPm = null;
	private Bitmap bitmapDate = null;
	
	/**
	 * The date text behind bitmapDate. A mismatch, or null, forces a redraw.
	 */
	private String prevDate = null;
	
	/**
	 * Shown in the city slot when there is no weather. A null value is replaced by "Loading..." at
	 * render time.
	 */
	private String currentStateString = null;
	private PendingIntent pendingIntent;
	private LastLocation lastLocation;
	private Bitmap bitmapCity = null;
	private Bitmap bitmapDegrees = null;
	private Bitmap bitmapDegreesSign = null;
	private Bitmap bitmapIcon = null;


	/**
	 * Only stores the values. They take effect on the next renderWidget call.
	 */
	public void prepareWeather(String stateString, PendingIntent pendingIntent, LastLocation lastLocation) {
		this.currentStateString = stateString;
		this.pendingIntent = pendingIntent;
		this.lastLocation = lastLocation;
	}
	
	/**
	 * Both fonts are created once, on the first call, and reused afterwards. Bordered text always
	 * uses the GoodDog font, while the date and city use Roboto.
	 */
	public void renderWidget(Context context , RemoteViews views){
		if (goodDogFont == null){
			goodDogFont = new FontType(
					"fonts/GoodDog.otf",
					"fonts/consola.ttf");
		}
		
		if (robotoFont == null) {
			robotoFont = new FontType(
					"fonts/Roboto-Regular.ttf", 
					"fonts/consola.ttf");
		}
		
		renderAlarm(context, views);
		renderTime(context, views);
		renderDate(context, views);
		renderWeather(context, views);
	}
	
	/**
	 * If AlarmUtils yields no intent, the alarm view gets no click action.
	 */
	private void renderAlarm(Context context, RemoteViews views){
		Intent intent = AlarmUtils.getAlarmIntent(context);
		if (intent != null) {
			views.setOnClickPendingIntent(R.id.WidgetWeatherClockAlarm,
					PendingIntent.getActivity(context, 0, intent, 0));
		}
	}
	
	private void renderTime(Context context, RemoteViews views) {
		final int fontColor = context.getResources().getColor(R.color.widget_weather_clock_time);
		final int borderColor = context.getResources().getColor(R.color.widget_weather_clock_time_border);
		// In 12-hour mode the smaller size leaves room for the AM/PM marker beside the time.
		final int timeSize =  getAmPm(context) == null ? context.getResources().getInteger(R.integer.widget_weather_clock_time) : context.getResources().getInteger(R.integer.widget_weather_clock_time_small);
		final int timeBorderSize = context.getResources().getInteger(R.integer.widget_weather_clock_time_border);
		// The old bitmap is recycled before the new one is drawn, so only one time bitmap is held
		// at a time.
		Utils.recycleBitmap(bitmapTime);
		final String timeString = getTime(context);
		bitmapTime = getTextBitmap(timeString, fontColor, timeSize, borderColor, timeBorderSize);
		views.setImageViewBitmap(R.id.widget_weather_clock_time_text, bitmapTime);
		
		// A non-null result means 12-hour mode. The marker is drawn and shown; otherwise its view
		// is hidden.
		if (getAmPm(context) != null) {
			Utils.recycleBitmap(bitmapAmPm);
			final int amPmFontColor = context.getResources().getColor(R.color.widget_weather_clock_am_pm);
			final int amPmBorderColor = context.getResources().getColor(R.color.widget_weather_clock_am_pm_border);
			final int amPmSize = context.getResources().getInteger(R.integer.widget_weather_clock_am_pm);
			final int amPmBorderSize =context.getResources().getInteger(R.integer.widget_weather_clock_am_pm_border);
			final String amPmString = getAmPm(context);
			bitmapAmPm = getTextBitmap(amPmString, amPmFontColor, amPmSize, amPmBorderColor, amPmBorderSize);
			views.setImageViewBitmap(R.id.widget_weather_clock_time_am_pm, bitmapAmPm);
			views.setViewVisibility(R.id.widget_weather_clock_time_am_pm, View.VISIBLE);
		}else{
			views.setViewVisibility(R.id.widget_weather_clock_time_am_pm, View.GONE);
		}
	}

	/**
	 * "hh" gives hours 01 to 12 and "HH" gives 00 to 23. For example, a quarter past one in the
	 * afternoon gives "01:15" in 12-hour mode and "13:15" in 24-hour mode.
	 */
	private String getTime(Context context) {
		DateFormat timeformat;
		if (!android.text.format.DateFormat.is24HourFormat(context)) {
			timeformat = new SimpleDateFormat("hh:mm", curLocale);
		} else {
			timeformat = new SimpleDateFormat("HH:mm", curLocale);
		}

		Calendar calendar = Calendar.getInstance(curLocale);
		return timeformat.format(calendar.getTime());
	}
	
	/**
	 * Returns null in 24-hour mode, and renderTime uses that null to hide the marker.
	 */
	private String getAmPm(Context context) {
		String ampmText = null;
		if (!android.text.format.DateFormat.is24HourFormat(context)) {
			final DateFormat timeformat = new SimpleDateFormat("aa", curLocale);
			final Calendar calendar = Calendar.getInstance(curLocale);
			ampmText = timeformat.format(calendar.getTime());
		}
		return ampmText;
	}

	private void renderDate(Context context, RemoteViews views) {
		final String date = getDate(context);
		// Skips redrawing while the text is unchanged. onLanguageChanged clears prevDate so that a
		// new locale forces a redraw.
		if (prevDate == null || !prevDate.equals(date)) {
			prevDate = date;
			Utils.recycleBitmap(bitmapDate);
			int size = context.getResources().getInteger(R.integer.widget_weather_clock_date);
			final int fontColor = context.getResources().getColor(R.color.widget_weather_clock_date);
			bitmapDate = getTextBitmap(date, fontColor, size, robotoFont);
		}
		// Set on every call, so the views passed in carry the date even when the cached bitmap is
		// reused.
		views.setImageViewBitmap(R.id.widget_weather_clock_date_text, bitmapDate);

	}

	private String getDate(Context context) {
		// Full weekday name, stand-alone full month name and a two-digit day, all in curLocale.
		final DateFormat dateformat = new SimpleDateFormat("EEEE, LLLL dd", curLocale);
		final Calendar calendar = Calendar.getInstance(curLocale);
		return dateformat.format(calendar.getTime());
	}
	
	private void renderWeather(Context context, RemoteViews views) {
		
		// Set in both branches. If prepareWeather was never called, this passes null.
		views.setOnClickPendingIntent(R.id.WidgetWeatherClockWeather, pendingIntent);
		
		// With no weather, a fallback icon and the status text are shown; the degree views are
		// cleared.
		if (lastLocation == null || lastLocation.getWeather() == null) {
			
			Utils.recycleBitmap(bitmapIcon);
			final int resourceSadFrog = context.getResources().getIdentifier("icon_sad_frog", "drawable", context.getPackageName());
			// The fallback icon is looked up by resource name and scaled to 60%.
			bitmapIcon = getScaledBitmapById(context, resourceSadFrog, 0.6f);
			views.setImageViewBitmap(R.id.widget_weather_clock_icon, bitmapIcon);

			Utils.recycleBitmap(bitmapDegrees);
			// Nulled after recycling so that the next recycle call does not receive an already
			// recycled bitmap, and so the view gets cleared.
			bitmapDegrees = null;
			views.setImageViewBitmap(R.id.widget_weather_clock_degrees, bitmapDegrees);
			
			Utils.recycleBitmap(bitmapDegreesSign);
			bitmapDegreesSign = null;
			views.setImageViewBitmap(R.id.widget_weather_clock_degrees_sign, bitmapDegreesSign);

			Utils.recycleBitmap(bitmapCity);
			
			Log.i(TAG, "stateString = " + currentStateString);
			
			if (currentStateString == null) {
				// Stored back in the field, so the text persists until prepareWeather supplies
				// another.
				currentStateString = "Loading...";
			}
			
			int textSize = context.getResources().getInteger(R.integer.widget_weather_clock_city);
			final int textColor = context.getResources().getColor(R.color.widget_weather_clock_city);
			// Text longer than 20 characters switches to the smaller size; a 25-character status,
			// for example, uses city_small.
			if (currentStateString.length()>20){
				textSize = context.getResources().getInteger(R.integer.widget_weather_clock_city_small);
			}
			bitmapCity = getTextBitmap(currentStateString, textColor, textSize, robotoFont);
			views.setImageViewBitmap(R.id.widget_weather_clock_city, bitmapCity);

		} else {
			
			final LastWeather lastWeather = lastLocation.getWeather();
			
			Utils.recycleBitmap(bitmapCity);
			final String textCity = lastLocation.getCity();
			int textSize = context.getResources().getInteger(R.integer.widget_weather_clock_city);
			final int textColor = context.getResources().getColor(R.color.widget_weather_clock_city);
			if (textCity.length()>20){
				textSize = context.getResources().getInteger(R.integer.widget_weather_clock_city_small);		
			}
			bitmapCity = getTextBitmap(textCity, textColor, textSize, robotoFont);
			views.setImageViewBitmap(R.id.widget_weather_clock_city, bitmapCity);
			
			Utils.recycleBitmap(bitmapDegrees);
			String degreeDrawString = lastWeather.getTemperature();
			if (degreeDrawString.equals("")) {
				// An empty temperature falls back to a zero reading, so the suffix trim below
				// still has text to cut.
				degreeDrawString = "0°C";
			}
			// drop the two-character unit suffix, the degree sign is drawn separately
			degreeDrawString = degreeDrawString.substring(0,	degreeDrawString.length() - 2);

			final int degreesSize = context.getResources().getInteger(R.integer.widget_weather_clock_degrees);
			final int degreesBorderSize = context.getResources().getInteger(R.integer.widget_weather_clock_degrees_border);
			final int degreesColor = context.getResources().getColor(R.color.widget_weather_clock_degrees);
			final int degreesBorderColor = context.getResources().getColor(R.color.widget_weather_clock_degrees_border);
			bitmapDegrees = getTextBitmap(degreeDrawString, degreesColor, degreesSize, degreesBorderColor, degreesBorderSize);
			views.setImageViewBitmap(R.id.widget_weather_clock_degrees, bitmapDegrees);

			
			Utils.recycleBitmap(bitmapDegreesSign);
			// The sign is two thirds of the degrees size, truncated; a size of 50 gives 33. The
			// letter "o" is drawn in the same colors and border.
			int degreesSignTextSize = (int) (degreesSize/1.5);
			final String degreesSymbol = "o";
			bitmapDegreesSign = getTextBitmap(degreesSymbol, degreesColor, degreesSignTextSize, degreesBorderColor, degreesBorderSize);
			views.setImageViewBitmap(R.id.widget_weather_clock_degrees_sign, bitmapDegreesSign);

			Utils.recycleBitmap(bitmapIcon);
			String getIconString = lastWeather.getWeatherIcon();
			if (getIconString == null || getIconString.trim().equals("")){
			    // A missing icon name falls back to WeatherStatus's mapping of "02d". The drawable
			    // is then looked up as "widget_weather_" plus that name.
			    getIconString = WeatherStatus.getOurIcon("02d");
			}
			final int resourceId = context.getResources().getIdentifier("widget_weather_"+getIconString, "drawable", context.getPackageName());
			bitmapIcon = getScaledBitmapById(context, resourceId, 0.6f);
			views.setImageViewBitmap(R.id.widget_weather_clock_icon, bitmapIcon);
		}

	}
	

	/**
	 * Returns null if decoding fails. Otherwise each dimension is scaled and truncated; a 100x80
	 * image at 0.6 becomes 60x48.
	 */
	private Bitmap getScaledBitmapById(Context context, int resourceId, float scale) {
		Bitmap bt =null;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		if (bitmap!=null) {
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale), true);
			bt = bitmap;
		}
		return bt;
	}

	/**
	 * Draws the text with a border, always in the GoodDog font, using the context field rather
	 * than any render argument.
	 */
	private Bitmap getTextBitmap(String text, int fontColor, int fontSize, int bordreColor, int fontBorderSize) {
		return FontBitmap.getFontBitmapWithBorder(context, text, fontColor, bordreColor, fontSize, fontBorderSize, goodDogFont, curLocale);
	}

	/**
	 * Draws the text without a border in the given font.
	 */
	private Bitmap getTextBitmap(String text, int fontColor,  int fontSize, FontType type) {
		return FontBitmap.getFontBitmap(context, text, fontColor, fontSize , type, curLocale);
	}

	/**
	 * Recycles the time and date bitmaps.
	 */
	public void onDestroyed() {
		Utils.recycleBitmap(bitmapTime);
		Utils.recycleBitmap(bitmapDate);
	}

	/**
	 * Also clears prevDate, so the next render redraws the date in the new locale; setLocale does
	 * not do this.
	 */
	public void onLanguageChanged(Locale curLocale) {
		this.curLocale = curLocale;
		prevDate = null;
	}

	public void setLocale(Locale curLocale) {
		this.curLocale = curLocale;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
