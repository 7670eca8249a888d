/*
 * Pressure-sensor variant of the sensor measurement base: it picks the pressure sensor type and
 * routes readings into the single shared pressure result, so every instance of this measurement
 * feeds the same object.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class PressureMeasurement extends SensorMeasurement implements SingleMeasurement {
	private static final String TAG = PressureMeasurement.class.getSimpleName();

	@Override
	int getSensorType() {
		return Sensor.TYPE_PRESSURE;
	}

	@Override
	ScalarSensorResult getSensorResult() {
		return PressureMeasurementResult.getInstance();
	}

	@Override
	public MeasurementManager.MeasurementClass getMeasurementClass() {
		return MeasurementManager.MeasurementClass.PRESSURE;
	}

	@Override
	public int getInterval() {
		return 1000;
	}
}
