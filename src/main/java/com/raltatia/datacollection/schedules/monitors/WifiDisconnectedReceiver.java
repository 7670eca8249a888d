/*
 * The monitor for Wi-Fi disconnection. It is never registered with the system itself:
 * WifiChangeReceiver receives the broadcasts and calls this receiver's onReceive.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Raises WIFI_DISCONNECTED. Registration is handled through the shared WifiChangeReceiver.
 */
public class WifiDisconnectedReceiver extends BroadcastReceiver implements EventMonitor, HasManifestReceiver {
    private static WifiDisconnectedReceiver instance;
    private static final String TAG = WifiDisconnectedReceiver.class.getSimpleName();

    private WifiDisconnectedReceiver() { }

    /**
     * Reached when WifiChangeReceiver sees a network state broadcast whose NetworkInfo is
     * DISCONNECTED, and gets that same intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        RoutineManager.startRoutineService(ScheduleManager.Event.WIFI_DISCONNECTED, intent);
    }

    public static WifiDisconnectedReceiver getInstance() {
        if (instance == null) {
            instance = new WifiDisconnectedReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        WifiChangeReceiver.getInstance().startMonitoring();
    }

    /**
     * Unregisters the shared receiver, so Wi-Fi on, off and connected events stop as well until
     * some Wi-Fi monitor starts again.
     */
    @Override
    public void stop() {
        WifiChangeReceiver.getInstance().stopMonitoring();
    }
}
