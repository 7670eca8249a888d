package com.talbevio.wallpaper;

import java.util.ArrayList;
import java.util.List;

/** Images that move together: by the wallpaper's shift times the scroll scale. */
public class WallpaperLayer {
	final float scrollScale;
	final List<WallpaperImage> images = new ArrayList<>();

	/**
	 * A scrollScale of 0 keeps the layer still; 1 moves it by the full maxShiftX.
	 */
	WallpaperLayer(float scrollScale) {
		this.scrollScale = scrollScale;
	}

	public float getScrollScale() {
		return scrollScale;
	}

	public List<WallpaperImage> getImages() {
		return images;
	}
}
