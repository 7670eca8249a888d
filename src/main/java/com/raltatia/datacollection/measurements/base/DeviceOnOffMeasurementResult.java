package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * Placeholder result that saves no values and reports the DEVICE_BOOT event.
 */
public class DeviceOnOffMeasurementResult implements Saveable {

    /**
     * This field is never read here.
     */
    private Boolean enabled = true;

    @Override
    public ContentValues saveTo(ContentValues values) {
        return values;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        // The event is the only output, since saveTo adds no columns.
        return ScheduleManager.Event.DEVICE_BOOT;
    }
}
