package com.talbevio.launcher.recommended;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The recommended apps offered to the user, kept in prefs "RecommendedLibrary": each offer's
 * package id with its category, and the ids installed from an offer until their first run.
 */
public class RecommendedLibrary {

	/**
	 * Offers (id → category) and installed flags share one prefs file. The prefix keeps the two
	 * key sets apart: id "a.b" holds its category under "a.b" and its flag under "installed:a.b".
	 */
	private static final String INSTALLED = "installed:";
	private static RecommendedLibrary sInstance;

	public static synchronized RecommendedLibrary getInstance() {
		if (sInstance == null)
			sInstance = new RecommendedLibrary();
		return sInstance;
	}

	/** An offer shown (the recommended widget tells it): its package id and its category. */
	public void setRecommended(Context c, String id, String category) {
		prefs(c).edit().putString(id, category).apply();
	}

	public String getRecommendedCategory(Context c, String id) {
		// null for an id never offered, or one already removed.
		return prefs(c).getString(id, null);
	}

	public void saveRecommended(Context c, String id) {
		prefs(c).edit().putBoolean(INSTALLED + id, true).apply();
	}

	public void removeRecommended(Context c, String id) {
		// Both keys for the id go in one edit.
		prefs(c).edit().remove(id).remove(INSTALLED + id).apply();
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("RecommendedLibrary", Context.MODE_PRIVATE);
	}
}
