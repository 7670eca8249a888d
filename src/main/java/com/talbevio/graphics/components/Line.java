/*
 * Draws a texture as a rotated quad from point one to point two. render measures the length and
 * angle from the current endpoints on every call, so the setters take effect on the next draw.
 */
package com.talbevio.graphics.components;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;

/** A straight line of the given thickness from (x1, y1) to (x2, y2), the texture stretched along it. */
public class Line {
	private final Texture texture;
	private final float thickness;
	private final Color color = new Color(Color.WHITE);
	private float x1, y1, x2, y2;

	public Line(Texture texture, float thickness, float x1, float y1, float x2, float y2) {
		this.texture = texture;
		this.thickness = thickness;
		setPos1(x1, y1);
		setPos2(x2, y2);
	}

	public float getX1() { return x1; }
	public float getY1() { return y1; }
	public float getX2() { return x2; }
	public float getY2() { return y2; }

	public void setPos1(float x, float y) {
		x1 = x;
		y1 = y;
	}

	public void setPos2(float x, float y) {
		x2 = x;
		y2 = y;
	}

	public void setColor(Color color) {
		this.color.set(color);
	}

	public void render(SpriteBatch batch) {
		float length = (float) Math.hypot(x2 - x1, y2 - y1);
		batch.setColor(color);
		// The quad's origin is the middle of its left edge, placed at (x1, y1), and turning about
		// it by the atan2 angle puts the far end at (x2, y2); e.g. (0,0) to (3,4) gives length 5
		// and about 53 degrees.
		batch.draw(texture, x1, y1 - thickness / 2, 0, thickness / 2, length, thickness, 1, 1,
				MathUtils.atan2(y2 - y1, x2 - x1) * MathUtils.radDeg, 0, 0, texture.getWidth(), texture.getHeight(), false, false);
		batch.setColor(Color.WHITE);
	}
}
