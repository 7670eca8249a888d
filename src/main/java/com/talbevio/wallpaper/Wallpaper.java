package com.talbevio.wallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallpaper read from a data file in the assets: its layers with their images, and its
 * characters. At offset x (0..1) a layer moves left by x * maxShiftX * its scroll scale; the
 * characters move with the first layer. Layers are drawn from the slowest to the fastest, then the
 * characters.
 */
public class Wallpaper {
	private final float shift;
	private float maxShiftX;
	private final List<WallpaperLayer> layers = new ArrayList<>();
	private final List<WallpaperLayer> drawOrder = new ArrayList<>();
	private final List<WallpaperCharacter> characters = new ArrayList<>();

	/** shift: the full shift as a share of the screen width; layers: scrollScale and images (file, x, y, w, h as screen shares); characters: name, skeleton, w. */
	public Wallpaper(String file) {
		JsonValue data = new JsonReader().parse(Gdx.files.internal(file));
		shift = data.getFloat("shift");
		// Layers keep the order they have in the file. layers.get(0), the first in the file, sets
		// how the characters move.
		for (JsonValue l : data.get("layers")) {
			WallpaperLayer layer = new WallpaperLayer(l.getFloat("scrollScale"));
			// Each image loads its own texture here. Textures need a GL context, so build a
			// Wallpaper only on the render thread, as create() does.
			for (JsonValue i : l.get("images"))
				layer.images.add(new WallpaperImage(new Texture(Gdx.files.internal(i.getString("file"))),
						i.getFloat("x"), i.getFloat("y"), i.getFloat("w"), i.getFloat("h")));
			layers.add(layer);
		}
		// drawOrder is a sorted copy used for drawing only; layers itself is never reordered.
		drawOrder.addAll(layers);
		// List.sort is stable, so layers with equal scrollScale keep their file order.
		drawOrder.sort((a, b) -> Float.compare(a.scrollScale, b.scrollScale));
		for (JsonValue c : data.get("characters"))
			characters.add(new WallpaperCharacter(c.getString("name"), c.getString("skeleton"), c.getFloat("w")));
		// Sizes depend on the screen, so call this again whenever the screen size changes.
		updateWallpaperOrientation();
	}

	public float getMaxShiftX() {
		return maxShiftX;
	}

	public List<WallpaperLayer> getLayers() {
		return layers;
	}

	public List<WallpaperCharacter> getCharacters() {
		return characters;
	}

	public WallpaperCharacter getCharacter(String name) {
		for (WallpaperCharacter c : characters)
			if (c.name.equals(name))
				return c;
		return null;
	}

	/** Sizes for the current screen: the shift, and the characters' widths (shares of the shorter side). */
	public void updateWallpaperOrientation() {
		int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
		// For example, shift 0.5 on a 1080 px wide screen gives maxShiftX 540, so at offset 1 a
		// layer with scale 1 moves 540 px left.
		maxShiftX = shift * w;
		// Width is a share of the shorter side, so a character keeps its size when the screen
		// rotates: 0.3 on 1080x1920 is 324 px either way.
		for (WallpaperCharacter c : characters)
			c.getCharacter().setScaleToWidth(c.width * Math.min(w, h));
	}

	public void update(float delta) {
		for (WallpaperCharacter c : characters)
			c.getCharacter().update(delta);
	}

	/** The x (px) where a layer's image starts at this offset. */
	public float imageX(WallpaperLayer layer, WallpaperImage image, float offsetX) {
		// For example, start 0.2, width 1080, offset 0.5, maxShiftX 540 and scale 0.5 give 216 -
		// 135 = 81 px.
		return image.mStart_xoffset * Gdx.graphics.getWidth() - offsetX * maxShiftX * layer.scrollScale;
	}

	public void draw(SpriteBatch batch, PolygonSpriteBatch polygonBatch, float offsetX, float offsetY) {
		int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
		// A single begin/end covers every layer and then the characters, so characters are drawn
		// over all layers. The y position ignores offsetY.
		batch.begin();
		for (WallpaperLayer layer : drawOrder)
			for (WallpaperImage i : layer.images)
				batch.draw(i.texture, imageX(layer, i, offsetX), i.mStart_yoffset * h, i.width * w, i.height * h);
		for (WallpaperCharacter c : characters) {
			// Characters follow layers.get(0) in file order, not the slowest layer. With
			// characters but no layers, this line throws.
			c.place(-offsetX * maxShiftX * layers.get(0).scrollScale, w);
			c.getCharacter().render(batch);
		}
		batch.end();
	}
}
