/*
 * Base for measurements that read one value from a hardware sensor: perform registers a listener
 * on the default sensor of the subclass's type, each event overwrites the subclass's result with
 * the event's first value and its accuracy, and getResult unregisters the listener and returns
 * that result. The returned value is therefore the last event received between perform and
 * getResult. Without such a sensor nothing is registered and the result keeps whatever it held
 * before.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public abstract class SensorMeasurement extends AbstractFinishListenable implements SingleMeasurement {
	abstract int getSensorType();
	abstract ScalarSensorResult getSensorResult();

	/**
	 * Static and fetched once, so every sensor measurement shares one SensorManager.
	 */
	private static SensorManager sensorManager;

	private SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			getSensorResult().setAccuracy(event.accuracy);
			getSensorResult().setValue(event.values[0]);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	@Override
	public void perform(MeasurementInstruction instruction) {
		if (sensorManager == null) {
			sensorManager = (SensorManager) RaltaTiaNdcSdk.context.getSystemService(Context.SENSOR_SERVICE);
		}

		Sensor sensor = sensorManager.getDefaultSensor(getSensorType());

		if (sensor != null) {
			sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	@Override
	public Saveable getResult() {
		sensorManager.unregisterListener(listener);
		notifyFinished();
		return (Saveable) getSensorResult();
	}

	@Override
	public MeasurementManager.MeasurementClass getMeasurementClass() {
		return null;
	}

}
