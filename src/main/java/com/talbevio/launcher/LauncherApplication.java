package com.talbevio.launcher;

import android.app.Application;

/**
 * The launcher's Application: the single instance that the theme's helpers reach through
 * {@link #getInstance()} or by casting getApplicationContext().
 */
public class LauncherApplication extends Application {

	private static LauncherApplication sInstance;

	public static LauncherApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}
}
