/*
 * Tests the live wallpaper renderer directly. start() brings up the headless host at 1080x1920,
 * then creates and sizes the renderer; frame() moves host time forward and renders. The tests
 * drive the renderer with offsetChange, page changes and snaps, and read its wallpaper, offsets
 * and easing flag directly. played() follows a character's track-0 animations one frame at a time,
 * to count the idle loops and what follows them.
 */
package com.talbevio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esotericsoftware.spine.AnimationState;
import com.talbevio.ctrairtheme.wallpaper.CTRWallpaperRendererLibGdx;
import com.talbevio.host.GdxHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The theme's live wallpaper renderer on libGDX's headless backend, fed as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRendererTest {
	/**
	 * Built for each test instance; the page-offset test uses it without calling start().
	 */
	private final CTRWallpaperRendererLibGdx r = new CTRWallpaperRendererLibGdx(RuntimeEnvironment.getApplication());

	private void start() {
		GdxHost.start(RuntimeEnvironment.getApplication(), 1080, 1920);
		r.create();
		r.resize(1080, 1920);
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++)
			frame(1f / 30);
	}

	private void frame(float seconds) {
		GdxHost.frame(seconds);
		r.render();
	}

	private float imageX(int layer) {
		WallpaperLayer l = r.wallpaper.getLayers().get(layer);
		// The position of the layer's first image at the renderer's current offset.
		return r.wallpaper.imageX(l, l.getImages().get(0), r.getOffsetX());
	}

	private String playing(String name) {
		AnimationState.TrackEntry e = r.wallpaper.getCharacter(name).getCharacter().getAnimationState().getCurrent(0);
		return e == null ? null : e.getAnimation().getName();
	}

	@Test
	public void scrollingMovesLayersByTheirScalesAndGreenAppears() {
		start();
		frames(30); // the start page's snap (page 2 of 5) ends
		r.offsetChange(0.5f, 0.5f, 0.25f, 0, 0, 0);
		assertEquals(0.5f, r.getOffsetX(), 1e-6);
		float x0 = imageX(0), x1 = imageX(1);
		r.offsetChange(0, 0.5f, 0.25f, 0, 0, 0); // scrolled to the first page
		// Going from offset 0.5 to 0 moves each layer by half the wallpaper's largest shift, times
		// the layer's own scroll scale.
		float shift = 0.5f * r.wallpaper.getMaxShiftX();
		assertEquals(x0 + shift * r.wallpaper.getLayers().get(0).getScrollScale(), imageX(0), 1e-3);
		assertEquals(x1 + shift * r.wallpaper.getLayers().get(1).getScrollScale(), imageX(1), 1e-3);
		assertEquals("green_appear_anim", playing("green"));
	}

	@Test
	public void launcherOffsetsMapToPageOffsetsFor3To5Pages() {
		// The expected page offsets: three pages map to 0.25 to 0.75, four pages to 0 to 0.75, and
		// five pages to 0 to 1.
		float[][] pages = {{.25f, .5f, .75f}, {0, .25f, .5f, .75f}, {0, .25f, .5f, .75f, 1}};
		for (float[] offsets : pages) {
			int count = offsets.length;
			for (int i = 0; i < count; i++) {
				r.onPageChanged(i, count);
				// The launcher's offset for page i is i/(count-1), with a step of 1/(count-1);
				// with 3 pages, page 1 gives 0.5.
				r.offsetChange(i / (count - 1f), 0.5f, 1f / (count - 1), 0, 0, 0);
				assertEquals(count + " pages, page " + i, offsets[i], r.getOffsetX(), 1e-6);
				assertEquals(offsets[i], r.mScreenOffsets[i], 1e-6);
			}
		}
	}

	@Test
	public void snapEasesToThePage() {
		start();
		frames(30);
		r.onPageSnap(0, 5);
		assertTrue(r.mInerciya);
		frame(0.25f); // half of the 0.5 s snap: ln((0.5 + 10 * 0.5) / 0.5) over ln(10.5 / 0.5), 0.788 of the way
		r.offsetChange(0.9f, 0.5f, 0.25f, 0, 0, 0); // ignored while it eases
		// This is the same fraction, since (0.5 + 5) / 0.5 is 11 and 10.5 / 0.5 is 21. Going from
		// 0.5 toward page 0, the offset lands at 0.5 - 0.5 * 0.788, about 0.106.
		float kof = (float) (Math.log(11) / Math.log(21));
		assertEquals(0.5f - 0.5f * kof, r.getOffsetX(), 1e-5);
		// The second quarter second ends the 0.5 s snap, so easing is off and the offset is
		// exactly 0.
		frame(0.25f);
		assertFalse(r.mInerciya);
		assertEquals(0, r.getOffsetX(), 1e-6);
	}

	/** The next n animations that the character plays, a frame at a time. */
	private List<String> played(String name, int n) {
		List<String> played = new ArrayList<>();
		AnimationState.TrackEntry last = null;
		float time = 0;
		while (played.size() < n) {
			frames(1);
			AnimationState.TrackEntry e = r.wallpaper.getCharacter(name).getCharacter().getAnimationState().getCurrent(0);
			// A new animation is counted when the entry object changes or when its track time goes
			// back, which is how a loop restarting the same entry shows up.
			if (e != last || e.getTrackTime() < time)
				played.add(e.getAnimation().getName());
			last = e;
			time = e.getTrackTime();
		}
		return played;
	}

	@Test
	public void everyFifthCompletionIsHungryOrLookOnce() {
		start();
		r.resize(1080, 1920);
		r.resize(1080, 1920);
		r.resize(1080, 1920); // each resize restarts the idle loop; one completion still counts once
		// Expected: five idle loops, then either hungry or look, then idle again.
		List<String> played = played("blue", 7);
		for (int i = 0; i < 5; i++)
			assertEquals("blue_idle_anim", played.get(i));
		assertTrue(played.get(5), played.get(5).equals("blue_hungry_anim") || played.get(5).equals("blue_look_anim"));
		assertEquals("blue_idle_anim", played.get(6));
	}

	@Test
	public void greenScrolledOutAndBackCountsEachCompletionOnce() {
		start();
		frames(30);
		// Green is scrolled out of view and back three times before counting starts.
		for (int i = 0; i < 3; i++) {
			r.offsetChange(0.5f, 0.5f, 0.25f, 0, 0, 0); // green out of view
			r.offsetChange(0, 0.5f, 0.25f, 0, 0, 0); // and back: it appears again
		}
		List<String> played = played("green", 7);
		assertEquals("green_appear_anim", played.get(0));
		for (int i : new int[] {1, 6})
			assertTrue(played.get(i), played.get(i).equals("green_hungry_anim") || played.get(i).equals("green_look_anim"));
		for (int i = 2; i < 6; i++)
			assertEquals("green_idle_anim", played.get(i));
	}
}
