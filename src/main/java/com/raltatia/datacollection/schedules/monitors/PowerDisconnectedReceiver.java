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
 * Registered at runtime for Intent.ACTION_POWER_DISCONNECTED, and raises POWER_DISCONNECTED.
 */
public class PowerDisconnectedReceiver extends BroadcastReceiver implements EventMonitor {
    private static PowerDisconnectedReceiver instance;
    private static final String TAG = PowerDisconnectedReceiver.class.getSimpleName();
    private static boolean registered;

    private PowerDisconnectedReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        RoutineManager.startRoutineService(ScheduleManager.Event.POWER_DISCONNECTED, intent);
    }

    public static PowerDisconnectedReceiver getInstance() {
        if (instance == null) {
            instance = new PowerDisconnectedReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        if (!registered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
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
