/*
 * Caches the lock screen's textures by asset path and its FreeType fonts by every parameter that
 * shapes them. Callers share the returned objects and do not dispose them; dispose releases
 * everything and empties both maps, so the next request builds afresh.
 */
package com.talbevio.lockscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.talbevio.graphics.components.MTexture;

import java.util.HashMap;

/** The lock screen's textures (assets) and bitmap fonts, each made once until dispose. */
public class LockScreenCash {
	private static final HashMap<String, MTexture> textures = new HashMap<>();
	private static final HashMap<String, BitmapFont> fonts = new HashMap<>();

	public static MTexture getTexture(String path) {
		MTexture t = textures.get(path);
		if (t == null)
			textures.put(path, t = new MTexture(Gdx.files.internal(path)));
		return t;
	}

	/** The font file at that pixel size, with a border; `characters` are wanted beside the default ones (null: none). */
	public static BitmapFont getBitmapFont(FileHandle file, int size, String characters, float border, Color borderColor) {
		// Every parameter is part of the key, so the same file at another size, border or
		// character set gets a separate font. The key keeps the raw size even when it is clamped
		// below.
		String key = file.path() + "|" + size + "|" + border + "|" + borderColor + "|" + characters;
		BitmapFont font = fonts.get(key);
		if (font == null) {
			FreeTypeFontGenerator generator = new FreeTypeFontGenerator(file);
			FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
			// A size of 0 or less, for example from a zero-height rect, is raised to 1 px.
			p.size = Math.max(1, size);
			if (characters != null)
				p.characters = FreeTypeFontGenerator.DEFAULT_CHARS + characters;
			p.borderWidth = border;
			p.borderColor = borderColor;
			font = generator.generateFont(p);
			// The generator is only needed to produce the font, so it is released at once; only
			// the font is cached.
			generator.dispose();
			fonts.put(key, font);
		}
		return font;
	}

	public static void dispose() {
		for (MTexture t : textures.values())
			t.dispose();
		for (BitmapFont f : fonts.values())
			f.dispose();
		textures.clear();
		fonts.clear();
	}
}
