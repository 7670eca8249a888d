/*
 * Ties the weather clock widget's lifecycle to WeatherClockService. An update broadcast starts the
 * service, and a deletion stops it once no instances of the widget remain. Enabling and deleting
 * widgets also send analytics events through TrackingHelper, while a restore is only logged. Any
 * exception raised while handling a broadcast is logged and swallowed, so a failing action leaves
 * the service as it was.
 */
package com.talbevio.ctrairtheme.widgets.weatherclock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talbevio.analytics.TrackingHelper;

public class WeatherClockProvider extends AppWidgetProvider {
	
	public static final String TAG = "wdgt_weather_clock";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches these actions to its own callbacks, which are not overridden
		// here, so all handling happens in the chain below.
		super.onReceive(context, intent);
		try {
			String action = intent.getAction();
			Log.e(TAG, "CN onReceive " + action);
			if (action.equals("android.appwidget.action.APPWIDGET_DELETED")) {
				Log.i(TAG, "remove widgets");
				TrackingHelper.weatherWidgetOffEvent(context);
				// Counts the instances still registered after this deletion. Zero or fewer means
				// the last one is gone, so the service is no longer needed.
				if (getWidgetCount(context)<=0) {
					Log.i(TAG, "remove widgets stopService!");
					context.stopService(new Intent(context, WeatherClockService.class));
				}
			} else if (action.equals("android.appwidget.action.APPWIDGET_UPDATE")) {
				Log.i(TAG, "startService");
				// Sent for each update broadcast, even if the service is already running.
				context.startService(new Intent(context, WeatherClockService.class));
			} else if (action.equals("android.appwidget.action.APPWIDGET_ENABLED")) {
				TrackingHelper.weatherWidgetOnEvent(context);
				Log.i(TAG, "enable widgets");
			} else if (action.equals("android.appwidget.action.APPWIDGET_RESTORED")) { 
				Log.i(TAG, "restored");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when no AppWidgetManager is available. Otherwise it returns the number of ids
	 * registered for the component whose class name WeatherClockService.getClassName supplies.
	 */
	private int getWidgetCount(Context context){
		int countWidgets = 0;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (appWidgetManager != null) {
			String className = WeatherClockService.getClassName(context);
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), className));
			countWidgets = ids.length;
		}
		Log.i(TAG, "ids countWidgets ="+countWidgets);
		return countWidgets; 
	}
}
