package com.talbevio.wallpaper;

import com.talbevio.graphics.components.Character;
import com.talbevio.graphics.components.Widget;

/** A Spine character standing in the wallpaper at (posX, posY) px, moving with the first layer. */
public class WallpaperCharacter {
	final String name;
	final float width;
	private final Character character;
	private float posX, posY;
	private boolean allowOutOfScreenOffset;

	WallpaperCharacter(String name, String skeleton, float width) {
		this.name = name;
		this.width = width;
		// Alignment is set once here; place sets only x and y afterwards.
		character = new Character(skeleton, 1);
		character.setAlignH(Widget.AlignHorizontal.Middle);
		character.setAlignV(Widget.AlignVertical.Bottom);
	}

	/** Without it, the character is kept on the screen whatever its offset. */
	public void setAllowOutOfScreenOffset(boolean allow) {
		allowOutOfScreenOffset = allow;
	}

	public void setPosX(float x) {
		posX = x;
	}

	public void setPosY(float y) {
		posY = y;
	}

	public float getPosX() {
		return posX;
	}

	public float getPosY() {
		return posY;
	}

	public Character getCharacter() {
		return character;
	}

	/** Places the character for a shift of the first layer (px) on a screen of the given width. */
	void place(float shift, float screenWidth) {
		// For example, posX 500 and shift -540 give -40. Clamping turns that into 0, so the
		// character stays within 0..screenWidth.
		float x = posX + shift;
		// Only x is limited; posY is used as given.
		if (!allowOutOfScreenOffset)
			x = Math.max(0, Math.min(screenWidth, x));
		character.setX(x);
		character.setY(posY);
	}
}
