package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

/**
 * Performs a measurement to indicate whether significant motion was detected or not
 */
public class SignificantMotionMeasurement extends TriggerSensorMeasurement implements SingleMeasurement {
    private final static String logTag = SignificantMotionMeasurement.class.getSimpleName();

    @Override
    int getSensorType() {
        return Sensor.TYPE_SIGNIFICANT_MOTION;
    }

    @Override
    TriggerSensorResult getSensorResult() {
        // The result is a shared singleton, so this delay of 2000 is written on every call,
        // matching getInterval.
        SignificantMotionMeasurementResult.getInstance().setDelay(2000);
        return SignificantMotionMeasurementResult.getInstance();
    }

    @Override
    public int getInterval() {
        // Same 2000 ms as the delay written into the result.
        return 2000;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.SIGNIFICANT_MOTION;
    }
}
