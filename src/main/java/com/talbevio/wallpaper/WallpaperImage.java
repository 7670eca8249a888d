package com.talbevio.wallpaper;

import com.badlogic.gdx.graphics.Texture;

/** An image of a layer: its start offsets and size are fractions of the screen's width and height. */
public class WallpaperImage {
	final Texture texture;
	float mStart_xoffset, mStart_yoffset, width, height;

	WallpaperImage(Texture texture, float x, float y, float width, float height) {
		this.texture = texture;
		mStart_xoffset = x;
		mStart_yoffset = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * imageX and draw read these fields every frame, so a change shows on the next frame.
	 */
	public void setmStart_xoffset(float x) {
		mStart_xoffset = x;
	}

	public void setmStart_yoffset(float y) {
		mStart_yoffset = y;
	}
}
