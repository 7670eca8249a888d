/*
 * Tests WeatherClockRenderer's output with real pixels. Each render calls prepareWeather with a
 * place, or null for no weather, and then renderWidget into RemoteViews. The RemoteViews are
 * applied to real views so their image bitmaps can be read. Pictures are compared by their centre
 * pixel against the same drawable decoded from resources. The tests cover 12-hour and 24-hour
 * time, icon choice and the no-weather state, including a renderer that showed weather before.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.talbevio.ctrairtheme.R;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.LastLocation;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.LastWeather;
import com.talbevio.ctrairtheme.widgets.weatherclock.weather.WeatherStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

// Real pixels (native graphics) in a plain Application: the app's own would load the SDK's native
// library a second time in this sandbox.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class WeatherClockRendererTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * A renderer with the app context and a US locale, so the rendered text does not depend on the
	 * machine's locale.
	 */
	private WeatherClockRenderer renderer() {
		WeatherClockRenderer renderer = new WeatherClockRenderer();
		renderer.setContext(app);
		renderer.setLocale(Locale.US);
		return renderer;
	}

	private View render(LastLocation place) {
		return render(renderer(), place);
	}

	private View render(WeatherClockRenderer renderer, LastLocation place) {
		// Only the place is passed; the first two arguments are null.
		renderer.prepareWeather(null, null, place);
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_weather_clock);
		renderer.renderWidget(app, views);
		// Applying onto a FrameLayout parent gives real views whose drawables can be inspected.
		return views.apply(app, new FrameLayout(app));
	}

	/**
	 * A place that has only weather: Tokyo, 19°C and the given icon, with no coordinates.
	 */
	private static LastLocation place(String icon) {
		LastWeather weather = new LastWeather();
		weather.setCity("Tokyo");
		weather.setTemperature("19°C");
		weather.setWeatherIcon(icon);
		LastLocation place = new LastLocation();
		place.setWeather(weather);
		return place;
	}

	private static Bitmap bitmap(View widget, int id) {
		ImageView view = widget.findViewById(id);
		// Returns null when the view has no drawable. Otherwise the drawable must be a
		// BitmapDrawable, or the cast throws.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static int centre(Bitmap b) {
		// One pixel is enough to tell the compared pictures apart.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private int drawable(String name) {
		// Looks the drawable up by name and decodes it the same way, so its centre pixel is
		// comparable with the rendered one.
		return centre(BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier(name, "drawable", app.getPackageName())));
	}

	@Test
	public void twelveHourTimeShowsAmPmBesideASmallerTime() {
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
		View twelve = render(null);
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		View twentyFour = render(null);
		assertEquals(View.VISIBLE, twelve.findViewById(R.id.widget_weather_clock_time_am_pm).getVisibility());
		assertEquals(View.GONE, twentyFour.findViewById(R.id.widget_weather_clock_time_am_pm).getVisibility());
		// The time is drawn as a bitmap, and in 12-hour mode it must be shorter than in 24-hour
		// mode.
		assertTrue(bitmap(twelve, R.id.widget_weather_clock_time_text).getHeight() < bitmap(twentyFour, R.id.widget_weather_clock_time_text).getHeight());
	}

	@Test
	public void theIconIsOursForTheApiCodeAndFewCloudsWhenThereIsNone() {
		// WeatherStatus.getOurIcon maps API code "01n" to an icon that must render like
		// widget_weather__3. The unknown code "99x" must render like widget_weather__0.
		assertEquals(drawable("widget_weather__3"), centre(bitmap(render(place(WeatherStatus.getOurIcon("01n"))), R.id.widget_weather_clock_icon)));
		assertEquals(drawable("widget_weather__0"), centre(bitmap(render(place(WeatherStatus.getOurIcon("99x"))), R.id.widget_weather_clock_icon)));
	}

	@Test
	public void noWeatherShowsTheSadFrogAndNoDegrees() {
		View widget = render(null);
		assertEquals(drawable("icon_sad_frog"), centre(bitmap(widget, R.id.widget_weather_clock_icon)));
		assertNull(bitmap(widget, R.id.widget_weather_clock_degrees));
		// the same renderer after weather was shown: the recycled degree bitmaps are not reused
		WeatherClockRenderer renderer = renderer();
		// This renderer shows weather first, then nothing.
		render(renderer, place("_3"));
		widget = render(renderer, null);
		assertNull(bitmap(widget, R.id.widget_weather_clock_degrees));
		assertNull(bitmap(widget, R.id.widget_weather_clock_degrees_sign));
	}
}
