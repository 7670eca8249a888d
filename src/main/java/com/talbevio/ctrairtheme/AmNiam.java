package com.talbevio.ctrairtheme;

import com.talbevio.graphics.components.SpriteAnimation;

/** The lock screen's frog, AmNiam: frame animations from its atlases (amnyam/*.atlas). */
public class AmNiam extends SpriteAnimation {
	/**
	 * The comparator fixes the order in which the atlas frames play.
	 */
	public AmNiam(String atlas, float x, float y, AmNiamComparator comparator) {
		super(atlas, x, y, comparator);
	}
}
