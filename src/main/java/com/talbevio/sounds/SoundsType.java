package com.talbevio.sounds;

import com.talbevio.launcher.R;

/** A sound of the launcher: its raw resource. Themes add theirs by extending it. */
public class SoundsType {
	public static final SoundsType PATTERN_CORRECT = new SoundsType(R.raw.pattern_correct);

	public final int resId;

	/**
	 * The constructor is protected, so only this class and its subclasses define sounds.
	 */
	protected SoundsType(int resId) {
		this.resId = resId;
	}
}
