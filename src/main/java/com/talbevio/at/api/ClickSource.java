package com.talbevio.at.api;

/** Where a click on an offer came from. */
public enum ClickSource {
	/**
	 * Stored by name in the events table, so renaming a constant breaks matching against older
	 * rows.
	 */
	PROMO_WIDGET, RECOMMENDATIONS, UNDEFINED
}
