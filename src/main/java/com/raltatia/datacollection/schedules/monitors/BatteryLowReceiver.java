/*
 * A single shared monitor for the low-battery broadcast; registration and forwarding come from
 * ActionEventReceiver.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Registered at runtime for Intent.ACTION_BATTERY_LOW, and raises BATTERY_LOW.
 */
public class BatteryLowReceiver extends ActionEventReceiver {
    private static BatteryLowReceiver instance;

    private BatteryLowReceiver() {
        super(Intent.ACTION_BATTERY_LOW, ScheduleManager.Event.BATTERY_LOW);
    }

    /**
     * Always the same object, so stop unregisters exactly the receiver start registered.
     */
    public static BatteryLowReceiver getInstance() {
        if (instance == null) {
            instance = new BatteryLowReceiver();
        }
        return instance;
    }
}
