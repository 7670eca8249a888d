package com.talbevio.settings.models;

/** A theme of the settings list: its title (array.theme_ages_titles), wallpaper drawable and lock. */
public class Theme {
	public final String title;
	public final int wallpaperRes;
	public final boolean locked;

	/**
	 * All fields are final. A wallpaperRes of 0 means the list had no wallpaper for this title.
	 */
	public Theme(String title, int wallpaperRes, boolean locked) {
		this.title = title;
		this.wallpaperRes = wallpaperRes;
		this.locked = locked;
	}
}
