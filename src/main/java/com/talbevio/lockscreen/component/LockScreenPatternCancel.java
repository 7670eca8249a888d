/*
 * Puts a Cancel button in its rect that is visible only while no pattern is saved. Releasing a
 * press on the button sends RESULT_CANCEL through the lock screen, and LockScreenActivity finishes
 * on that result.
 */
package com.talbevio.lockscreen.component;

import android.content.Context;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.talbevio.graphics.components.Button;
import com.talbevio.graphics.components.Widget;
import com.talbevio.lockscreen.LockScreenAdapterPattern;
import com.talbevio.lockscreen.LockScreenCash;
import com.talbevio.settings.Settings;

/** While no pattern is saved yet, a Cancel button that leaves the setting up of one. */
public class LockScreenPatternCancel extends LockScreenComponent {
	private Button button;

	public LockScreenPatternCancel(Context context) {
		super(context);
	}

	@Override
	public void init() {
		button = new Button(LockScreenCash.getTexture("lockscreen/lock_cancel.png"), LockScreenCash.getTexture("lockscreen/lock_cancel_pressed.png"), Button.ButtonMode.PUSH);
		button.setAlignH(Widget.AlignHorizontal.Middle);
		button.setAlignV(Widget.AlignVertical.Center);
	}

	@Override
	protected void updateComponent() {
		// Checked every frame, not only after layout, because saving a pattern ends the setup
		// while the screen is up.
		button.setVisible(Settings.isNeedNewPattern(context.getApplicationContext()));
		if (!needUpdate)
			return;
		needUpdate = false;
		// The button's height is scaled to the rect's height and centred in the rect; this is
		// redone only after a layout.
		button.setScaleToHeight(currentRect.height());
		button.setX(currentRect.centerX());
		button.setY(currentRect.centerY());
	}

	@Override
	public boolean touchDown(float x, float y, int pointer) {
		return button.touchDown(x, y);
	}

	@Override
	public boolean touchUp(float x, float y, int pointer) {
		// Only a press that ends as a click reports the cancel; any other touch up is passed on to
		// later components.
		boolean click = button.touchUp(x, y);
		if (click)
			lockScreen.onPatternResult(LockScreenAdapterPattern.RESULT_CANCEL);
		return click;
	}

	@Override
	public void render(SpriteBatch batch) {
		button.render(batch);
	}
}
