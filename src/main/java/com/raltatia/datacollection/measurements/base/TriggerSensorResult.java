package com.raltatia.datacollection.measurements.base;

/**
 * Receives trigger outcomes: TriggerSensorMeasurement resets and sets the triggered flag and sets
 * a delay.
 */
public interface TriggerSensorResult {
    void setTriggered(boolean value);

    void setDelay(long delay);


}
