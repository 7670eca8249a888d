/*
 * Tests the all-apps rope on the launcher by dispatching touch events straight to it. Every pull
 * starts at 30% of the rope's height, and each move and release must be consumed. CountingLauncher
 * counts calls to onClickAllAppsButton, so a test can tell a long pull, which opens all apps, from
 * a short one that springs back. The spring-back is observed by polling the first child's
 * translation while idling the main looper.
 */
package com.talbevio.ctrairtheme.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talbevio.ctrairtheme.R;
import com.talbevio.launcher.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllApsRopeTest {

	/**
	 * Counts each call and then lets the launcher handle it as usual.
	 */
	public static class CountingLauncher extends Launcher {
		int opened;

		@Override
		public void onClickAllAppsButton(View v) {
			opened++;
			super.onClickAllAppsButton(v);
		}
	}

	private CountingLauncher launcher;
	private View rope;
	private float h;

	@Before
	public void setUp() {
		launcher = Robolectric.buildActivity(CountingLauncher.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		rope = launcher.findViewById(R.id.all_apps_rope);
		// Touch positions are scaled by the rope height measured after layout.
		h = rope.getHeight();
	}

	private void pull(float... ys) {
		touch(MotionEvent.ACTION_DOWN, 0.3f * h);
		for (float y : ys)
			touch(MotionEvent.ACTION_MOVE, y);
		// The release happens where the last move ended.
		touch(MotionEvent.ACTION_UP, ys[ys.length - 1]);
	}

	private void touch(int action, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, rope.getWidth() / 2f, y, 0);
		assertTrue(rope.dispatchTouchEvent(e));
		e.recycle();
	}

	@Test
	public void aLongPullOpensAllAppsOncePerPull() {
		// The pull reaches 1.2h, which is 0.9h past the 0.3h start.
		pull(0.9f * h, 1.1f * h, 1.2f * h);
		assertEquals(1, launcher.opened);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.all_apps).getVisibility());
		// A second long pull must open all apps again.
		pull(1.2f * h);
		assertEquals(2, launcher.opened);
	}

	@Test
	public void aShortPullSpringsBackWithoutOpening() throws Exception {
		View line = ((ViewGroup) rope).getChildAt(0);
		float rest = line.getTranslationY();
		pull(0.5f * h);
		// The line follows the finger by 0.5h - 0.3h = 0.2h.
		assertEquals(rest + 0.2f * h, line.getTranslationY(), 0.01f);
		float highest = rest;
		// Polls for up to 500 × 10 ms = 5 s. It stops once the line has swung above its rest
		// position and returned to it exactly.
		for (int i = 0; i < 500 && (highest == rest || line.getTranslationY() != rest); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			highest = Math.min(highest, line.getTranslationY());
		}
		assertTrue("swung up past rest", highest < rest);
		assertEquals(rest, line.getTranslationY(), 0f);
		assertEquals(0, launcher.opened);
		assertEquals(View.GONE, launcher.findViewById(R.id.all_apps).getVisibility());
	}

	@Test
	public void aDetachedRopeStopsMoving() throws Exception {
		View line = ((ViewGroup) rope).getChildAt(0);
		pull(0.5f * h);
		((ViewGroup) rope.getParent()).removeView(rope);
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		float detached = line.getTranslationY();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		// After detaching, the translation must not change.
		assertEquals(detached, line.getTranslationY(), 0f);
	}
}
