/*
 * A single shared monitor for the power-disconnected broadcast; this class only picks the action
 * and event, and ActionEventReceiver does the rest.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Registered at runtime for Intent.ACTION_POWER_DISCONNECTED, and raises POWER_DISCONNECTED.
 */
public class PowerDisconnectedReceiver extends ActionEventReceiver {
    private static PowerDisconnectedReceiver instance;

    private PowerDisconnectedReceiver() {
        super(Intent.ACTION_POWER_DISCONNECTED, ScheduleManager.Event.POWER_DISCONNECTED);
    }

    /**
     * Hands out one lazily created instance. ActionEventReceiver keeps its registered flag per
     * object, so start and stop must reach the same one.
     */
    public static PowerDisconnectedReceiver getInstance() {
        if (instance == null) {
            instance = new PowerDisconnectedReceiver();
        }
        return instance;
    }
}
