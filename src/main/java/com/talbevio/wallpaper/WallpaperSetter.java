package com.talbevio.wallpaper;

import android.content.Context;
import android.content.Intent;

import com.talbevio.launcher.Launcher;
import com.talbevio.settings.Settings;

/** The wallpaper chosen in the theme list (its index in array.wallpapers). */
public class WallpaperSetter {

	/** The last chosen wallpaper, as WallpaperHelper saves it; 0 before any. */
	public static int getCurrentWallpaperIndex(Context context) {
		// Reads the index that switchTheme saves; 0 when none has been saved.
		return context.getSharedPreferences(Settings.PREFS, Context.MODE_MULTI_PROCESS).getInt("StaticWallpaper", 0);
	}

	/** Makes theme id the chosen one while the live wallpaper stays on, and tells the screens. */
	public static void switchTheme(Context context, int id) {
		// This sets the field in this process; anything else goes by the saved preference.
		Launcher.mStaticWallpaper = id;
		// commit writes before the broadcast goes out, so receivers that read "StaticWallpaper"
		// get the new index.
		context.getSharedPreferences(Settings.PREFS, Context.MODE_MULTI_PROCESS).edit().putInt("StaticWallpaper", id).commit();
		context.sendBroadcast(new Intent("ACTION_WALLPAPER_CHANGED"));
	}
}
