/*
 * Checks ScreenScaleHelper's scale under Robolectric device qualifiers: a phone scales by width
 * even in landscape, a landscape tablet gets a blend and records IsTablet, and the scale is 1 when
 * the Scale preference is off.
 */
package com.talbevio.graphics.system;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talbevio.launcher.Launcher;
import com.talbevio.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenScaleHelperTest {

	private Launcher launcher;

	@Before
	public void setUp() {
		// Resetting mInstance keeps a helper built under another test's qualifiers from carrying
		// over.
		ScreenScaleHelper.mInstance = null;
		launcher = Robolectric.buildActivity(Launcher.class).setup().get();
	}

	/** A phone held sideways still scales by width: 1280 px over xhdpi's 720. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void phoneScalesByWidthEvenInLandscape() {
		assertEquals(1280f / 720, ScreenScaleHelper.getInstance().getCurrentScale(), 1e-4);
	}

	/** A tablet in landscape: Y + (X - Y) / 3, with X = 1280 / 320 and Y = 1280 / 480 (mdpi). */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void tabletInLandscapeMovesAThirdFromYToX() {
		// At mdpi, 1280 dp is 1280 px, so x = 4 and y ≈ 2.667, and the expected scale is about
		// 3.111.
		float x = 1280f / 320, y = 1280f / 480;
		assertEquals(y + (x - y) / 3, ScreenScaleHelper.getInstance().getCurrentScale(), 1e-4);
		assertEquals(1, launcher.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).getInt("IsTablet", -1));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void noScaleWhenSwitchedOff() {
		// commit writes synchronously, so the preference is in place before getInstance builds the
		// helper.
		launcher.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).edit().putBoolean("Scale", false).commit();
		assertEquals(1f, ScreenScaleHelper.getInstance().getCurrentScale(), 0f);
	}
}
