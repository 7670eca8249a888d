/*
 * Shows a message bar for pattern results: a repeat or saved notice on the success background, and
 * wrong, too-short or mismatch notices on the fail background. onPatternResult maps each result to
 * a string and background, and showMessage clears running animations before barAnimation shows it.
 * RESULT_SUCCESS and RESULT_CANCEL show nothing. The text itself is laid out by a subclass, and
 * while it is null no message appears.
 */
package com.talbevio.lockscreen.component;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.talbevio.graphics.components.Sprite;
import com.talbevio.graphics.components.Text;
import com.talbevio.graphics.components.Widget;
import com.talbevio.launcher.R;
import com.talbevio.lockscreen.LockScreenAdapterPattern;
import com.talbevio.lockscreen.LockScreenCash;

/**
 * The message bar over the pattern: what the pattern came to, as a text on a success or fail
 * background. The theme's bar lays out the text (updateComponent) and animates it (barAnimation).
 */
public class LockScreenPatternBar extends LockScreenComponent {
	/**
	 * Status codes passed to barAnimation so that overrides can animate success and fail
	 * differently.
	 */
	protected static final int OnSuccess = 1, OnFail = 2;

	protected Sprite backGroundSuccess, backGroundFail;
	protected Text text;
	/**
	 * Layout and timing values for subclasses that position and animate the text; the base shows
	 * the message without using them.
	 */
	protected float textShiftX = 0, textShiftY = 0, textSizeScale = 0.45f;
	protected float durationShow = 0.3f, durationHold = 1.5f, durationHide = 0.3f;
	protected Color fontColor = new Color(Color.WHITE);
	protected float fontBorder = 2;
	protected Color fontBorderColor = new Color(0, 0, 0, 1);
	protected FileHandle fontFile;
	protected BitmapFont messageFont;

	public LockScreenPatternBar(Context context) {
		super(context);
	}

	@Override
	public void init() {
		fontFile = Gdx.files.internal("fonts/Roboto-Regular.ttf");
		backGroundSuccess = background("lockscreen/lock_bar_success.png");
		backGroundFail = background("lockscreen/lock_bar_fail.png");
	}

	private static Sprite background(String texture) {
		// Both backgrounds start hidden at the origin; barAnimation makes one visible.
		Sprite s = new Sprite(LockScreenCash.getTexture(texture), 0, 0);
		s.setAlignH(Widget.AlignHorizontal.Middle);
		s.setAlignV(Widget.AlignVertical.Center);
		s.setVisible(false);
		return s;
	}

	/** Shows str on the background; status is OnSuccess or OnFail. */
	protected void barAnimation(int status, String str, Sprite background) {
		// While no text has been created, the message is dropped and the background stays hidden.
		if (text == null)
			return;
		text.setString(str);
		text.setVisible(true);
		background.setVisible(true);
	}

	private void showMessage(int status, int string, Sprite background) {
		// Clears animations left by an earlier message so they do not act on the new one.
		animationManager.clear();
		barAnimation(status, context.getString(string), background);
	}

	/** The request to draw the new pattern again. */
	public void onRepeatPattern() {
		showMessage(OnSuccess, R.string.lock_screen_pattern_repeat, backGroundSuccess);
	}

	@Override
	public void onPatternResult(int result) {
		if (result == LockScreenAdapterPattern.RESULT_REPEAT)
			onRepeatPattern();
		else if (result == LockScreenAdapterPattern.RESULT_SAVED)
			showMessage(OnSuccess, R.string.lock_screen_pattern_saved, backGroundSuccess);
		else if (result == LockScreenAdapterPattern.RESULT_FAIL)
			showMessage(OnFail, R.string.lock_screen_pattern_wrong, backGroundFail);
		else if (result == LockScreenAdapterPattern.RESULT_SHORT)
			showMessage(OnFail, R.string.lock_screen_pattern_too_short, backGroundFail);
		else if (result == LockScreenAdapterPattern.RESULT_MISMATCH)
			showMessage(OnFail, R.string.lock_screen_pattern_mismatch, backGroundFail);
	}

	/** The message shown, null when none. */
	public String getMessage() {
		// Null both when no text exists and when it is hidden.
		return text != null && text.isVisible() ? text.getString() : null;
	}

	@Override
	public void render(SpriteBatch batch) {
		// Both backgrounds are rendered each frame; their visibility flags decide which one is
		// seen.
		backGroundSuccess.render(batch);
		backGroundFail.render(batch);
		if (text != null)
			text.render(batch);
	}
}
