/*
 * Listens for the screen turning on through a receiver registered at runtime on the SDK context.
 * On each broadcast it marks the screen on in ScreenMeasurementResult and dispatches SCREEN_ON.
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

public class ScreenOnReceiver extends BroadcastReceiver implements EventMonitor {
    private static ScreenOnReceiver instance;
    private static final String TAG = ScreenOnReceiver.class.getSimpleName();
    /**
     * This is an instance field, unlike the static flag in the screen-off receiver, so it belongs
     * to one receiver object and goes with it when stop nulls the singleton.
     */
    private boolean registered;

    private ScreenOnReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        ScreenMeasurementResult.getInstance().setScreenOn(true);
        RoutineManager.startRoutineService(ScheduleManager.Event.SCREEN_ON, intent);
    }

    public static ScreenOnReceiver getInstance() {
        if (instance == null) {
            instance = new ScreenOnReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        RaltaTiaNdcSdk.context.registerReceiver(getInstance(), intentFilter);
        // The flag is set on the singleton that was just registered, whichever object start was
        // called on.
        getInstance().registered = true;
    }

    @Override
    public void stop() {
        // stop reads the flag of the object it is called on. After unregistering, it drops the
        // singleton, so a later start builds and registers a new receiver.
        if (registered) {
            RaltaTiaNdcSdk.context.unregisterReceiver(instance);
            instance = null;
            registered = false;
        }
    }

}
