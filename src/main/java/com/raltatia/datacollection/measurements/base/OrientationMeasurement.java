/*
 * Takes one device orientation reading. perform() registers this listener for the default
 * accelerometer and magnetometer. onSensorChanged combines the latest values of both into a
 * rotation matrix, stores azimuth, pitch and roll in the result, and unregisters after the first
 * success. getResult() unregisters again for the case where no reading succeeded, so it must
 * follow perform().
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

public class OrientationMeasurement extends AbstractFinishListenable implements SensorEventListener, SingleMeasurement {
    private static final String logTag = OrientationMeasurement.class.getSimpleName();
    /**
     * Start as zero arrays, not null, so the null check passes from the first event, and the other
     * sensor counts as a zero vector until it reports.
     */
    float[] accelerometerValues = new float[3];
    float[] magnetometerValues = new float[3];

    private OrientationMeasurementResult result;

    private SensorManager sensorManager;

    @Override
    public void perform(MeasurementInstruction instruction) {

        result = new OrientationMeasurementResult();

        sensorManager = (SensorManager) RaltaTiaNdcSdk.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Both sensors feed the same callback at the SENSOR_DELAY_UI rate.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public Saveable getResult() {
        // If no reading succeeded by now, all three angles in the result are null; the sensors
        // are released either way.
        sensorManager.unregisterListener(this);
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.ORIENTATION;
    }

    @Override
    public int getInterval() {
        return 1000;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Keeps a reference to the event's array, not a copy.
            accelerometerValues = sensorEvent.values;
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = sensorEvent.values;
        }

        if (accelerometerValues != null && magnetometerValues != null) {
            float[] R = new float[9];
            float[] I = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues,
                    magnetometerValues);
            if (success) {
                float orientation[] = new float[3];
                // Fills the angles in radians as azimuth, pitch, roll, the order setOrientation
                // reads.
                SensorManager.getOrientation(R, orientation);
                result.setOrientation(orientation);

                sensorManager.unregisterListener(this);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
