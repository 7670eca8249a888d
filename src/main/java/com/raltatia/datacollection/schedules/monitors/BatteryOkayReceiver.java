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
 * Registered at runtime for Intent.ACTION_BATTERY_OKAY, and raises BATTERY_OKAY.
 */
public class BatteryOkayReceiver extends BroadcastReceiver implements EventMonitor {
    private static BatteryOkayReceiver instance;
    private static final String TAG = BatteryOkayReceiver.class.getSimpleName();
    private static boolean registered;

    private BatteryOkayReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        RoutineManager.startRoutineService(ScheduleManager.Event.BATTERY_OKAY, intent);
    }

    public static BatteryOkayReceiver getInstance() {
        if (instance == null) {
            instance = new BatteryOkayReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        if (!registered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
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
