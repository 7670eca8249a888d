package com.talbevio.lockscreen.component;

import android.content.Context;
import android.graphics.RectF;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.talbevio.graphics.animations.AnimationManager;
import com.talbevio.lockscreen.LockScreenAdapterPattern;

/**
 * A part of the lock screen in its rectangle: currentRect in screen pixels, y up (top is its lower
 * edge, bottom its upper one). needUpdate is set when the rectangle changes.
 */
public class LockScreenComponent {
	protected Context context;
	protected LockScreenAdapterPattern lockScreen;
	protected final RectF currentRect = new RectF();
	protected boolean needUpdate = true;
	protected AnimationManager animationManager = new AnimationManager();
	/**
	 * null until setLayout, which must come before layout().
	 */
	private float[] layout;

	public LockScreenComponent(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** The lock screen it is on, and its place: left, bottom, width, height in portrait, then in landscape (fractions). */
	public void setLayout(LockScreenAdapterPattern lockScreen, float[] layout) {
		this.lockScreen = lockScreen;
		this.layout = layout;
	}

	public void layout(int width, int height, boolean landscape) {
		// layout[0..3] are portrait, [4..7] landscape. For 1080x1920 portrait with {0.1, 0.2, 0.8,
		// 0.3}, the rect is left 108, top 384, right 972, bottom 960.
		int o = landscape ? 4 : 0;
		currentRect.set(layout[o] * width, layout[o + 1] * height, (layout[o] + layout[o + 2]) * width, (layout[o + 1] + layout[o + 3]) * height);
		// Tells updateComponent to re-place its parts on the next update.
		needUpdate = true;
	}

	public RectF getRect() {
		return currentRect;
	}

	public void init() {
	}

	public void update(float delta) {
		// Animations advance first, so updateComponent sees this frame's state.
		animationManager.update(delta);
		updateComponent();
	}

	protected void updateComponent() {
	}

	public void render(SpriteBatch batch) {
	}

	public boolean touchDown(float x, float y, int pointer) {
		return false;
	}

	public boolean touchMove(float x, float y, int pointer) {
		return false;
	}

	public boolean touchUp(float x, float y, int pointer) {
		return false;
	}

	/** What the pattern came to (LockScreenAdapterPattern.RESULT_*). */
	public void onPatternResult(int result) {
	}
}
