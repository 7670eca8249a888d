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

import com.talbevio.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class TrackingHelperTest {

	/** Sends go out while the app is the default home app; after that only forced sends do. */
	@Test
	public void onlyForcedSendsGoOutWhenAnotherAppIsTheDefaultHome() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(1, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", "x")));
		ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(c.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(c.getPackageManager()).addIntentFilterForActivity(other, home);
		c.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, other);
		assertEquals(0, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", "x")));
		assertEquals(0, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", "x", 1, false)));
		assertEquals(1, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", "x", 1, true)));
		assertEquals(1, hits(() -> TrackingHelper.send(c, "Feed", "Rope Pulled", true)));
	}

	/** Listed categories pass, then listed actions; an empty list passes all. */
	@Test
	public void whitelistFiltersCategoryThenAction() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(TrackingHelper.isAllowed(app, "Settings", "Set Other"));
		Context c = whitelist(app, new String[] {"feed"}, new String[] {"rope pulled"});
		assertTrue(TrackingHelper.isAllowed(c, "Feed", "Rope Pulled"));
		assertFalse(TrackingHelper.isAllowed(c, "Feed", "Banner Click"));
		assertFalse(TrackingHelper.isAllowed(c, "Settings", "Rope Pulled"));
	}

	private static int hits(Runnable send) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			send.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString().split("GA hit", -1).length - 1;
	}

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
