/*
 * Plugs the ambient temperature sensor into SensorMeasurement by supplying the sensor type, the
 * result object that readings land in, and a 1000 ms interval.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.os.Build;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class TemperatureMeasurement extends SensorMeasurement implements SingleMeasurement {

    private static final String tag = TemperatureMeasurement.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    int getSensorType() {
        return Sensor.TYPE_AMBIENT_TEMPERATURE;
    }

    @Override
    ScalarSensorResult getSensorResult() {
        // This is the process-wide singleton, so every TemperatureMeasurement instance writes into
        // the same result object.
        return TemperatureMeasurementResult.getInstance();
    }

    @Override
    public int getInterval() {
        return 1000;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.TEMPERATURE;
    }
}
