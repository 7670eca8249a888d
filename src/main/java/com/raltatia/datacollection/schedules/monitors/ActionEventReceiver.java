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
 * A receiver registered at runtime for one broadcast action, which raises one event. Registered
 * at most once: start and stop may be called any number of times.
 */
abstract class ActionEventReceiver extends BroadcastReceiver implements EventMonitor {
    private final String action;
    private final ScheduleManager.Event event;
    /**
     * Keeps register and unregister in pairs. unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    private boolean registered;

    ActionEventReceiver(String action, ScheduleManager.Event event) {
        this.action = action;
        this.event = event;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast intent is passed along with the event.
        RoutineManager.startRoutineService(event, intent);
    }

    @Override
    public void start() {
        if (!registered) {
            // Registered on RaltaTiaNdcSdk.context, the same context that stop unregisters from,
            // because the two must match.
            RaltaTiaNdcSdk.context.registerReceiver(this, new IntentFilter(action));
            registered = true;
        }
    }

    @Override
    public void stop() {
        if (registered) {
            RaltaTiaNdcSdk.context.unregisterReceiver(this);
            registered = false;
        }
    }
}
