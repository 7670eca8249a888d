package com.talbevio.graphics.components;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * A widget drawn with one texture per state. TURNON_ONLY: a touch presses it and it stays pressed
 * until set back. PUSH: pressed while held, a click when released over it.
 */
public class Button extends Widget {
	public enum ButtonMode {TURNON_ONLY, PUSH}
	public enum ButtonState {IDLE, PRESSED}

	private final Texture normal, pressed;
	private final ButtonMode mode;
	private ButtonState state = ButtonState.IDLE;

	public Button(Texture normal, Texture pressed, ButtonMode mode) {
		// The box is the normal texture's size; the pressed texture is drawn into the same box.
		super(0, 0, normal.getWidth(), normal.getHeight());
		this.normal = normal;
		this.pressed = pressed;
		this.mode = mode;
	}

	public void setState(ButtonState state) {
		this.state = state;
	}

	public ButtonState getState() {
		return state;
	}

	public boolean isTouched(float x, float y) {
		// Edges count as inside; an invisible button is never touched.
		return visible && x >= getDrawX() && x <= getDrawX() + getWidth() && y >= getDrawY() && y <= getDrawY() + getHeight();
	}

	/** Whether the touch fell on the button; it is then pressed. */
	public boolean touchDown(float x, float y) {
		if (!isTouched(x, y))
			return false;
		// Returns true even when already pressed, e.g. a TURNON_ONLY button that was left on.
		if (state != ButtonState.PRESSED)
			setState(ButtonState.PRESSED);
		return true;
	}

	/** Whether this release is a click (PUSH mode); a PUSH button is let go. */
	public boolean touchUp(float x, float y) {
		// TURNON_ONLY ignores releases; only setState sets it back to IDLE.
		if (mode != ButtonMode.PUSH || state != ButtonState.PRESSED)
			return false;
		// Let go even when released outside, so dragging off cancels the click.
		setState(ButtonState.IDLE);
		return isTouched(x, y);
	}

	@Override
	public void render(SpriteBatch batch) {
		if (!visible)
			return;
		batch.setColor(1, 1, 1, alpha);
		batch.draw(state == ButtonState.PRESSED ? pressed : normal, getDrawX(), getDrawY(), getWidth(), getHeight());
		// Back to opaque white so later draws in the batch are not faded.
		batch.setColor(1, 1, 1, 1);
	}
}
