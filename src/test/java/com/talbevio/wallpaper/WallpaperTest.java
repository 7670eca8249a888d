/*
 * Tests the launcher's wallpaper features through a booted HostSession, after SdkStatics.reset().
 * The tests act through host commands (broadcasts, the menu, taps and activity starts), each
 * followed by pump(). They wait for WallpaperHelper's background work with until(), then check the
 * launcher's shared preferences and Robolectric's records of the wallpaper bitmap, broadcasts,
 * receivers, started activities and shown dialogs.
 */
package com.talbevio.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.raltatia.datacollection.SdkStatics;
import com.talbevio.host.HostSession;
import com.talbevio.launcher.Launcher;
import com.talbevio.launcher.Launcher.WallpaperType;
import com.talbevio.launcher.R;
import com.talbevio.settings.Settings;
import com.talbevio.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	private final HostSession host = new HostSession();
	private Launcher launcher;
	private SharedPreferences prefs;

	@Before
	public void boot() throws Exception {
		SdkStatics.reset();
		launcher = (Launcher) host.boot();
		// The keys the tests read, such as WallpaperType, StaticWallpaper and the Prev entries,
		// all live in these preferences.
		prefs = launcher.getSharedPreferences(Settings.PREFS, Context.MODE_MULTI_PROCESS);
	}

	private void command(String line) throws Exception {
		// The line is split on single spaces, so no argument can contain a space.
		host.command(line.split(" "));
		host.pump();
	}

	/** WallpaperHelper works on its own thread: the main looper runs, a frame at a time, until it is done. */
	private void until(BooleanSupplier done) throws Exception {
		// At most 500 rounds, each sleeping 20 ms of real time and then running one choreographer
		// frame on the main looper. That allows about 10 s before the final assertion.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		}
		assertTrue(done.getAsBoolean());
	}

	private int wallpaperColour() {
		Bitmap b = shadowOf(WallpaperManager.getInstance(launcher)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// Returns -1 when there is no bitmap. A colour masked to 24 bits falls between 0 and
		// 0xFFFFFF, so it never equals -1.
		return b == null ? -1 : b.getPixel(0, 0) & 0xFFFFFF;
	}

	@Test
	public void setWallpaperBroadcastSetsTheBitmapAndSavesTheType() throws Exception {
		command("broadcast LAUNCHER_SET_WALLPAPER WallpaperType=STATIC WallpaperID=1");
		until(() -> wallpaperColour() == 0x2163BF && prefs.getInt("StaticWallpaper", -1) == 1);
		assertEquals(WallpaperType.STATIC.VALUE, prefs.getInt("WallpaperType", -1));
		assertTrue(shadowOf(launcher.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "ACTION_WALLPAPER_CHANGED".equals(i.getAction())));
		// an id past the list: wallpaper 0
		command("broadcast LAUNCHER_SET_WALLPAPER WallpaperType=STATIC WallpaperID=9");
		until(() -> wallpaperColour() == 0x2EA043);
	}

	@Test
	public void settingsSwitchTurnsTheLiveWallpaperOnAndOff() throws Exception {
		WallpaperHelper.setWallpaperTypeStatic();
		command("menu Settings");
		SettingsActivity settings = (SettingsActivity) host.top();
		TextView state = settings.findViewById(R.id.wallpaper_state);
		// The settings list holds three themes.
		assertEquals(3, ((ListView) settings.findViewById(R.id.lvThemes)).getCount());
		host.command("tap sw_theme_live".split(" "));
		// Switching to live both saves the LIVE type and starts the live wallpaper picker for a
		// result.
		until(() -> prefs.getInt("WallpaperType", -1) == WallpaperType.LIVE.VALUE
				&& shadowOf(launcher).peekNextStartedActivityForResult() != null);
		assertEquals(settings.getString(R.string.wallpaper_settings_live), state.getText().toString());
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());
		host.command("tap sw_theme_live".split(" "));
		until(() -> prefs.getInt("WallpaperType", -1) == WallpaperType.STATIC.VALUE);
		assertEquals(settings.getString(R.string.wallpaper_settings_static), state.getText().toString());
	}

	@Test
	public void theSettingsViewRecreatedKeepsOneWallpaperReceiver() throws Exception {
		command("menu Settings");
		FragmentManager fm = host.top().getFragmentManager();
		Fragment themes = fm.findFragmentById(android.R.id.content);
		// Detaching and then attaching the fragment recreates its view. Exactly one receiver for
		// ACTION_WALLPAPER_CHANGED must remain registered afterwards.
		fm.beginTransaction().detach(themes).commitNow();
		fm.beginTransaction().attach(themes).commitNow();
		assertEquals(1, shadowOf(launcher.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction("ACTION_WALLPAPER_CHANGED")).count());
	}

	@Test
	public void popupYesOnTheLauncherUnlocksTheme0() throws Exception {
		// The key for the first theme title; reading it with a default of true counts an absent
		// key as locked.
		String key = "VungleLock" + launcher.getResources().getStringArray(R.array.theme_ages_titles)[0];
		WallpaperHelper.setWallpaperTypeStatic();
		command("start com.talbevio.launcher.Launcher");
		// A launcher start within the first hour leaves the theme locked. After 61 minutes, a
		// second start and a tap on the yes button unlock it.
		assertTrue(prefs.getBoolean(key, true));
		ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
		command("start com.talbevio.launcher.Launcher");
		command("tap buttonYes");
		assertFalse(prefs.getBoolean(key, true));
		assertTrue(Settings.getWallpaperPopupComplete(launcher));
	}

	private int shownAfter(int minutes) {
		ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
		// The clock advances before each show. ShadowDialog keeps every dialog shown so far, so
		// the counts only grow.
		WallpaperPopup.getInstance(launcher).show();
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		return ShadowDialog.getShownDialogs().size();
	}

	@Test
	public void firstPopupAfterAnHourTheSecondTwelveHoursLaterOnce() {
		WallpaperHelper.setWallpaperTypeStatic();
		// Elapsed times are 0, 59, 61, 779, 782 and 2222 minutes. The first popup comes at 61; the
		// second only at 782, which is 721 minutes after the first and so past twelve hours; after
		// that there is no third.
		assertArrayEquals(new int[] {0, 0, 1, 1, 2, 2},
				new int[] {shownAfter(0), shownAfter(59), shownAfter(2), shownAfter(12 * 60 - 2), shownAfter(3), shownAfter(24 * 60)});
	}

	@Test
	public void liveKeepsTheStaticChoiceAndTheLauncherRestoresTheSavedType() throws Exception {
		command("broadcast LAUNCHER_SET_WALLPAPER WallpaperType=STATIC WallpaperID=2");
		until(() -> prefs.getInt("StaticWallpaper", -1) == 2);
		command("broadcast LAUNCHER_SET_WALLPAPER WallpaperType=LIVE");
		until(() -> prefs.getInt("WallpaperType", -1) == WallpaperType.LIVE.VALUE
				&& shadowOf(launcher).peekNextStartedActivityForResult() != null);
		// Turning live on keeps the earlier static type and its id 2 in the Prev keys.
		assertEquals(WallpaperType.STATIC.VALUE, prefs.getInt("PrevWallpaperType", -1));
		assertEquals(2, prefs.getInt("PrevStaticWallpaper", -1));
		// The static type field is cleared, so the new launcher's LIVE value can only come from
		// the saved preferences.
		Launcher.mWallpaperType = WallpaperType.NONE;
		Robolectric.buildActivity(Launcher.class).setup();
		assertEquals(WallpaperType.LIVE, Launcher.mWallpaperType);
		// Restoring brings back the static type and wallpaper id 2, and writes the type back to
		// the preferences.
		WallpaperHelper.loadPrevWallpaperType();
		assertEquals(WallpaperType.STATIC, Launcher.mWallpaperType);
		assertEquals(2, Launcher.mStaticWallpaper);
		assertEquals(WallpaperType.STATIC.VALUE, prefs.getInt("WallpaperType", -1));
	}
}
