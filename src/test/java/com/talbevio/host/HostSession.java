/*
 * Runs the app inside a Robolectric sandbox the way a device would, then carries out one text
 * command per line from standard input and prints each outcome to standard output. run boots the
 * app, then for each line calls command and afterwards pump. pump drains what the app queued to
 * start or stop, and launches the activities and services itself. The shared state is the stack of
 * activity controllers (top first), the live service controllers keyed by class name, the last
 * touch-down time and the start id counter. waitSeconds moves the sandbox clock forward and fires
 * due alarms in order, and the lock and live commands go to LockScreenHost and WallpaperHost.
 */
package com.talbevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host: starts the app as a phone would (the Application from the manifest, then the HOME
 * activity), then does what a user, adb or the system does, one command a line. What a job does
 * happens in the app's own classes; this only starts the components the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HostSession {

	/**
	 * These are granted at boot for each one the manifest requests; any other requested permission
	 * stays denied until a grant command names it.
	 */
	private static final Set<String> NORMAL_PERMISSIONS = new HashSet<>(Arrays.asList("android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
			"android.permission.CHANGE_WIFI_STATE", "android.permission.RECEIVE_BOOT_COMPLETED",
			"android.permission.WAKE_LOCK", "android.permission.VIBRATE", "android.permission.SET_WALLPAPER"));
	/**
	 * All command output goes here, including a failed command's exception, which is printed
	 * rather than thrown so the script keeps going.
	 */
	private final PrintStream out = System.out;
	/**
	 * Newest activity at the head: push, peek and pop act on the top one, and iteration in
	 * startActivity runs from the top down.
	 */
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/**
	 * Keyed by service class name; a later start of the same class reuses its controller and only
	 * delivers another startCommand.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private Application app;
	/**
	 * Set on each touch down and reused as the down time of the move and up events that follow; it
	 * is 0 before the first down.
	 */
	private long downTime;
	/**
	 * Incremented before each use, so the first startCommand gets id 1 and ids never repeat within
	 * a session.
	 */
	private int startId;

	/**
	 * The single JUnit test is the whole session: it returns at end of input or on a quit line,
	 * and HostDriver turns its result into the exit code.
	 */
	@Test
	public void run() throws Exception {
		// The stand-in servers (stubs/servers) start in the app's sandbox, whose TLS provider
		// (Conscrypt, installed by Robolectric for the whole JVM) then serves their HTTPS too.
		stubs.servers.StubServers.start();
		boot();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Reads until end of input; blank lines and lines starting with # are skipped without
		// pumping.
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.equals("quit"))
				break;
			try {
				// Words are split on runs of whitespace and a[0] is the command name; a missing
				// argument throws ArrayIndexOutOfBoundsException, which is caught and printed.
				command(line.split("\\s+"));
			} catch (Exception e) {
				out.println("error: " + e);
			}
			// Pumping after every line, even one that failed, starts whatever the command made the
			// app request before the next line is read.
			pump();
		}
	}

	/** The app as the phone starts it: the Application, then the HOME activity. */
	public Activity boot() throws Exception {
		// The phone's clock shows today's date (Robolectric's starts in 1970), then the app is
		// created, as just installed.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Frames come as the clock moves (one a pump, and in waits), not by themselves: else a
		// forever animation (the wallpaper popup's) keeps the looper's idle() running.
		ShadowChoreographer.setPaused(true);
		// With lazy loading on, the Application is created at this first request, after the clock
		// has been set.
		app = RuntimeEnvironment.getApplication();
		// As on a phone, the TelephonyManager also answers for the default data subscription.
		android.telephony.TelephonyManager tm = app.getSystemService(android.telephony.TelephonyManager.class);
		shadowOf(tm).setTelephonyManagerForSubscriptionId(android.telephony.SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = ShadowSystem.currentTimeMillis();
		// Normal permissions the manifest asks for are granted at install; the others wait for `grant`.
		for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
			if (NORMAL_PERMISSIONS.contains(p))
				shadowOf(app).grantPermissions(p);
		// The HOME activity is looked up only in the app's own package and then started by
		// explicit class name, because startActivity loads the class from the component.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(home, 0).activityInfo;
		startActivity(home.setClassName(info.packageName, info.name));
		// Starts whatever the HOME activity requested while it was being created; the activity
		// returned is the one on top afterwards.
		pump();
		return top();
	}

	public Activity top() {
		// Null when no activity is running; commands that then use the top activity throw, and run
		// prints the error.
		return activities.isEmpty() ? null : activities.peek().get();
	}

	public void command(String[] a) throws Exception {
		// An unknown name prints a message, while a known name given too few words throws, which
		// run reports as an error.
		switch (a[0]) {
			case "start":
				startActivity(new Intent().setClassName(app, a[1]));
				break;
			case "back":
				back();
				break;
			case "tap": {
				View v = findView(a[1]);
				out.println(v == null ? "no view " + a[1] : "tapped " + a[1] + ": " + v.performClick());
				break;
			}
			case "touch":
				touch(Float.parseFloat(a[1]), Float.parseFloat(a[2]), a[3]);
				break;
			case "broadcast":
				// Format is broadcast ACTION key=value..., so extras start at the third word.
				broadcast(extras(new Intent(a[1]), a, 2));
				break;
			case "service":
				service(a[1], extras(new Intent().setClassName(app, a[2]), a, 3));
				break;
			case "widget":
				widget(a[1]);
				break;
			case "widget-tap":
				// Format is widget-tap id name [n], where n picks the n-th match in breadth-first
				// order and defaults to the first.
				widgetTap(Integer.parseInt(a[1]), a[2], a.length > 3 ? Integer.parseInt(a[3]) : 1);
				break;
			case "wait":
				waitSeconds(Double.parseDouble(a[1]));
				break;
			case "dump":
				dump(PhoneCommands.window(top()), "");
				break;
			case "screen":
				// Format is screen file [widgetId]; without a widget id, -1 selects the top
				// activity's window.
				screen(a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1);
				break;
			case "sql":
				// The query is the rest of the line rejoined with single spaces, so runs of spaces
				// inside quoted text shrink to one.
				sql(a[1], join(a, 2));
				break;
			case "grant":
				shadowOf(app).grantPermissions(a[1]);
				out.println("granted " + a[1]);
				break;
			case "location":
				location(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
				break;
			case "network":
				network(a[1]);
				break;
			case "battery":
				// Only the literal word 1 counts as plugged in.
				battery(Integer.parseInt(a[1]), a[2].equals("1"));
				break;
			case "wifiscan": PhoneCommands.wifiScan(app, a); break;
			case "servicestate": PhoneCommands.serviceState(app, a[1]); break;
			case "type": PhoneCommands.type(findView(a[1]), a[1], join(a, 2)); break;
			case "menu": ThemeCommands.menu(top(), a.length > 1 ? join(a, 1) : null); break;
			case "wallpaper": ThemeCommands.wallpaper(app, a.length > 1 ? a[1] : null); break;
			case "install":
				// Format is install pkg [activity [home]]; the fourth word must be exactly home
				// for the app to become the default home app.
				install(a[1], a.length > 2 ? a[2] : null, a.length > 3 && a[3].equals("home"));
				break;
			case "live":
				WallpaperHost.command(app, a, out);
				break;
			case "lock":
				LockScreenHost.command(app, a, out);
				break;
			default:
				out.println("unknown command " + a[0]);
		}
	}

	// ---- activities

	private void startActivity(Intent intent) {
		// LockScreenActivity is never built: LockScreenHost runs its lock screen instead, and the
		// activity stack is left unchanged.
		if (LockScreenHost.hosts(app, intent, out))
			return;
		try {
			// The intent must carry an explicit component; if its class is not on the classpath,
			// the intent is only printed as started.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// A singleTask activity already running comes to the front: those above it finish.
			ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
			// Scans from the top down. Only a singleTask activity is brought forward; any other
			// launch mode pushes a new instance even when one is already in the stack.
			for (ActivityController<? extends Activity> c : activities)
				if (c.get().getClass() == cls && r != null && r.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
					// The activities above it are finished top first, then it is stopped and
					// restarted so that it resumes as when a user returns to it.
					while (activities.peek() != c)
						activities.pop().pause().stop().destroy();
					c.pause().stop().restart().resume();
					out.println("activity " + cls.getName() + " resumed");
					return;
				}
			// setup runs the whole create, start, resume and visible sequence, so the new activity
			// is laid out and accepts input at once.
			activities.push(Robolectric.buildActivity(cls, intent).setup());
			out.println("activity " + cls.getName());
		} catch (ClassNotFoundException e) {
			out.println("started " + intent);
		}
	}

	private void back() {
		if (activities.isEmpty())
			return;
		ActivityController<? extends Activity> c = activities.peek();
		c.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity decides: the looper is idled so that a posted finish can take effect. It is
		// popped and the one below restarted only if it is finishing and is not the last, so the
		// bottom activity is never removed.
		if (c.get().isFinishing() && activities.size() > 1) {
			activities.pop();
			c.pause().stop().destroy();
			activities.peek().restart().resume();
			out.println("activity " + top().getClass().getName());
		} else {
			out.println("back");
		}
	}

	private View findView(String name) {
		// The app's own id names are tried first, then the framework's, such as the android id
		// content.
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0)
			id = app.getResources().getIdentifier(name, "id", "android");
		// An id that exists but is not in the top window gives null, which tap prints as no view.
		return id == 0 ? null : PhoneCommands.window(top()).findViewById(id);
	}

	private void touch(float x, float y, String action) {
		long now = SystemClock.uptimeMillis();
		// Any action word other than down or move is treated as up.
		int act = action.equals("down") ? MotionEvent.ACTION_DOWN
				: action.equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
		if (act == MotionEvent.ACTION_DOWN)
			downTime = now;
		// Every event of a gesture carries the down event's time, and coordinates are in window
		// pixels with no meta state.
		MotionEvent e = MotionEvent.obtain(downTime, now, act, x, y, 0);
		boolean handled = top().dispatchTouchEvent(e);
		// The event goes back to the pool after dispatch and must not be touched again.
		e.recycle();
		out.println("touch " + action + " " + x + "," + y + ": " + handled);
	}

	// ---- broadcasts, services, alarms

	private Intent extras(Intent intent, String[] a, int from) {
		for (int i = from; i < a.length; i++) {
			// Split at the first = only, so a value may itself contain =; an argument with no =
			// throws.
			String[] kv = a[i].split("=", 2);
			String v = kv[1];
			// The type is chosen from the value's form. For example, true gives a boolean, 7L or
			// 5000000000 a long, 42 an int, and abc a string.
			if (v.equals("true") || v.equals("false"))
				intent.putExtra(kv[0], Boolean.parseBoolean(v));
			else if (v.matches("-?\\d+L?") && (v.endsWith("L") || Math.abs(Long.parseLong(v)) > Integer.MAX_VALUE))
				intent.putExtra(kv[0], Long.parseLong(v.replace("L", "")));
			else if (v.matches("-?\\d+"))
				intent.putExtra(kv[0], Integer.parseInt(v));
			else
				intent.putExtra(kv[0], v);
		}
		return intent;
	}

	private void broadcast(Intent intent) {
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// Interactive state follows the screen broadcasts, so the app reads a PowerManager state
		// that agrees with what it just received.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
			shadowOf(pm).setIsInteractive(true);
		else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			shadowOf(pm).setIsInteractive(false);
		app.sendBroadcast(intent);
		out.println("broadcast " + intent.getAction());
	}

	private void service(String how, Intent intent) {
		// Any first word other than stop starts the service.
		if (how.equals("stop")) {
			stopService(intent.getComponent().getClassName());
		} else {
			runService(intent);
		}
	}

	private void runService(Intent intent) {
		String name = intent.getComponent().getClassName();
		try {
			ServiceController<? extends Service> c = services.get(name);
			// The service is created once, on its first start; each start then delivers the intent
			// to onStartCommand with flags 0 and a new id.
			if (c == null) {
				Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
				c = Robolectric.buildService(cls, intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
			out.println("service " + name + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
		} catch (ClassNotFoundException e) {
			out.println("no service " + name);
		}
	}

	private void stopService(String name) {
		// Removing the entry first means stopping a service that is not running prints nothing.
		ServiceController<? extends Service> c = services.remove(name);
		if (c != null) {
			c.destroy();
			out.println("service stopped " + name);
		}
	}

	/** Starts what the app asked for: activities, services, and stops the services it stopped. */
	public void pump() {
		// Runs at most 100 rounds and stops at the first round that starts or stops nothing, which
		// bounds an app that keeps asking for more.
		for (int round = 0; round < 100; round++) {
			// Because frames are paused at boot, moving the clock by one frame delay lets exactly
			// the pending frame and any work due by then run.
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			boolean more = false;
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				ComponentName c = next.getComponent();
				// Only this package's activities are built; an intent for another app, such as a
				// view of a link, is only printed together with its data.
				if (c != null && c.getPackageName().equals(app.getPackageName()))
					startActivity(next);
				else
					out.println("started " + next + (next.getData() != null ? " " + next.getData() : ""));
				more = true;
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				// An intent without a component is drained but nothing is started for it.
				if (next.getComponent() != null)
					runService(next);
				more = true;
			}
			while ((next = shadowOf(app).getNextStoppedService()) != null) {
				if (next.getComponent() != null)
					stopService(next.getComponent().getClassName());
				more = true;
			}
			if (!more)
				return;
		}
	}

	private void waitSeconds(double seconds) throws Exception {
		// The end is measured on the elapsed-realtime clock; for example, wait 2.5 sets end to now
		// plus 2500 ms.
		long end = SystemClock.elapsedRealtime() + (long) (seconds * 1000);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadow = shadowOf(am);
		long busySince = SystemClock.elapsedRealtime();
		while (true) {
			ShadowAlarmManager.ScheduledAlarm next = shadow.peekNextScheduledAlarm();
			long now = SystemClock.elapsedRealtime();
			// When no alarm is scheduled, it counts as due at Long.MAX_VALUE, so only end limits
			// the step.
			long due = next == null ? Long.MAX_VALUE : toElapsed(next);
			// For a minute after the wait begins or an alarm goes off, at most a second of the clock
			// at a time, with a short real pause: the app's measurement threads run in real time and
			// post their delayed work on this clock.
			long step = Math.min(end, Math.max(due, now)) - now;
			// Each step runs to the sooner of the next alarm and the end, and is never negative,
			// so an overdue alarm gives 0. For example, with the end 5000 ms away, an alarm 3000
			// ms away and the wait within its busy minute, the clock moves 1000 ms at a time.
			if (now - busySince < 60000)
				step = Math.min(step, 1000);
			PhoneCommands.settle();
			// A zero step skips idling, but the settle, pump and real pause still happen.
			if (step > 0)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			pump();
			Thread.sleep(20);
			// The loop keeps going until the clock reaches the sooner of end and the alarm, or
			// until the app changes the next alarm, in which case due is computed again.
			if (SystemClock.elapsedRealtime() < Math.min(end, due) || shadow.peekNextScheduledAlarm() != next)
				continue;
			// The wait ends when no alarm is left or the next one falls after end, which leaves
			// that alarm for a later wait.
			if (next == null || due > end)
				break;
			// The alarm is cancelled before it fires. A repeating one is set again one interval
			// after its own trigger time, not after now, so its schedule does not drift.
			am.cancel(next.operation);
			if (next.getIntervalMs() > 0)
				am.setRepeating(next.getType(), next.getTriggerAtMs() + next.getIntervalMs(), next.getIntervalMs(), next.operation);
			out.println("alarm " + shadowOf(next.operation).getSavedIntent());
			// send performs the PendingIntent's broadcast, service or activity start, pump then
			// starts what that requested, and the busy minute starts over.
			next.operation.send();
			pump();
			busySince = SystemClock.elapsedRealtime();
		}
		// A last real pause of 200 ms lets the app's own threads post their final work before the
		// closing pump.
		Thread.sleep(200);
		pump();
		out.println("waited " + seconds + "s");
	}

	private static long toElapsed(ShadowAlarmManager.ScheduledAlarm alarm) {
		// RTC alarms hold wall-clock times, so they are shifted by their distance from now; a
		// trigger 10000 ms ahead of currentTimeMillis becomes elapsedRealtime plus 10000.
		boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
		return wall ? alarm.getTriggerAtMs() - System.currentTimeMillis() + SystemClock.elapsedRealtime() : alarm.getTriggerAtMs();
	}

	// ---- widgets

	private void widget(String providerClass) throws Exception {
		if (providerClass.matches("\\d+")) { // a widget already shown: its views as they are now
			dump(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(Integer.parseInt(providerClass)), "  ");
			return;
		}
		Class<? extends AppWidgetProvider> cls = Class.forName(providerClass).asSubclass(AppWidgetProvider.class);
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// The widget starts with simple_list_item_1 as its layout, and that stays in place unless
		// the provider's update supplies its own views.
		int id = shadowOf(awm).createWidget(cls, android.R.layout.simple_list_item_1);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, cls)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
		// To the provider alone, as the system sends it (Robolectric's broadcast would reach every receiver of the action).
		cls.getDeclaredConstructor().newInstance().onReceive(app, update);
		pump();
		View view = shadowOf(awm).getViewFor(id);
		// The layout is printed as ? when there is no view or its root has no id.
		out.println("widget " + id + " layout " + (view == null || view.getId() == View.NO_ID ? "?" : name(view.getId())));
		if (view != null)
			dump(view, "  ");
	}

	/** Clicks the n-th view of that id name in a shown widget, as the home screen does (its click PendingIntent fires). */
	private void widgetTap(int widgetId, String idName, int n) {
		View root = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		// Breadth-first search from the widget's root, counting matches down from n. An n of 0 or
		// less never matches, and an id name the app does not define matches nothing.
		Deque<View> views = new ArrayDeque<>();
		if (root != null)
			views.add(root);
		for (View v; (v = views.poll()) != null; ) {
			if (v.getId() == id && id != 0 && --n == 0) {
				out.println("widget " + widgetId + " tapped " + idName + ": " + v.performClick());
				return;
			}
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					views.add(((ViewGroup) v).getChildAt(i));
		}
		out.println("no view " + idName + " in widget " + widgetId);
	}

	// ---- what the screen shows

	private void dump(View v, String indent) {
		// One line per view (class, id name, any visibility other than visible, text, checked
		// state and drawable size), then each child is dumped with two more spaces of indent.
		StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID)
			s.append(" #").append(name(v.getId()));
		s.append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
		if (v instanceof TextView)
			s.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof android.widget.Checkable && ((android.widget.Checkable) v).isChecked())
			s.append(" checked");
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
			s.append(' ').append(((ImageView) v).getDrawable().getIntrinsicWidth()).append('x').append(((ImageView) v).getDrawable().getIntrinsicHeight());
		out.println(s);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	private String name(int id) {
		try {
			// An id with no resource entry, such as one generated at runtime, prints as its
			// number.
			return app.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return String.valueOf(id);
		}
	}

	private void screen(String file, int widgetId) throws Exception {
		View v = widgetId < 0 ? PhoneCommands.window(top()) : shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		// Widget views are measured and laid out at their own preferred size here; a window is
		// already laid out by the activity.
		if (widgetId >= 0) { // a widget is not in a window: it is laid out at the size it asks for
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		// A view with zero width or height still gives a 1x1 bitmap, since createBitmap rejects a
		// size of 0.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream f = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		out.println("screen " + file + " " + b.getWidth() + "x" + b.getHeight());
	}

	private void sql(String db, String query) {
		// The database is opened read-only from the app's database path, so any write in the query
		// fails. The database and the cursor are both closed when the block ends.
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(app.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		     Cursor c = d.rawQuery(query, null)) {
			out.println(String.join("|", c.getColumnNames()));
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++)
					row.append(i == 0 ? "" : "|").append(c.getString(i));
				out.println(row);
			}
			out.println("(" + c.getCount() + " rows)");
		}
	}

	// ---- device state

	private void location(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		// The fix carries the current time on both the wall clock and the sandbox's elapsed clock,
		// and an accuracy of 10 m.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
		out.println("location " + lat + "," + lon);
	}

	private void network(String kind) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Kind none gives no active network, wifi gives a connected Wi-Fi network, and any other
		// word a connected mobile network.
		NetworkInfo info = kind.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		if (kind.equals("wifi"))
			wm.setWifiEnabled(true);
		Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				info != null ? info : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// When not on Wi-Fi, this replaces the mobile info set just above, so the Wi-Fi broadcast
		// always reports Wi-Fi as disconnected.
		if (!kind.equals("wifi"))
			wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(wifi);
		// EXTRA_NO_CONNECTIVITY is true only for kind none.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null));
		out.println("network " + kind);
	}

	private void battery(int level, boolean plugged) {
		// Registering a null receiver returns the current sticky battery intent without
		// registering anything, which gives the previous plug state.
		Intent last = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		boolean wasPlugged = last != null && last.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PRESENT, true)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
				.putExtra(BatteryManager.EXTRA_STATUS, plugged ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 250).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000);
		// The intent is sticky, so a later registration for battery changes receives this level.
		// Power connected or disconnected is sent only when the plug state actually changes.
		app.sendStickyBroadcast(battery);
		if (plugged != wasPlugged)
			app.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
		out.println("battery " + level + (plugged ? " plugged" : ""));
	}

	private void install(String pkg, String activity, boolean home) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (activity != null) {
			// A name starting with a dot is relative to the package: pkg with .Main becomes
			// pkg.Main.
			ComponentName c = new ComponentName(pkg, activity.startsWith(".") ? pkg + activity : activity);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
			if (home) {
				// a home app too, and the one the user chose as the default home app
				IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
				homeFilter.addCategory(Intent.CATEGORY_HOME);
				homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
				shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, homeFilter);
				// Recorded as the preferred activity for the HOME filter, which makes it the
				// default home app.
				app.getPackageManager().addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, c);
			}
		}
		out.println("installed " + pkg + (home ? " as the default home app" : ""));
	}

	private static String join(String[] a, int from) {
		StringBuilder s = new StringBuilder();
		// Joins the words from index from onward with single spaces; a from past the end gives an
		// empty string.
		for (int i = from; i < a.length; i++)
			s.append(i == from ? "" : " ").append(a[i]);
		return s.toString();
	}
}
