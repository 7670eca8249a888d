/*
 * Plays an atlas's regions as frames. prepareAnimation loads each atlas once into a static cache
 * and keeps a sorted frame list for each instance. startAnimation picks a list and resets the
 * timing. update advances time and calls the listener once the loops are done, and render picks
 * the frame from the elapsed time.
 */
package com.talbevio.graphics.components;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

import java.util.Comparator;
import java.util.HashMap;

/**
 * A frame animation: the regions of a texture atlas (assets), in the comparator's order, each shown
 * for `rate` seconds. Atlases are read once and kept until disposeAll.
 */
public class SpriteAnimation extends Widget {
	public interface AnimationCompleteInterface {
		void onComplete();
	}

	/**
	 * Shared by all instances and keyed by asset path; emptied only by disposeAll.
	 */
	private static final HashMap<String, TextureAtlas> atlases = new HashMap<>();
	/**
	 * Kept for each instance and keyed by path, so a comparator given later for an already
	 * prepared atlas is not applied.
	 */
	private final HashMap<String, Array<TextureAtlas.AtlasRegion>> frameLists = new HashMap<>();
	private Array<TextureAtlas.AtlasRegion> frames;
	private AnimationCompleteInterface listener;
	private float rate = 0.1f, time;
	private int loops;
	private boolean finished;

	public SpriteAnimation(String atlas, float x, float y, Comparator<TextureAtlas.AtlasRegion> comparator) {
		this.x = x;
		this.y = y;
		startAnimation(atlas, comparator, null, -1);
	}

	/** Seconds a frame. */
	public void setRate(float rate) {
		this.rate = rate;
	}

	public Array<TextureAtlas.AtlasRegion> prepareAnimation(String atlas, Comparator<TextureAtlas.AtlasRegion> comparator) {
		Array<TextureAtlas.AtlasRegion> list = frameLists.get(atlas);
		if (list == null) {
			TextureAtlas a = atlases.get(atlas);
			if (a == null)
				atlases.put(atlas, a = new TextureAtlas(Gdx.files.internal(atlas)));
			list = new Array<>(a.getRegions());
			if (comparator != null)
				list.sort(comparator);
			frameLists.put(atlas, list);
		}
		return list;
	}

	/** Plays the atlas `loops` times (-1: for ever), then holds its last frame and calls the listener. */
	public void startAnimation(String atlas, Comparator<TextureAtlas.AtlasRegion> comparator, AnimationCompleteInterface listener, int loops) {
		frames = prepareAnimation(atlas, comparator);
		this.listener = listener;
		this.loops = loops;
		time = 0;
		finished = false;
		// The box takes the first frame's original size, and every frame is drawn stretched to it.
		width = frames.first().originalWidth;
		height = frames.first().originalHeight;
	}

	@Override
	public void update(float delta) {
		if (finished)
			return;
		time += delta;
		// Zero or negative loops never finish; e.g. rate 0.1, 10 frames and loops 2 finish once
		// time reaches 2 seconds.
		if (loops > 0 && time >= rate * frames.size * loops) {
			finished = true;
			// The listener is cleared before the call, so a listener set by startAnimation inside
			// onComplete is kept.
			AnimationCompleteInterface l = listener;
			listener = null;
			if (l != null)
				l.onComplete();
		}
	}

	@Override
	public void render(SpriteBatch batch) {
		if (!visible)
			return;
		// e.g. rate 0.1 and time 0.35 give frame 3, and looping wraps modulo the frame count.
		int n = finished ? frames.size - 1 : (int) (time / rate) % frames.size;
		batch.setColor(1, 1, 1, alpha);
		batch.draw(frames.get(n), getDrawX(), getDrawY(), getWidth(), getHeight());
		batch.setColor(1, 1, 1, 1);
	}

	public static void disposeAll() {
		for (TextureAtlas a : atlases.values())
			a.dispose();
		atlases.clear();
	}
}
