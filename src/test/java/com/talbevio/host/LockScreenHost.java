package com.talbevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;

import com.talbevio.lockscreen.LockScreenActivity;
import com.talbevio.lockscreen.LockScreenAdapterPattern;
import com.talbevio.lockscreen.component.LockScreenComponent;
import com.talbevio.lockscreen.component.LockScreenDigitalClock;
import com.talbevio.lockscreen.component.LockScreenPatternBar;
import com.talbevio.lockscreen.component.LockScreenPatternModule;
import com.talbevio.settings.Settings;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.PrintStream;
import java.time.Duration;

/**
 * The `lock` host command: the theme's pattern lock screen (the listener LockScreenActivity runs on
 * libGDX's Android backend) on the headless backend (GdxHost), given touches; prints what the
 * pattern comes to, what the bar and clock show, and the sounds played.
 */
public class LockScreenHost {
	/**
	 * Indexed by the result code the lock screen reports, so the order must follow the codes, with
	 * index 0 unused. A code below 0 or above 7 throws here.
	 */
	private static final String[] RESULTS = {"", "success: unlocked", "fail", "repeat: asks for the pattern again", "saved", "too short", "mismatch", "cancel"};
	private static LockScreenAdapterPattern lock;
	private static PrintStream out;

	public static boolean isRunning() {
		return lock != null;
	}

	public static void command(Context app, String[] a, PrintStream o) throws Exception {
		out = o;
		// && binds tighter than ||, so the usage line prints when there is no subcommand, or when
		// anything but start comes before a lock is running.
		if (a.length < 2 || !a[1].equals("start") && lock == null) {
			out.println("lock start [w h] | touch x y down|move|up | draw node... | wait seconds | size w h | stop");
			return;
		}
		switch (a[1]) {
			case "start":
				// Width and height are used only when both are given. A lone number falls back to
				// 1080x1920.
				start(app, a.length > 3 ? Integer.parseInt(a[2]) : 1080, a.length > 3 ? Integer.parseInt(a[3]) : 1920);
				break;
			case "touch":
				touch(Integer.parseInt(a[2]), Integer.parseInt(a[3]), a[4]);
				break;
			case "draw": { // nodes 0..8, row by row from the top left: down on the first, through the others, up on the last
				int[] p = node(Integer.parseInt(a[2]));
				touch(p[0], p[1], "down");
				// A move can finish the pattern and close the screen, since touch runs
				// closeIfDone. The remaining nodes and the up are then skipped.
				for (int i = 3; i < a.length && lock != null; i++) {
					p = node(Integer.parseInt(a[i]));
					touch(p[0], p[1], "move");
				}
				if (lock != null)
					touch(p[0], p[1], "up");
				break;
			}
			case "wait":
				// Steps of at most 1/30 s, as frames. The 0.0001 threshold absorbs float rounding
				// so no near-zero frame runs at the end. For example, wait 0.1 runs three frames
				// of 1/30.
				for (float t = Float.parseFloat(a[2]); t > 0.0001f && lock != null; t -= 1 / 30f)
					frame(Math.min(t, 1 / 30f));
				out.println("lock waited " + a[2] + "s");
				break;
			case "size":
				GdxHost.width = Integer.parseInt(a[2]);
				GdxHost.height = Integer.parseInt(a[3]);
				lock.resize(GdxHost.width, GdxHost.height);
				out.println("lock screen resized " + GdxHost.width + "x" + GdxHost.height);
				break;
			case "stop":
				stop();
				out.println("lock screen stopped");
				return;
			default:
				out.println("unknown lock command " + a[1]);
				return;
		}
		// Every command but stop and an unknown one ends with a redraw and a state line, unless
		// that command closed the screen.
		if (lock != null) {
			frame(0);
			state(app);
		}
	}

	/** LockScreenActivity (its GL surface can't run here) is run as `lock start` does. */
	public static boolean hosts(Context app, Intent intent, PrintStream o) {
		if (!LockScreenActivity.class.getName().equals(intent.getComponent().getClassName()))
			return false;
		out = o;
		try {
			start(app, 1080, 1920);
			frame(0);
			state(app);
		} catch (Exception e) {
			out.println("error: " + e);
		}
		return true;
	}

	/** As LockScreenActivity does, on the headless backend. */
	public static void start(Context app, int w, int h) throws Exception {
		// A second start disposes the running lock and clears closed before building anew.
		stop();
		// Sounds play (Robolectric's MediaPlayer, told each resource is a short sound) and are printed.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			for (String name : new String[]{"pattern_correct", "amniam_eat"})
				if (ds.equals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + app.getResources().getIdentifier(name, "raw", app.getPackageName()))))
					out.println("sound " + name);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		GdxHost.start(app, w, h);
		lock = LockScreenAdapterPattern.forTheme(app, result -> {
			out.println("pattern " + RESULTS[result]);
			// OR-ed so that a later result can't clear it. Only success or cancel closes. The lock
			// is disposed later in closeIfDone, after the call that reported the result has
			// returned, not from inside its own callback.
			closed |= result == LockScreenAdapterPattern.RESULT_SUCCESS || result == LockScreenAdapterPattern.RESULT_CANCEL;
		});
		lock.create();
		lock.resize(w, h);
		out.println("lock screen " + lock.getClass().getName() + " " + w + "x" + h + (Settings.isNeedNewPattern(app) ? ", no pattern saved" : ", pattern saved"));
	}

	private static void stop() {
		if (lock != null)
			lock.dispose();
		lock = null;
		closed = false;
	}

	/** The host (LockScreenActivity) finishes once the lock screen unlocked or was cancelled. */
	private static void closeIfDone() {
		if (closed) {
			stop();
			out.println("lock screen closed");
		}
	}

	private static void frame(float dt) {
		GdxHost.frame(dt);
		// The main looper moves only when time passes, in whole milliseconds: 1/30 s becomes 33
		// ms.
		if (dt > 0)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(dt * 1000)));
		lock.render();
		closeIfDone();
	}

	private static boolean closed;

	private static void touch(int x, int y, String action) {
		boolean handled = action.equals("down") ? lock.touchDown(x, y, 0, 0)
				: action.equals("move") ? lock.touchDragged(x, y, 0) : lock.touchUp(x, y, 0, 0);
		out.println("lock touch " + action + " " + x + "," + y + (handled ? "" : ": ignored"));
		closeIfDone();
	}

	/** A node's centre in screen coordinates (y down), as the pattern module lays them out. */
	private static int[] node(int i) {
		for (LockScreenComponent c : lock.getComponents())
			if (c instanceof LockScreenPatternModule) {
				RectF r = c.getRect();
				// A third of the shorter side of the module.
				float cell = Math.min(r.width(), r.height()) / 3;
				// Column i % 3 and row i / 3 give offsets -1, 0 or 1 cells from the centre; row 0
				// is above the centre. y is flipped against the screen height because touches are
				// y down. For example, node 0 is (centerX - cell, height - (centerY + cell)).
				return new int[]{Math.round(r.centerX() + (i % 3 - 1) * cell), Math.round(GdxHost.height - (r.centerY() + (1 - i / 3) * cell))};
			}
		throw new IllegalStateException("no pattern module");
	}

	private static void state(Context app) {
		StringBuilder s = new StringBuilder("lock screen:");
		for (LockScreenComponent c : lock.getComponents()) {
			if (c instanceof LockScreenDigitalClock)
				s.append(" clock \"").append(c).append('"');
			if (c instanceof LockScreenPatternBar)
				s.append(" bar \"").append(((LockScreenPatternBar) c).getMessage() == null ? "" : ((LockScreenPatternBar) c).getMessage()).append('"');
		}
		out.println(s);
	}
}
