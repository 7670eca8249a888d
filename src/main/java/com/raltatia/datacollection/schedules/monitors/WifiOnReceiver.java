/*
 * Reacts to Wi-Fi being turned on by marking it on in the shared WifiOnOffMeasurementResult, then
 * dispatching WIFI_ON with the received intent. Monitoring is switched through WifiChangeReceiver
 * rather than by registering this object. As a result, start and stop here reach the same
 * singleton as the other Wi-Fi receivers.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurementResult;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * A BroadcastReceiver that gets notified when the Wifi is turned on
 */
public class WifiOnReceiver extends BroadcastReceiver implements EventMonitor, HasManifestReceiver {
    private static WifiOnReceiver instance;
    private static final String TAG = WifiOnReceiver.class.getSimpleName();

    private WifiOnReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state is updated before dispatch, so it already reads on when the routine service is
        // asked to start.
        WifiOnOffMeasurementResult.getInstance().setWifiOn(true);
        RoutineManager.startRoutineService(ScheduleManager.Event.WIFI_ON, intent);
    }

    public static WifiOnReceiver getInstance() {
        if (instance == null) {
            instance = new WifiOnReceiver();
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
