/*
 * A sensor measurement for relative humidity. It supplies the sensor type and the shared humidity
 * result for the SensorMeasurement base to fill, and declares an interval of 1000.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class HumidityMeasurement extends SensorMeasurement implements SingleMeasurement {

    private final static String TAG = HumidityMeasurement.class.getSimpleName();

    @Override
    int getSensorType() {
        return Sensor.TYPE_RELATIVE_HUMIDITY;
    }


    @Override
    ScalarSensorResult getSensorResult() {
        // Returns the process-wide singleton, so every humidity measurement writes into the same
        // result object.
        return HumidityMeasurementResult.getInstance();
    }

    @Override
    public int getInterval() {
        return 1000;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.HUMIDITY;
    }
}
