/*
 * Tests which TrackingHelper events go out and how they are labelled. A hit is counted by
 * capturing System.out and counting "GA hit" lines. Sends go out while the app is the default home
 * app; after another home is preferred, only forced sends do. The whitelist is tested by wrapping
 * the context with resources that return chosen category and action arrays. A shadow geocoder
 * tests the country fallback, and wallpaper events are checked by their printed label.
 */
package com.talbevio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.talbevio.launcher.R;
import com.talbevio.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest {

	/** Sends go out while the app is the default home app; after that only forced sends do. */
	@Test
	public void onlyForcedSendsGoOutWhenAnotherAppIsTheDefaultHome() {
		Context c = RuntimeEnvironment.getApplication();
		// With no other home activity registered, one plain send prints one hit.
		assertEquals(1, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", "x")));
		// These steps register another activity with a MAIN, HOME and DEFAULT filter and make it
		// the preferred activity for that filter. That turns it into the default home app.
		ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(c.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(c.getPackageManager()).addIntentFilterForActivity(other, home);
		c.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, other);
		assertEquals(0, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", "x")));
		// An explicit false force flag behaves like a plain send.
		assertEquals(0, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", "x", 1, false)));
		assertEquals(1, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", "x", 1, true)));
		// This overload with a trailing true is forced as well.
		assertEquals(1, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", true)));
	}

	/** Listed categories pass, then listed actions; an empty list passes all. */
	@Test
	public void whitelistFiltersCategoryThenAction() {
		Context app = RuntimeEnvironment.getApplication();
		// Uses the app's own resource lists, which let this pair through.
		assertTrue(TrackingHelper.isAllowed(app, "Settings", "Set Other"));
		// The lists are lower case while the checks pass "Feed" and "Rope Pulled", so matching
		// here does not depend on case.
		Context c = whitelist(app, new String[] {"feed"}, new String[] {"rope pulled"});
		assertTrue(TrackingHelper.isAllowed(c, "Feed", "Rope Pulled"));
		assertFalse(TrackingHelper.isAllowed(c, "Feed", "Banner Click"));
		// A listed action does not help when its category is not listed.
		assertFalse(TrackingHelper.isAllowed(c, "Settings", "Rope Pulled"));
	}

	/** A geocoder that finds an address with no country code. */
	@Implements(Geocoder.class)
	public static class NoCountryGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Address(Locale.US) has no country code set, which is the case under test.
			return Collections.singletonList(new Address(Locale.US));
		}
	}

	/** An address with no country code falls back to the locale's country. */
	@Test
	@Config(shadows = NoCountryGeocoder.class)
	public void getCountryFallsBackToTheLocaleWhenTheAddressHasNoCountryCode() {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences(Settings.PREFS, Context.MODE_MULTI_PROCESS).edit().putInt("UserAge", 30).commit();
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.4);
		// The geocoder shadow turns this passive-provider fix into the country-less address.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
		assertEquals(Locale.getDefault().getCountry(), TrackingHelper.getCountry(c));
	}

	/** The wallpaper-set events are labelled by the type set: Static for a static wallpaper. */
	@Test
	public void wallpaperSetEventsAreLabelledByTheType() {
		Context c = RuntimeEnvironment.getApplication();
		// The printed hit ends with the label and then "}", so a true flag must give Static and
		// false must give Live.
		assertTrue(printed(() -> TrackingHelper.setInSettings(c, true)).contains("&el=Static}"));
		assertTrue(printed(() -> TrackingHelper.setInWidget(c, false)).contains("&el=Live}"));
	}

	private static int hits(Runnable send) {
		// A limit of -1 keeps trailing empty pieces, so the count is the number of occurrences.
		// For example, "a GA hit b GA hit" splits into 3 pieces, which counts 2 hits.
		return printed(send).split("GA hit", -1).length - 1;
	}

	private static String printed(Runnable send) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try {
			send.run();
		} finally {
			// Restored in finally, so a throwing send does not leave the output captured.
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Returns a context whose resources answer the two whitelist array ids with the given arrays.
	 * Every other array id comes from the real resources.
	 */
	private static Context whitelist(Context app, String[] categories, String[] actions) {
		Resources r = app.getResources();
		Resources lists = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return id == R.array.analytics_allowed_categories ? categories : id == R.array.analytics_allowed_actions ? actions : super.getStringArray(id);
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return lists;
			}
		};
	}
}
