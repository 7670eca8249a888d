/*
 * Callback receiving a speed test result and its SpeedMeasurement.State.
 */
package com.raltatia.datacollection.measurements.speedtest;

public interface TestUIListener {
    void onTestResult(SpeedMeasurementResult result, SpeedMeasurement.State testType);
}
