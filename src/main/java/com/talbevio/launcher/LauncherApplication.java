package com.talbevio.launcher;

import android.app.Application;
import android.util.Log;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;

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
		// The network data collection SDK runs inside the app from its start.
		try {
			RaltaTiaNdcSdk.onCreate(this);
			RaltaTiaNdcSdk.startDataCollection();
		} catch (SdkNotInitialisedException e) {
			Log.e("LauncherApplication", "data collection SDK not started", e);
		}
	}
}
