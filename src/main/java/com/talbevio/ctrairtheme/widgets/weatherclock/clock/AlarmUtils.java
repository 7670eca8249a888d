package com.talbevio.ctrairtheme.widgets.weatherclock.clock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.AlarmClock;

/**
 * The intent that opens the clock app: its alarms screen, else the launch of a known clock app.
 */
public class AlarmUtils {

	private static final String[] CLOCK_PACKAGES = {"com.google.android.deskclock", "com.android.deskclock"};

	/** Null when the device has no app for it. */
	public static Intent getAlarmIntent(Context context) {
		PackageManager pm = context.getPackageManager();
		// NEW_TASK lets it be started from a context that is not an activity.
		Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (pm.resolveActivity(intent, 0) != null)
			return intent;
		// Tried in order; the first package that has a launch intent wins.
		for (String pkg : CLOCK_PACKAGES) {
			intent = pm.getLaunchIntentForPackage(pkg);
			if (intent != null)
				return intent;
		}
		return null;
	}
}
