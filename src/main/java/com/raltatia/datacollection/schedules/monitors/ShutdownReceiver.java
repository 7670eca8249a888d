/*
 * Wraps device power-off in the EventMonitor start and stop pair. start builds the singleton if
 * needed and registers it with the SDK context, and onReceive forwards the broadcast intent as the
 * routine trigger. After stop unregisters the receiver, the singleton is discarded, so each start
 * that follows a stop registers a new object.
 */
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
 * Registered at runtime for ACTION_SHUTDOWN, and raises DEVICE_SHUTDOWN.
 */
public class ShutdownReceiver extends BroadcastReceiver implements EventMonitor {
    private static ShutdownReceiver instance;
    private static final String TAG = ShutdownReceiver.class.getSimpleName();
    /**
     * The flag is static, so it outlives the singleton being replaced. start sets it
     * unconditionally, even when called again while already registered.
     */
    private static boolean registered;

    private ShutdownReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No state is recorded here, unlike the screen and Wi-Fi receivers, and the intent is
        // handed on as received.
        RoutineManager.startRoutineService(ScheduleManager.Event.DEVICE_SHUTDOWN, intent);
    }

    public static ShutdownReceiver getInstance() {
        if (instance == null) {
            instance = new ShutdownReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        RaltaTiaNdcSdk.context.registerReceiver(getInstance(), intentFilter);
        registered = true;
    }

    @Override
    public void stop() {
        // getInstance may have built the instance without start, so only the flag tells that it
        // is registered.
        if (registered) {
            RaltaTiaNdcSdk.context.unregisterReceiver(instance);
            instance = null;
            registered = false;
        }
    }

}
