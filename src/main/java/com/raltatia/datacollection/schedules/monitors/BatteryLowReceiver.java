package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Registered at runtime for Intent.ACTION_BATTERY_LOW, and raises BATTERY_LOW.
 */
public class BatteryLowReceiver extends BroadcastReceiver implements EventMonitor {
    private static BatteryLowReceiver instance;
    private static final String TAG = BatteryLowReceiver.class.getSimpleName();
    private static boolean registered;

    private BatteryLowReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        RoutineManager.startRoutineService(ScheduleManager.Event.BATTERY_LOW, intent);
    }

    public static BatteryLowReceiver getInstance() {
        if (instance == null) {
            instance = new BatteryLowReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        if (!registered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
            RaltaTiaNdcSdk.context.registerReceiver(getInstance(), intentFilter);
            registered = true;
        }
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
