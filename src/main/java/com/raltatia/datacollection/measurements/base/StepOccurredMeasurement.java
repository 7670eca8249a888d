/*
 * Sets up the trigger-sensor measurement for step detection: it supplies the step-detector sensor
 * type, the shared StepOccurredMeasurementResult singleton as the result that receives triggers,
 * and a fixed interval of 2000.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

/**
 * Step occurred measurement.
 */
public class StepOccurredMeasurement extends TriggerSensorMeasurement
        implements SingleMeasurement {

    private static final String tag = StepOccurredMeasurement.class.getSimpleName();

    @Override
    TriggerSensorResult getSensorResult() {
        // Every instance returns the same singleton, so readings from any instance land in one
        // result object.
        return StepOccurredMeasurementResult.getInstance();
    }

    @Override
    int getSensorType() {
        return Sensor.TYPE_STEP_DETECTOR;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int getInterval() {
        // The period is 2000, in whatever unit the scheduler uses for getInterval.
        return 2000;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.STEP_OCCURRED;
    }
}
