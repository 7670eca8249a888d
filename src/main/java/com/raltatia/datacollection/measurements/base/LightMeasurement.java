/*
 * A sensor measurement for ambient light. It supplies the light sensor type and the shared light
 * result for the SensorMeasurement base to fill, and declares an interval of 1000.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class LightMeasurement extends SensorMeasurement implements SingleMeasurement {

    private final static String TAG = LightMeasurement.class.getSimpleName();

    @Override
    int getSensorType() {
        return Sensor.TYPE_LIGHT;
    }


    @Override
    ScalarSensorResult getSensorResult() {
        // Every light measurement shares this single result object, so the latest reading
        // overwrites earlier ones.
        return LightMeasurementResult.getInstance();
    }

    @Override
    public int getInterval() {
        return 1000;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.LIGHT;
    }
}
