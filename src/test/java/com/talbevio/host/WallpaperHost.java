/*
 * Drives the theme's live wallpaper renderer from host command words. `start` brings up the
 * headless host, then creates and sizes a renderer that every later subcommand uses through a
 * shared static field, so `start` must come first. Each known subcommand forwards its numbers to
 * the renderer, then renders one frame with no time passing and prints the state: the offset, each
 * layer's image position, and each character's position and animation. `frames` also reports each
 * animation that starts or restarts, by comparing every character against the track entry it had
 * on the frame before.
 */
package com.talbevio.host;

import android.content.Context;

import com.esotericsoftware.spine.AnimationState;
import com.talbevio.ctrairtheme.wallpaper.CTRWallpaperRendererLibGdx;
import com.talbevio.wallpaper.Wallpaper;
import com.talbevio.wallpaper.WallpaperCharacter;
import com.talbevio.wallpaper.WallpaperLayer;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The `live` host command: the theme's live wallpaper renderer on libGDX's headless backend
 * (GdxHost), fed what the launcher and the wallpaper engine would feed it.
 */
public class WallpaperHost {
	/**
	 * Set only by `start`; every other subcommand and the state printout go through it.
	 */
	private static CTRWallpaperRendererLibGdx renderer;
	/**
	 * For each character name, the track entry seen on the last frame and its track time at that
	 * point; a null value means no animation was playing.
	 */
	private static final Map<String, Object[]> playing = new HashMap<>();
	/**
	 * Counts every frame rendered by `frames` across commands and is never reset, not even by
	 * `start`.
	 */
	private static int frame;

	public static void command(Context app, String[] a, PrintStream out) throws Exception {
		switch (a[1]) {
			case "start": // [width height]
				// Width and height are read only when both are given, that is with more than three
				// words; `live start 720` still gives 1080x1920.
				GdxHost.start(app, a.length > 3 ? Integer.parseInt(a[2]) : 1080, a.length > 3 ? Integer.parseInt(a[3]) : 1920);
				renderer = new CTRWallpaperRendererLibGdx(app);
				renderer.create();
				renderer.resize(GdxHost.width, GdxHost.height);
				out.println("live wallpaper started " + GdxHost.width + "x" + GdxHost.height);
				break;
			case "size": // width height: the screen turns or resizes
				// GdxHost's size is updated as well, because `offset` reads GdxHost.width to work
				// out its pixel offset.
				GdxHost.width = Integer.parseInt(a[2]);
				GdxHost.height = Integer.parseInt(a[3]);
				renderer.resize(GdxHost.width, GdxHost.height);
				out.println("live wallpaper resized " + GdxHost.width + "x" + GdxHost.height);
				break;
			case "offset": { // xOffset pageCount: the launcher scrolls
				float x = Float.parseFloat(a[2]);
				int count = Integer.parseInt(a[3]);
				float step = count > 1 ? 1f / (count - 1) : 0;
				// The pixel offset is minus x times the width of count-1 screens: x 0.5 with 5
				// pages at width 1080 gives step 0.25 and -2160 px, while one page gives step 0
				// and 0 px.
				renderer.offsetChange(x, 0.5f, step, 0, (int) (-x * (count - 1) * GdxHost.width), 0);
				out.println("live wallpaper offset " + x);
				break;
			}
			case "page": // page pageCount: the launcher's page changed
				renderer.onPageChanged(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
				out.println("live wallpaper page " + a[2] + " of " + a[3]);
				break;
			case "snap": // page pageCount: the launcher snaps to a page
				renderer.onPageSnap(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
				out.println("live wallpaper snap to page " + a[2] + " of " + a[3]);
				break;
			case "frames": { // n [seconds a frame]
				int n = Integer.parseInt(a[2]);
				// The default step is 1/30 s.
				float dt = a.length > 3 ? Float.parseFloat(a[3]) : 1f / 30;
				for (int i = 0; i < n; i++) {
					GdxHost.frame(dt);
					renderer.render();
					frame++;
					// Checked after every single frame, so a short animation that starts and ends
					// within the batch is still reported.
					starts(out);
				}
				out.println("live wallpaper " + n + " frames of " + dt + " s");
				break;
			}
			default:
				out.println("live start [w h] | size w h | offset x count | page i count | snap i count | frames n [dt]");
				return;
		}
		// The usage line returns early, so this frame and the state printout follow only the known
		// subcommands.
		GdxHost.frame(0); // a redraw, without time passing
		renderer.render();
		state(out);
	}

	/** Animations that (re)started on this frame. */
	private static void starts(PrintStream out) throws Exception {
		for (WallpaperCharacter c : wallpaper().getCharacters()) {
			AnimationState.TrackEntry e = c.getCharacter().getAnimationState().getCurrent(0);
			String name = name(c);
			Object[] last = playing.get(name);
			// An animation counts as started when there is no earlier record, when the entry
			// object differs, or when the track time went back; a time going from 1.9 s to 0.03 s
			// on the same entry is reported as a restart.
			if (e != null && (last == null || last[0] != e || (float) last[1] > e.getTrackTime()))
				out.println("  frame " + frame + ": " + name + " plays " + e.getAnimation().getName());
			playing.put(name, e == null ? null : new Object[] {e, e.getTrackTime()});
		}
	}

	private static void state(PrintStream out) throws Exception {
		Wallpaper w = wallpaper();
		// The easing note comes from the renderer's mInerciya flag.
		out.println(String.format(Locale.ROOT, "  offset %.4f%s, max shift %.0f px", renderer.getOffsetX(), flag("mInerciya") ? " (easing)" : "", w.getMaxShiftX()));
		for (int i = 0; i < w.getLayers().size(); i++) {
			WallpaperLayer l = w.getLayers().get(i);
			// Each position is that of the layer's first image at the current offset.
			out.println(String.format(Locale.ROOT, "  layer %d scroll %.2f: image x %.1f", i, l.getScrollScale(), w.imageX(l, l.getImages().get(0), renderer.getOffsetX())));
		}
		for (WallpaperCharacter c : w.getCharacters()) {
			AnimationState.TrackEntry e = c.getCharacter().getAnimationState().getCurrent(0);
			out.println(String.format(Locale.ROOT, "  %s x %.1f y %.1f width %.1f: %s", name(c), c.getCharacter().getX(), c.getCharacter().getY(),
					c.getCharacter().getWidth(), e == null ? "no animation" : e.getAnimation().getName() + String.format(Locale.ROOT, " at %.2f s", e.getTrackTime())));
		}
	}

	private static String name(WallpaperCharacter c) throws Exception {
		// The character is matched by identity against the wallpaper's green, blue and brown
		// characters; any other character is printed as "?".
		for (String n : new String[] {"green", "blue", "brown"})
			if (wallpaper().getCharacter(n) == c)
				return n;
		return "?";
	}

	private static Wallpaper wallpaper() throws Exception {
		return (Wallpaper) field("wallpaper").get(renderer);
	}

	private static boolean flag(String name) throws Exception {
		return field(name).getBoolean(renderer);
	}

	private static Field field(String name) throws Exception {
		// The lookup covers only fields declared on WallpaperRendererLibGdx itself, and
		// setAccessible lets their values be read even when they are not public.
		Field f = com.talbevio.wallpaper.WallpaperRendererLibGdx.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
