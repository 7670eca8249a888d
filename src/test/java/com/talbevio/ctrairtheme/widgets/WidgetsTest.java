package com.talbevio.ctrairtheme.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbevio.ctrairtheme.R;
import com.talbevio.ctrairtheme.widgets.ctrgame.CTRWidgetProvider;
import com.talbevio.ctrairtheme.widgets.market.WidgetMarketCTR;
import com.talbevio.ctrairtheme.widgets.recommended.RecommendedWidgetCTR;
import com.talbevio.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Every store link asserted below must end with this suffix.
	 */
	private static final String REFERRER = "&referrer=utm_source%3Dcom.talbevio.ctrairtheme";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager awm = AppWidgetManager.getInstance(app);

	private View show(Class<? extends AppWidgetProvider> provider, int layout) {
		// Creates the widget instance and returns the view inflated for it.
		return shadowOf(awm).getViewFor(shadowOf(awm).createWidget(provider, layout));
	}

	/**
	 * Idles the main looper so work the click posts runs before the started activity is read. The
	 * result is null if nothing was started.
	 */
	private Intent tap(View v) {
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Installs a package. When launchable, it also adds a Main activity with a MAIN and LAUNCHER
	 * filter, so a launch intent for the package can be resolved.
	 */
	private void install(String pkg, boolean launchable) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (launchable) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	@Test
	public void marketOpensTheWebPageThenTheMarketAppOnceInstalledAndBackHome() {
		View widget = show(WidgetMarketCTR.class, R.layout.widget_talbevio_market);
		// Without the market app installed, the tap opens the web store page.
		assertEquals("https://play.google.com/store/apps/details?id=com.talbevio.market" + REFERRER, tap(widget).getDataString());
		install("com.talbevio.market", true);
		Robolectric.buildActivity(Launcher.class).setup();
		assertEquals("com.talbevio.market.Main", tap(widget).getComponent().getClassName());
	}

	@Test
	public void marketOpensTheStoreApp() {
		install("com.android.vending", false);
		assertEquals("market://details?id=com.talbevio.market" + REFERRER,
				tap(show(WidgetMarketCTR.class, R.layout.widget_talbevio_market)).getDataString());
	}

	@Test
	public void gameWidgetShowsTheIconAndOpensTheGameOrItsStorePage() {
		ImageView image = show(CTRWidgetProvider.class, R.layout.widget_ctr_game_widget).findViewById(R.id.widget_image);
		// The icon must be created from the game's icon resource.
		assertEquals(R.drawable.app_icon_game, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game" + REFERRER, tap(image).getDataString());
		install("com.example.game", true);
		assertEquals("com.example.game.Main", tap(image).getComponent().getClassName());
	}

	@Test
	public void recommendedOfferClickInstallAndRunAreKept() throws Exception {
		// EventCollector keeps its database helper in a static, which an earlier test's app may hold.
		java.lang.reflect.Field helper = com.talbevio.analytics.EventCollector.class.getDeclaredField("sHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		View widget = show(RecommendedWidgetCTR.class, R.layout.widget_recommended);
		// Child 1 is the second offer in the list.
		View offer = ((android.view.ViewGroup) widget.findViewById(R.id.widget_recommended_list)).getChildAt(1);
		assertEquals("Quick Notes", ((TextView) offer.findViewById(R.id.widget_recommended_item_title)).getText().toString());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.notes" + REFERRER, tap(offer).getDataString());
		install("com.example.notes", true);
		assertEquals("com.example.notes.Main", tap(offer).getComponent().getClassName());
		StringBuilder events = new StringBuilder();
		// Reads the events database read-only and appends a line of type, package and source for
		// each row in the order returned.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("events").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		     Cursor c = db.rawQuery("select type, package, source from events", null)) {
			while (c.moveToNext())
				events.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append('\n');
		}
		// The click, the install and the open must be recorded in that order, each with the
		// RECOMMENDATIONS source.
		assertEquals("AD_CLICK com.example.notes RECOMMENDATIONS\nAPP_INSTALL com.example.notes RECOMMENDATIONS\nAPP_OPEN com.example.notes RECOMMENDATIONS\n", events.toString());
	}
}
