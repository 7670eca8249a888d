package com.talbevio.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's settings, kept in its preferences "LauncherCustomPrefs" (the file the wallpaper
 * code also uses).
 */
public class Settings {

	/**
	 * The same file holds keys written elsewhere, such as "StaticWallpaper" and the per-theme lock
	 * entries, so new keys here must not reuse those names.
	 */
	public static final String PREFS = "LauncherCustomPrefs";

	/**
	 * These strings are the stored keys. Changing one makes devices that already saved a value
	 * fall back to the default.
	 */
	private static final String PATTERN = "Pattern";
	private static final String SCALE = "Scale";
	private static final String IS_TABLET = "IsTablet";
	private static final String WALLPAPER_POPUP_COMPLETE = "WallpaperPopupComplete";
	private static final String FIRST_POPUP_TIME = "FirstPopupTime";
	private static final String SECOND_POPUP_TIME = "SecondPopupTime";
	private static final String USER_AGE = "UserAge";

	private static SharedPreferences prefs(Context context) {
		// Every accessor opens the file with MODE_MULTI_PROCESS, the same mode the wallpaper and
		// theme code use for this file.
		return context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
	}

	/** Whether the pattern lock screen is waiting for a new pattern to be drawn (its setup): until one is saved. */
	public static boolean isNeedNewPattern(Context context) {
		// Only a missing key counts as unset, so clearing the pattern puts the lock screen back
		// into setup.
		return getPattern(context) == null;
	}

	/** The saved lock pattern, its nodes (0..8) joined by commas; null before one is saved. */
	public static String getPattern(Context context) {
		return prefs(context).getString(PATTERN, null);
	}

	/**
	 * Passing null removes the key, which makes isNeedNewPattern true again.
	 */
	public static void setPattern(Context context, String pattern) {
		// apply writes to disk later, but reads in this process see the new value at once.
		prefs(context).edit().putString(PATTERN, pattern).apply();
	}

	/** Whether the UI is scaled to the screen; on unless switched off. */
	public static boolean getScale(Context context) {
		// A missing key reads as true, so scaling stays on until something saves false.
		return prefs(context).getBoolean(SCALE, true);
	}

	/** 1 when the device was found to be a tablet, 0 for a phone. */
	public static void setIsTablet(Context context, int isTablet) {
		// Stored as an int, 1 or 0, not a boolean.
		prefs(context).edit().putInt(IS_TABLET, isTablet).apply();
	}

	public static boolean getWallpaperPopupComplete(Context context) {
		return prefs(context).getBoolean(WALLPAPER_POPUP_COMPLETE, false);
	}

	public static void setWallpaperPopupComplete(Context context, boolean complete) {
		prefs(context).edit().putBoolean(WALLPAPER_POPUP_COMPLETE, complete).apply();
	}

	/** When the wallpaper popup's clock started (ms), 0 before that. */
	public static long getFirstPopupTime(Context context) {
		// Keep both popup keys as they are: FIRST holds when the clock started and SECOND when the
		// first popup showed.
		return prefs(context).getLong(FIRST_POPUP_TIME, 0);
	}

	public static void setFirstPopupTime(Context context, long time) {
		prefs(context).edit().putLong(FIRST_POPUP_TIME, time).apply();
	}

	/** When the first wallpaper popup was shown (ms), 0 before that. */
	public static long getSecondPopupTime(Context context) {
		return prefs(context).getLong(SECOND_POPUP_TIME, 0);
	}

	public static void setSecondPopupTime(Context context, long time) {
		prefs(context).edit().putLong(SECOND_POPUP_TIME, time).apply();
	}

	/** The age the user gave, 0 when not given. */
	public static int getUserAge(Context context) {
		// Because 0 also means "not given", an age of 0 can't be told apart from no answer.
		return prefs(context).getInt(USER_AGE, 0);
	}
}
