/*
 * Draws a string in a bitmap font. The text is measured with a GlyphLayout each time it is set, so
 * the widget box follows the text's size.
 */
package com.talbevio.graphics.components;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/** A line of text in a bitmap font; its box is the text's size. */
public class Text extends Widget {
	private final BitmapFont font;
	private final GlyphLayout layout = new GlyphLayout();
	private final Color color = new Color(Color.WHITE);
	private String string;

	public Text(BitmapFont font, String string) {
		this.font = font;
		setString(string);
	}

	public void setString(String string) {
		this.string = string;
		layout.setText(font, string);
		width = layout.width;
		height = layout.height;
	}

	public String getString() {
		return string;
	}

	public BitmapFont getFont() {
		return font;
	}

	public void setColor(Color color) {
		this.color.set(color);
	}

	@Override
	public void render(SpriteBatch batch) {
		if (!visible || alpha <= 0)
			return;
		// The colour's alpha is multiplied by the widget alpha; e.g. 0.8 and 0.5 draw at 0.4.
		font.setColor(color.r, color.g, color.b, color.a * alpha);
		// BitmapFont draws from the top of the text, so the y given is the box's bottom plus its
		// height.
		font.draw(batch, string, getDrawX(), getDrawY() + getHeight());
	}
}
