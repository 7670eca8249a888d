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
 * Registered at runtime for Intent.ACTION_POWER_CONNECTED, and raises POWER_CONNECTED.
 */
public class PowerConnectedReceiver extends BroadcastReceiver implements EventMonitor {
    private static PowerConnectedReceiver instance;
    private static final String TAG = PowerConnectedReceiver.class.getSimpleName();
    private static boolean registered;

    private PowerConnectedReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        RoutineManager.startRoutineService(ScheduleManager.Event.POWER_CONNECTED, intent);
    }

    public static PowerConnectedReceiver getInstance() {
        if (instance == null) {
            instance = new PowerConnectedReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        if (!registered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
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
