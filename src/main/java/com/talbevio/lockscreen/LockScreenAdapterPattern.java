/*
 * Runs a theme's pattern lock screen as a libGDX application. forTheme builds the theme's subclass
 * and hands it the host's context and listener; create then builds components from a layout array,
 * sizes them and inits them. Each frame updates and draws the components in array order. Touches
 * are offered to them in the same order until one consumes them, and pattern results are sent back
 * to every component and then to the host. The component list, the batch and the screen size are
 * shared state that resize and the touch methods rely on.
 */
package com.talbevio.lockscreen;

import android.content.Context;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.talbevio.graphics.components.Line;
import com.talbevio.graphics.components.SpriteAnimation;
import com.talbevio.launcher.R;
import com.talbevio.lockscreen.component.LockScreenComponent;

import java.util.ArrayList;

/**
 * A theme's pattern lock screen, a libGDX application. Its components and their places come from the
 * theme's array lock_screen_pattern_layout: "class left bottom width height" for portrait, then the
 * same four for landscape, as fractions of the screen. Touches go to the components; what the
 * pattern comes to (RESULT_*) goes to all components and to the host's listener.
 */
public class LockScreenAdapterPattern extends InputAdapter implements ApplicationListener {
	/**
	 * Results a component reports through onPatternResult; LockScreenActivity closes only on
	 * RESULT_SUCCESS and RESULT_CANCEL.
	 */
	public static final int RESULT_SUCCESS = 1, RESULT_FAIL = 2, RESULT_REPEAT = 3, RESULT_SAVED = 4,
			RESULT_SHORT = 5, RESULT_MISMATCH = 6, RESULT_CANCEL = 7;

	public interface Listener {
		void onPatternResult(int result);
	}

	protected Context context;
	/**
	 * Order is the layout array's order: earlier components draw first (underneath) and get each
	 * touch first.
	 */
	protected final ArrayList<LockScreenComponent> components = new ArrayList<>();
	protected SpriteBatch batch;
	private Listener listener;
	/**
	 * Kept so touch y can be flipped to y-up and so resize can tell when the orientation flips.
	 */
	private int width, height;
	private boolean landscape;

	/** The theme's lock screen (string lock_screen_adapter), for that host. */
	public static LockScreenAdapterPattern forTheme(Context context, Listener listener) throws ReflectiveOperationException {
		// The string resource names the concrete class, which must extend this one and have a
		// public no-argument constructor. Context and listener are set after construction, before
		// libGDX calls create.
		LockScreenAdapterPattern lock = (LockScreenAdapterPattern) Class.forName(context.getString(R.string.lock_screen_adapter))
				.getConstructor().newInstance();
		lock.context = context;
		lock.listener = listener;
		return lock;
	}

	@Override
	public void create() {
		// Set before any component is built, so components such as the clock read the host's
		// locale.
		LockScreenUtils.setContext(context);
		batch = new SpriteBatch();
		width = Gdx.graphics.getWidth();
		height = Gdx.graphics.getHeight();
		landscape = width > height;
		// Components are placed before init; their needUpdate starts true, so the first update
		// positions what init creates.
		initLayout();
		init();
		Gdx.input.setInputProcessor(this);
	}

	protected void initLayout() {
		for (String item : context.getResources().getStringArray(R.array.lock_screen_pattern_layout)) {
			// Each item needs nine fields: the class name, then eight floats. For example
			// "com.x.Clock 0.1 0.7 0.8 0.2 0.05 0.6 0.4 0.3" gives a portrait rect with left 0.1,
			// bottom 0.7, width 0.8 and height 0.2. A shorter item throws while its fields are
			// read.
			String[] f = item.trim().split("\\s+");
			float[] rect = new float[8];
			for (int i = 0; i < 8; i++)
				rect[i] = Float.parseFloat(f[i + 1]);
			try {
				// Each component class needs a public constructor taking a Context; a missing
				// class or constructor stops the lock screen with IllegalStateException.
				LockScreenComponent c = (LockScreenComponent) Class.forName(f[0]).getConstructor(Context.class).newInstance(context);
				c.setLayout(this, rect);
				components.add(c);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("lock screen component " + f[0], e);
			}
		}
		for (LockScreenComponent c : components)
			c.layout(width, height, landscape);
	}

	protected void init() {
		for (LockScreenComponent c : components)
			c.init();
	}

	@Override
	public void resize(int w, int h) {
		width = w;
		height = h;
		// Resets the batch to pixel coordinates with y up, matching the component rects.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
		for (LockScreenComponent c : components)
			c.layout(w, h, w > h);
		// Components are re-laid out on every resize; the orientation hook fires only when width >
		// height changes its answer.
		if (landscape != w > h) {
			landscape = w > h;
			onOrientationChanged(landscape);
		}
	}

	protected void onOrientationChanged(boolean isLandscape) {
	}

	@Override
	public void render() {
		// The delta is capped at 0.1 s, so a long gap such as one after a resume advances
		// animations by at most that much.
		update(Math.min(Gdx.graphics.getDeltaTime(), 0.1f));
		onDraw();
	}

	protected void update(float dt) {
		for (LockScreenComponent c : components)
			c.update(dt);
	}

	public void onDraw() {
		onPreDraw(batch);
		batch.begin();
		for (LockScreenComponent c : components) {
			c.render(batch);
			if (LockScreenUtils.isUseDebugRender()) {
				// A component rect's top is its lower edge and bottom its upper one, so l, b, r, t
				// name the left, lower, right and upper sides. The debug outline draws a 2 px line
				// along each side.
				float l = c.getRect().left, b = c.getRect().top, r = c.getRect().right, t = c.getRect().bottom;
				float[][] sides = {{l, b, r, b}, {r, b, r, t}, {r, t, l, t}, {l, t, l, b}};
				for (float[] s : sides)
					new Line(LockScreenCash.getTexture("lockscreen/lock_line.png"), 2, s[0], s[1], s[2], s[3]).render(batch);
			}
		}
		batch.end();
	}

	protected void onPreDraw(SpriteBatch batch) {
		// Clears to a dark blue before the batch draws; subclasses may override this to paint
		// their own background.
		Gdx.gl.glClearColor(0.05f, 0.1f, 0.2f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Components hear the result before the host does, so a message bar can update before the
	 * activity finishes.
	 */
	public void onPatternResult(int result) {
		for (LockScreenComponent c : components)
			c.onPatternResult(result);
		if (listener != null)
			listener.onPatternResult(result);
	}

	public Iterable<LockScreenComponent> getComponents() {
		return components;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		for (LockScreenComponent c : components)
			if (c.touchDown(x, height - y, pointer))
				return true;
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		for (LockScreenComponent c : components)
			if (c.touchMove(x, height - y, pointer))
				return true;
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		for (LockScreenComponent c : components)
			if (c.touchUp(x, height - y, pointer))
				return true;
		return false;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		// Also empties the shared texture, font and animation caches, so a later lock screen loads
		// them again.
		batch.dispose();
		LockScreenCash.dispose();
		SpriteAnimation.disposeAll();
	}
}
