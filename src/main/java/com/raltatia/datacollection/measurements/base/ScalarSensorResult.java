package com.raltatia.datacollection.measurements.base;

/**
 * The shared result of a single-value sensor: SensorMeasurement writes the first value and the
 * accuracy of each event into it.
 */
public interface ScalarSensorResult {
    /**
     * Receives only the event's first value. Further values are not kept.
     */
    void setValue(float value);

    void setAccuracy(float accuracy);
}
