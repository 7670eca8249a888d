package com.talbevio.settings.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;

import com.talbevio.launcher.R;
import com.talbevio.settings.Settings;
import com.talbevio.settings.adapters.ThemesAdapter;
import com.talbevio.settings.models.Theme;
import com.talbevio.wallpaper.WallpaperHelper;

import java.util.ArrayList;
import java.util.List;

/** The theme settings screen's base: the theme list and its adapter. */
public class SettingsThemeAgeFragment extends Fragment {
	protected ThemesAdapter mThemesAdapter;

	/**
	 * The framework needs this empty public constructor to recreate the fragment.
	 */
	public SettingsThemeAgeFragment() {
	}

	/** A theme for each title, with the wallpaper of the same index; locked until VungleLock<title> is false. */
	protected ArrayList<Theme> loadThemes() {
		String[] titles = getResources().getStringArray(R.array.theme_ages_titles);
		List<Integer> wallpapers = WallpaperHelper.getWallpaperList(getContext());
		// This is the same file and mode as Settings, so the lock entries live beside the
		// launcher's settings.
		SharedPreferences prefs = getContext().getSharedPreferences(Settings.PREFS, Context.MODE_MULTI_PROCESS);
		ArrayList<Theme> themes = new ArrayList<>();
		// There is one theme per title. A title with no wallpaper at its index gets 0, which is no
		// drawable. The lock key is built from the title, so renaming a title relocks its theme.
		for (int i = 0; i < titles.length; i++)
			themes.add(new Theme(titles[i], i < wallpapers.size() ? wallpapers.get(i) : 0, prefs.getBoolean("VungleLock" + titles[i], true)));
		return themes;
	}
}
