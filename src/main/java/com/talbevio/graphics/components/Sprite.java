/*
 * Draws one texture stretched over the widget's scaled box, with alpha and rotation about
 * originX/originY. Hidden or fully transparent sprites are skipped.
 */
package com.talbevio.graphics.components;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/** A texture drawn in the widget's box, turned about its origin. */
public class Sprite extends Widget {
	protected Texture texture;

	public Sprite(Texture texture, float x, float y) {
		// Without a size, the texture's pixel size is used.
		this(texture, x, y, texture.getWidth(), texture.getHeight());
	}

	public Sprite(Texture texture, float x, float y, float width, float height) {
		super(x, y, width, height);
		this.texture = texture;
	}

	@Override
	public void render(SpriteBatch batch) {
		if (!visible || alpha <= 0)
			return;
		batch.setColor(1, 1, 1, alpha);
		batch.draw(texture, getDrawX(), getDrawY(), originX, originY, getWidth(), getHeight(), 1, 1, rotation,
				0, 0, texture.getWidth(), texture.getHeight(), false, false);
		// The batch colour is reset so later draws are not tinted by this alpha.
		batch.setColor(Color.WHITE);
	}
}
