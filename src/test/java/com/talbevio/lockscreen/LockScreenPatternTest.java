/*
 * Tests the pattern lock screen on the headless host at 1080x1920. The tests draw through node
 * centres with touch events and let time pass with pass(), which moves the libGDX clock and the
 * main looper forward together. Each result code the lock reports goes through its callback into a
 * list, and that list is what the assertions compare.
 */
package com.talbevio.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;

import com.talbevio.host.GdxHost;
import com.talbevio.lockscreen.component.LockScreenComponent;
import com.talbevio.lockscreen.component.LockScreenPatternModule;
import com.talbevio.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The theme's pattern lock screen on libGDX's headless backend, drawn on as a user does. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenPatternTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Gets every result code the lock passes to its callback, in order.
	 */
	private final List<Integer> results = new ArrayList<>();
	private LockScreenAdapterPattern lock;

	/**
	 * A lock left from an earlier start is disposed first. pass(0) still renders one frame,
	 * because the loop in pass runs at least once.
	 */
	private void start() throws Exception {
		if (lock != null)
			lock.dispose();
		GdxHost.start(app, 1080, 1920);
		lock = LockScreenAdapterPattern.forTheme(app, results::add);
		lock.create();
		lock.resize(1080, 1920);
		pass(0);
	}

	@After
	public void dispose() {
		lock.dispose();
	}

	/** Time passes for the lock screen and the phone's clock alike. */
	private void pass(float seconds) {
		do {
			// Time moves in frames of at most 1/30 s: 1.1 s is about 33 frames. The 1e-4 margin
			// keeps float rounding from adding one more near-zero frame.
			float dt = Math.min(seconds, 1 / 30f);
			GdxHost.frame(dt);
			// Handlers the lock posts run after the same time the frame covered, rounded to whole
			// milliseconds: 1/30 s gives 33 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(dt * 1000)));
			lock.render();
			seconds -= dt;
		} while (seconds > 1e-4);
	}

	private int[] node(int i) {
		for (LockScreenComponent c : lock.getComponents())
			if (c instanceof LockScreenPatternModule) {
				RectF r = c.getRect();
				// The module's rect holds a 3x3 grid whose cells measure a third of its shorter
				// side. Node i sits in column i % 3 and row i / 3, counted from the grid's centre.
				float cell = Math.min(r.width(), r.height()) / 3;
				// The rect's y grows upward while touch y is counted from the top, so y is flipped
				// against the 1920 height. For example node 5, in column 2 and row 1, lands at
				// (centerX + cell, 1920 - centerY).
				return new int[]{Math.round(r.centerX() + (i % 3 - 1) * cell), Math.round(1920 - (r.centerY() + (1 - i / 3) * cell))};
			}
		// Fails the test when no component is a pattern module.
		throw new AssertionError();
	}

	/** Draws through the nodes; what the pattern came to. */
	private List<Integer> draw(int... nodes) {
		// The list is cleared first and copied at the end, so the returned list holds only this
		// draw's results and later clears leave it unchanged.
		results.clear();
		int[] p = node(nodes[0]);
		lock.touchDown(p[0], p[1], 0, 0);
		for (int n : nodes) {
			p = node(n);
			lock.touchDragged(p[0], p[1], 0);
		}
		lock.touchUp(p[0], p[1], 0, 0);
		return new ArrayList<>(results);
	}

	@Test
	public void newPatternIsAskedAgainAndSavedWhenTheSame() throws Exception {
		start();
		// Three nodes are too short a pattern. After that, a four-node pattern is asked for again,
		// a different one is a mismatch, and the same one drawn twice in a row is saved.
		assertEquals(Arrays.asList(LockScreenAdapterPattern.RESULT_SHORT), draw(0, 1, 2));
		pass(1.1f);
		assertEquals(Arrays.asList(LockScreenAdapterPattern.RESULT_REPEAT), draw(0, 1, 2, 5));
		pass(1.1f);
		assertEquals(Arrays.asList(LockScreenAdapterPattern.RESULT_MISMATCH), draw(0, 1, 2, 4));
		pass(1.1f);
		draw(0, 1, 2, 5);
		pass(1.1f);
		assertEquals(Arrays.asList(LockScreenAdapterPattern.RESULT_SAVED), draw(0, 1, 2, 5));
		assertEquals("0,1,2,5", Settings.getPattern(app));
		assertFalse(Settings.isNeedNewPattern(app));
		results.clear();
		// The success result must not come before 0.45 s, and it must come by 0.55 s.
		pass(0.45f);
		assertTrue(results.isEmpty());
		pass(0.1f); // the success handler runs 0.5 s after the green rings
		assertEquals(Arrays.asList(LockScreenAdapterPattern.RESULT_SUCCESS), results);
	}

	@Test
	public void savedPatternUnlocksAnotherFailsAndBlocksInputForASecond() throws Exception {
		// A pattern saved before the lock starts puts it in check mode, not in new-pattern mode.
		Settings.setPattern(app, "0,3,6,7");
		start();
		assertEquals(Arrays.asList(LockScreenAdapterPattern.RESULT_FAIL), draw(0, 1, 2, 5));
		// 0.9 s after a failure, touches are still refused; 0.2 s later, 1.1 s in total, a draw is
		// accepted again.
		pass(0.9f);
		int[] p = node(0);
		assertFalse(lock.touchDown(p[0], p[1], 0, 0));
		pass(0.2f);
		draw(0, 3, 6, 7);
		pass(0.55f);
		assertEquals(Arrays.asList(LockScreenAdapterPattern.RESULT_SUCCESS), results);
	}

	@Test
	public void middleColumnFeedsTheFrogWithTheEatSoundAtMostEvery1500ms() throws Exception {
		// Counts each time a media player is given the eat sound as its source. Every source
		// reports a 100 ms duration.
		int[] eaten = {0};
		DataSource eat = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + com.talbevio.ctrairtheme.R.raw.amniam_eat);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			if (ds.equals(eat))
				eaten[0]++;
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // today, as the phone's clock shows
		start();
		draw(1, 0, 3, 6); // node 1's candy falls into the frog
		pass(1.05f);
		assertEquals(1, eaten[0]);
		draw(4, 0, 3, 6);
		pass(1.05f); // eaten 1 s after the first: no sound
		assertEquals(1, eaten[0]);
		draw(7, 0, 3, 6);
		pass(1.05f);
		assertEquals(2, eaten[0]);
	}
}
