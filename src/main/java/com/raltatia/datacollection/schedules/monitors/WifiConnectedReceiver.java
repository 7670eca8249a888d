/*
 * Forwards a Wi-Fi connected broadcast to RoutineManager as WIFI_CONNECTED with the original
 * intent and records nothing itself. start and stop delegate to the WifiChangeReceiver singleton,
 * which the Wi-Fi on and off receivers drive in the same way.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class WifiConnectedReceiver extends BroadcastReceiver implements EventMonitor, HasManifestReceiver {
    private static WifiConnectedReceiver instance;
    private static final String TAG = WifiConnectedReceiver.class.getSimpleName();

    private WifiConnectedReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is passed as received, so any extras the broadcast carries reach the routine.
        RoutineManager.startRoutineService(ScheduleManager.Event.WIFI_CONNECTED, intent);
    }

    public static WifiConnectedReceiver getInstance() {
        if (instance == null) {
            instance = new WifiConnectedReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        WifiChangeReceiver.getInstance().startMonitoring();
    }

    @Override
    public void stop() {
        WifiChangeReceiver.getInstance().stopMonitoring();
    }
}
