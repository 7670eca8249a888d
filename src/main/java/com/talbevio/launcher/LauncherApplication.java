package com.talbevio.launcher;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;

/**
 * The launcher's Application: the single instance that the theme's helpers reach through
 * {@link #getInstance()} or by casting getApplicationContext().
 */
public class LauncherApplication extends Application {

	/**
	 * Set in onCreate, which runs before any Activity is created. It is null before that.
	 */
	private static LauncherApplication sInstance;
	private Tracker mTracker;

	public static LauncherApplication getInstance() {
		return sInstance;
	}

	/** The analytics tracker, made on first use. */
	public synchronized Tracker getTracker() {
		if (mTracker == null)
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		return mTracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// The network data collection SDK runs inside the app from its start.
		try {
			// onCreate comes before startDataCollection. If the start fails, it is logged instead
			// of thrown, and the app runs without it.
			RaltaTiaNdcSdk.onCreate(this);
			RaltaTiaNdcSdk.startDataCollection();
		} catch (SdkNotInitialisedException e) {
			Log.e("LauncherApplication", "data collection SDK not started", e);
		}
	}
}
