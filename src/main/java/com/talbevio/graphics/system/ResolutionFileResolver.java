package com.talbevio.graphics.system;

import android.util.DisplayMetrics;

import com.talbevio.launcher.LauncherApplication;

/**
 * Lazily created singleton that tells the screen's width and its density bucket, with the screen
 * size the theme's art was drawn for in that bucket.
 */
public class ResolutionFileResolver {

	/** A density bucket: its lowest density (dpi) and the screen size its art is made for (px). */
	public static class DPI {
		public final String name;
		public final int minDpi;
		public final int defaultScreenWidth;
		public final int defaultScreenHeight;

		DPI(String name, int minDpi, int defaultScreenWidth, int defaultScreenHeight) {
			this.name = name;
			this.minDpi = minDpi;
			this.defaultScreenWidth = defaultScreenWidth;
			this.defaultScreenHeight = defaultScreenHeight;
		}
	}

	/** From the lowest density up. */
	static final DPI[] DPIS = {
			new DPI("ldpi", DisplayMetrics.DENSITY_LOW, 240, 320),
			new DPI("mdpi", DisplayMetrics.DENSITY_MEDIUM, 320, 480),
			new DPI("hdpi", DisplayMetrics.DENSITY_HIGH, 480, 800),
			new DPI("xhdpi", DisplayMetrics.DENSITY_XHIGH, 720, 1280),
			new DPI("xxhdpi", DisplayMetrics.DENSITY_XXHIGH, 1080, 1920),
			new DPI("xxxhdpi", DisplayMetrics.DENSITY_XXXHIGH, 1440, 2560),
	};

	static ResolutionFileResolver mInstance = null;

	/**
	 * Made on the first call; later calls return that same instance.
	 */
	public static ResolutionFileResolver getInstance() {
		if (mInstance == null) {
			mInstance = new ResolutionFileResolver();
		}
		return mInstance;
	}

	/**
	 * Read anew on each call, so width and density follow rotation. LauncherApplication.onCreate
	 * must have run first, since its getInstance() is null before that.
	 */
	private DisplayMetrics metrics() {
		return LauncherApplication.getInstance().getResources().getDisplayMetrics();
	}

	/** The screen's width in pixels as it is held now (the long side in landscape). */
	public int getScreenWidth() {
		return metrics().widthPixels;
	}

	/** The highest bucket whose density the screen reaches (the lowest one for sparser screens). */
	public DPI getCurrentDPI() {
		// The loop relies on DPIS being in ascending order. For example, 400 dpi reaches xhdpi
		// (320) but not xxhdpi (480), so it gets xhdpi. Below ldpi it keeps DPIS[0].
		int dpi = metrics().densityDpi;
		DPI current = DPIS[0];
		for (DPI d : DPIS) {
			if (d.minDpi <= dpi)
				current = d;
		}
		return current;
	}
}
