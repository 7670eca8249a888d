/*
 * Adds the theme's AMNIAM_EAT sound as one more SoundsType constant, backed by a raw resource id.
 */
package com.talbevio.ctrairtheme;

import com.talbevio.sounds.SoundsType;

/** The theme's own sounds. */
public class CTRSoundsType extends SoundsType {
	public static final SoundsType AMNIAM_EAT = new CTRSoundsType(R.raw.amniam_eat);

	protected CTRSoundsType(int resId) {
		super(resId);
	}
}
