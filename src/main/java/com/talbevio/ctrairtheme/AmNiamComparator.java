package com.talbevio.ctrairtheme;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.util.Comparator;

/** Orders the frog's atlas frames by their index, then name. */
public class AmNiamComparator implements Comparator<TextureAtlas.AtlasRegion> {
	@Override
	public int compare(TextureAtlas.AtlasRegion a, TextureAtlas.AtlasRegion b) {
		// Regions with the same index fall back to name order, so the frame order is fixed, never
		// left to the atlas.
		return a.index != b.index ? Integer.compare(a.index, b.index) : a.name.compareTo(b.name);
	}
}
