/*
 * A single shared monitor for the power-connected broadcast; ActionEventReceiver handles
 * registration and raises the event.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Registered at runtime for Intent.ACTION_POWER_CONNECTED, and raises POWER_CONNECTED.
 */
public class PowerConnectedReceiver extends ActionEventReceiver {
    private static PowerConnectedReceiver instance;

    private PowerConnectedReceiver() {
        super(Intent.ACTION_POWER_CONNECTED, ScheduleManager.Event.POWER_CONNECTED);
    }

    /**
     * Hands out one instance, created on first use. The registered flag and the unregisterReceiver
     * call both need the same object that start registered.
     */
    public static PowerConnectedReceiver getInstance() {
        if (instance == null) {
            instance = new PowerConnectedReceiver();
        }
        return instance;
    }
}
