/*
 * Listens for the screen turning off through a receiver registered at runtime on the SDK context.
 * On each broadcast it marks the screen off in ScreenMeasurementResult and dispatches SCREEN_OFF.
 * The static registered flag links start to stop: stop unregisters only after start has run, then
 * drops the singleton so the next start registers a fresh receiver.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.ScreenMeasurementResult;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class ScreenOffReceiver extends BroadcastReceiver implements EventMonitor {
    private static ScreenOffReceiver instance;
    private static final String TAG = ScreenOffReceiver.class.getSimpleName();
    private static boolean registered;

    private ScreenOffReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        ScreenMeasurementResult.getInstance().setScreenOn(false);
        RoutineManager.startRoutineService(ScheduleManager.Event.SCREEN_OFF, intent);
    }

    public static ScreenOffReceiver getInstance() {
        if (instance == null) {
            instance = new ScreenOffReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        final IntentFilter intentFilter = new IntentFilter();
        // ACTION_SCREEN_OFF is delivered only to receivers registered in code, not to ones
        // declared in the manifest, which is why start registers it here.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        RaltaTiaNdcSdk.context.registerReceiver(getInstance(), intentFilter);
        registered = true;
    }

    @Override
    public void stop() {
        if (registered) {
            RaltaTiaNdcSdk.context.unregisterReceiver(instance);
            instance = null;
            registered = false;
        }
    }

}
