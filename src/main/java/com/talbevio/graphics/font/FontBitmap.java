package com.talbevio.graphics.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Text drawn into a bitmap of its own size in an asset font, optionally outlined by a border.
 */
public class FontBitmap {

	/**
	 * Failed loads are stored as null too, so a missing font is tried once.
	 */
	private static final Map<String, Typeface> typefaces = new HashMap<>();

	public static Bitmap getFontBitmap(Context context, String text, int color, int size, FontType type, Locale locale) {
		return getFontBitmapWithBorder(context, text, color, 0, size, 0, type, locale);
	}

	public static Bitmap getFontBitmapWithBorder(Context context, String text, int color, int borderColor, int size, int borderSize, FontType type, Locale locale) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Typeface typeface = getTypeface(context, type.font);
		// The second font is used only when the first cannot be loaded.
		paint.setTypeface(typeface != null ? typeface : getTypeface(context, type.secondFont));
		paint.setTextSize(size);
		if (locale != null)
			paint.setTextLocale(locale);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// E.g. a text 57.3 px wide with border 2 gives 58 + 4 = 62.
		int width = (int) Math.ceil(paint.measureText(text)) + 2 * borderSize;
		// Ascent is negative, so descent minus ascent is the full height; e.g. -38 and 10 with
		// border 2 give 52.
		int height = metrics.descent - metrics.ascent + 2 * borderSize;
		// At least 1x1, since an empty text without a border measures 0 and Android rejects a
		// zero-sized bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float x = borderSize;
		// The baseline sits -ascent below the top, shifted in by the border.
		float y = borderSize - metrics.ascent;
		if (borderSize > 0) {
			// the stroke is centred on the outline: twice the border width leaves the border outside
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(2 * borderSize);
			paint.setColor(borderColor);
			canvas.drawText(text, x, y, paint);
			// The fill drawn next covers the stroke's inner half.
			paint.setStyle(Paint.Style.FILL);
		}
		paint.setColor(color);
		canvas.drawText(text, x, y, paint);
		return bitmap;
	}

	/** The asset font, loaded once; null when it cannot be loaded. */
	private static synchronized Typeface getTypeface(Context context, String asset) {
		// Synchronized because the static cache is shared by every caller.
		if (!typefaces.containsKey(asset)) {
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), asset);
			} catch (RuntimeException e) {
				Log.w("FontBitmap", "no font " + asset);
			}
			typefaces.put(asset, typeface);
		}
		return typefaces.get(asset);
	}
}
