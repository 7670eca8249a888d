/*
 * A single shared monitor for the battery-okay broadcast; ActionEventReceiver registers it and
 * forwards each broadcast.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Registered at runtime for Intent.ACTION_BATTERY_OKAY, and raises BATTERY_OKAY.
 */
public class BatteryOkayReceiver extends ActionEventReceiver {
    private static BatteryOkayReceiver instance;

    private BatteryOkayReceiver() {
        super(Intent.ACTION_BATTERY_OKAY, ScheduleManager.Event.BATTERY_OKAY);
    }

    /**
     * Created on the first call and reused after that, so start and stop always act on the one
     * registered receiver.
     */
    public static BatteryOkayReceiver getInstance() {
        if (instance == null) {
            instance = new BatteryOkayReceiver();
        }
        return instance;
    }
}
