/*
 * Maps the inherited plugged value to an event: any non-zero value means power connected, zero
 * means disconnected.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.schedules.ScheduleManager;

public class PowerConnectedMeasurementResult extends BatteryMeasurementResult {

    @Override
    public ScheduleManager.Event getEvent() {
        return plugged != 0 ? ScheduleManager.Event.POWER_CONNECTED : ScheduleManager.Event.POWER_DISCONNECTED;
    }

}
