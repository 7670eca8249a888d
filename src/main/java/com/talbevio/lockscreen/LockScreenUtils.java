package com.talbevio.lockscreen;

import android.content.Context;

import java.util.Locale;

/** What the lock screen's parts share: its context's locale, and whether to outline the components. */
public class LockScreenUtils {
	private static Context context;
	private static boolean useDebugRender;

	static void setContext(Context c) {
		// The application context is kept, so this static does not hold the Activity past its
		// life.
		context = c.getApplicationContext();
	}

	/** The locale the lock screen shows (its context's), the JVM's before it starts. */
	public static Locale getCurLocale() {
		// getLocales() needs API level 24 or above.
		return context == null ? Locale.getDefault() : context.getResources().getConfiguration().getLocales().get(0);
	}

	public static void setUseDebugRender(boolean use) {
		useDebugRender = use;
	}

	public static boolean isUseDebugRender() {
		return useDebugRender;
	}
}
