package com.talbevio.graphics.components;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Base of the drawn components. (x, y) is the anchor the widget is placed at; the alignment says
 * where the anchor lies on the widget's box. The size is the base size times the scale.
 */
public class Widget {
	public enum AlignHorizontal {Left, Middle, Right}
	public enum AlignVertical {Bottom, Center, Top}

	/**
	 * The anchor; where it sits on the box depends on the alignment.
	 */
	protected float x, y;
	protected float width, height;
	protected float scaleX = 1, scaleY = 1;
	protected float originX, originY;
	protected float alpha = 1;
	protected float rotation;
	protected boolean visible = true;
	protected AlignHorizontal alignH = AlignHorizontal.Left;
	protected AlignVertical alignV = AlignVertical.Bottom;

	public Widget() {
	}

	public Widget(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setAlignH(AlignHorizontal align) { alignH = align; }
	public void setAlignV(AlignVertical align) { alignV = align; }

	public void setX(float x) { this.x = x; }
	public void setY(float y) { this.y = y; }
	public float getX() { return x; }
	public float getY() { return y; }
	/** The anchor on the screen. */
	public float getRealX() { return x; }
	public float getRealY() { return y; }
	/** The anchor as set, clear of alignment. */
	public float getClearX() { return x; }
	public float getClearY() { return y; }
	/** The left and bottom edges of the drawn box. */
	public float getDrawX() { return x - getWidth() * (alignH == AlignHorizontal.Middle ? .5f : alignH == AlignHorizontal.Right ? 1 : 0); }
	/**
	 * E.g. y 50, height 20: Center gives 40, Top gives 30.
	 */
	public float getDrawY() { return y - getHeight() * (alignV == AlignVertical.Center ? .5f : alignV == AlignVertical.Top ? 1 : 0); }

	/**
	 * width and height are the base size; these return it scaled.
	 */
	public float getWidth() { return width * scaleX; }
	public float getHeight() { return height * scaleY; }
	public float getScaleX() { return scaleX; }

	public void setScale(float scale) { scaleX = scaleY = scale; }
	/**
	 * A zero base size leaves the scale unchanged rather than infinite.
	 */
	public void setScaleToWidth(float w) { if (width > 0) setScale(w / width); }
	public void setScaleToHeight(float h) { if (height > 0) setScale(h / height); }
	/**
	 * Each axis is set on its own and skipped when its base size is 0.
	 */
	public void setScaleToSize(float w, float h) {
		if (width > 0) scaleX = w / width;
		if (height > 0) scaleY = h / height;
	}
	/**
	 * Relative to the drawn box's corner; Sprite turns about it.
	 */
	public void setOriginX(float originX) { this.originX = originX; }
	public void setOriginY(float originY) { this.originY = originY; }

	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isVisible() { return visible; }
	public void setAlpha(float alpha) { this.alpha = alpha; }
	public float getAlpha() { return alpha; }
	/**
	 * Degrees.
	 */
	public void setRotate(float degrees) { rotation = degrees; }

	/**
	 * The base widget draws and updates nothing.
	 */
	public void render(SpriteBatch batch) {
	}

	public void update(float delta) {
	}
}
