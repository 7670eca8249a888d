package com.talbevio.graphics.font;

/**
 * A text font from the app's assets, and a second asset font used when the first cannot be loaded.
 */
public class FontType {

	/**
	 * Asset paths, read by FontBitmap in this package.
	 */
	final String font;
	final String secondFont;

	public FontType(String font, String secondFont) {
		this.font = font;
		this.secondFont = secondFont;
	}
}
