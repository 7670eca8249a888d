/*
 * Renders a libGDX live wallpaper. create builds the two batches and the stage, sizes their
 * projections to the screen, loads the wallpaper from the assets and then calls the
 * onWallpaperLoad hook. Each render clears to black, advances the characters by the frame time
 * capped at 1/30 s, draws the wallpaper at the current offsets and then calls postDraw. The
 * launcher's offset changes set mOffsetX only while no inertia is running. The remaining hooks are
 * empty here, for subclasses to fill.
 */
package com.talbevio.wallpaper;

import android.content.Context;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

/**
 * A live wallpaper on libGDX that follows the launcher's pages. mOffsetX (0..1) is where the
 * wallpaper stands; a snap eases it from mOffsetStart to mOffsetTo over maxDelay seconds while
 * mInerciya is set.
 */
public class WallpaperRendererLibGdx implements ApplicationListener, AndroidWallpaperListener {
	public static final String WALLPAPER_FILE = "wallpaper/wallpaper.json";

	protected Context mContext;
	protected float[] mScreenOffsets;
	protected int mScreenCount;
	/**
	 * mOffsetY is stored by offsetChange and passed on to draw and postDraw; of these floats, only
	 * maxDelay starts non-zero, at 0.5.
	 */
	protected float mOffsetX, mOffsetY, mPageOffset, curDelay, maxDelay = 0.5f, mOffsetStart, mOffsetTo, prevOffset, blurSize;
	protected boolean mInerciya, blur, waitAnimation;
	protected Stage stage;
	/**
	 * wallpaper stays null until create runs, and update and render skip it while it is null.
	 */
	protected Wallpaper wallpaper, loadingWallpaper;
	protected SpriteBatch mBatch;
	protected PolygonSpriteBatch mPolygonBatch;

	public WallpaperRendererLibGdx(Context context) {
		mContext = context;
	}

	@Override
	public void create() {
		mBatch = new SpriteBatch();
		mPolygonBatch = new PolygonSpriteBatch();
		stage = new Stage(new ScreenViewport(), mBatch);
		// resizeBatch dereferences both batches, so it must come after they are built; calling it
		// here gives them a screen-sized projection before any resize call.
		resizeBatch(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		wallpaper = new Wallpaper(WALLPAPER_FILE);
		// Called once, right after the wallpaper is built, so an override can look up its layers
		// and characters.
		onWallpaperLoad();
	}

	public void onWallpaperLoad() {
	}

	public float getOffsetX() {
		return mOffsetX;
	}

	public void setOffsetX(float offsetX) {
		mOffsetX = offsetX;
	}

	public void update(float delta) {
		if (wallpaper != null)
			wallpaper.update(delta);
	}

	@Override
	public void resize(int width, int height) {
		resizeBatch(width, height);
		// Passing true centres the camera, which puts the stage's (0,0) at the bottom-left corner,
		// like the batches.
		stage.getViewport().update(width, height, true);
	}

	protected void resizeBatch(int width, int height) {
		// Both batches get a pixel projection with (0,0) at the bottom-left, the space in which
		// Wallpaper.draw computes its positions.
		mBatch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
		mPolygonBatch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
	}

	public void onPageChanged(int page, int pageCount) {
	}

	public void onPageSnap(int index, int count) {
	}

	@Override
	public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		// While a snap eases the offset, the system's offsets are ignored so they don't fight the
		// eased position; the vertical offset is always taken.
		if (!mInerciya)
			setOffsetX(xOffset);
		mOffsetY = yOffset;
	}

	@Override
	public void render() {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// The cap keeps a long gap from jumping the animations: after a 2 s pause they advance
		// only 0.033 s.
		update(Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f));
		if (wallpaper != null)
			wallpaper.draw(mBatch, mPolygonBatch, getOffsetX(), mOffsetY);
		// postDraw runs after draw has ended the batch, and even when wallpaper is null, so an
		// override must begin and end the batch itself.
		postDraw(mBatch, getOffsetX(), mOffsetY);
	}

	protected float ln(float x) {
		// This is the natural log computed in double: ln(1) is 0 and ln(e) is 1, while 0 gives
		// -Infinity and a negative value gives NaN.
		return (float) Math.log(x);
	}

	protected void onInertiaStop() {
	}

	/** Drawn over the wallpaper, after it. */
	protected void postDraw(SpriteBatch batch, float offsetX, float offsetY) {
	}

	@Override
	public void previewStateChange(boolean isPreview) {
	}

	@Override
	public void iconDropped(int x, int y) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
	}
}
