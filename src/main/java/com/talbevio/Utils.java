package com.talbevio;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Small helpers the theme shares: resources looked up by name, and bitmaps freed safely.
 */
public class Utils {

	/** The app's string resource of that name, or null when there is none. */
	public static String getResString(String name, Context context) {
		// getIdentifier returns 0 when no string of that name exists in the app's package.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}

	/** Frees the bitmap's pixels; null and already recycled bitmaps are left alone. */
	public static void recycleBitmap(Bitmap bitmap) {
		// Guarded because the pixels of a recycled bitmap may no longer be used.
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
}
