package com.talbevio.ctrairtheme.widgets.weatherclock.weather;

/**
 * The language (ISO code) the stored weather was fetched in.
 */
public class LastLocale {

	/**
	 * Set only in the constructor and kept as given.
	 */
	private final String iso;

	public LastLocale(String iso) {
		this.iso = iso;
	}
}
