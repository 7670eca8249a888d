package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Stands in for Android 16's WallpaperDescription, absent from the SDK 35 android-all: Robolectric
 * 4.18.1's ShadowWallpaperManager names it in its methods, so WallpaperManager can't load without it.
 * Only the SDK 36 paths of the shadow call it.
 */
public final class WallpaperDescription {
	public SparseArray<Rect> getCropHints() {
		// Returns null. The class exists so that its name resolves when WallpaperManager loads.
		return null;
	}
}
