/*
 * Abstract base that arms a platform trigger sensor for one measurement. perform resets the
 * subclass's result, registers a TriggerEventListener for getSensorType, and schedules a cancel
 * after 2000 ms. A trigger marks the result as triggered with a delay of 2000. getResult cancels
 * the listener again, signals finish, and returns the result cast to Saveable, so subclasses must
 * return an object that also implements Saveable. The SensorManager is static and shared by all
 * instances, while the sensor is kept per instance.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.Handler;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.XLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract public class TriggerSensorMeasurement extends AbstractFinishListenable implements SingleMeasurement{

    /**
     * This is fetched lazily in perform. getResult uses it without a null check, so perform must
     * run first.
     */
    private static SensorManager sensorManager;
    private Sensor sensor;
    /**
     * The platform disarms a trigger sensor after it fires once, so onTrigger runs at most once
     * per requestTriggerSensor call.
     */
    private TriggerEventListener triggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            getSensorResult().setTriggered(true);
            getSensorResult().setDelay(2000);
        }
    };

    @Override
    public void perform(MeasurementInstruction instruction) {
        // The result is shared, so a trigger from an earlier run must not count for this one.
        getSensorResult().setTriggered(false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            if (sensorManager == null)
                sensorManager = (SensorManager) RaltaTiaNdcSdk.context.getSystemService(Context.SENSOR_SERVICE);

            // This is null when the device lacks the sensor. Nothing is then requested, but the
            // delayed cancel is still posted.
            sensor =  sensorManager.getDefaultSensor(getSensorType());
            if (sensor != null)
                sensorManager.requestTriggerSensor(triggerListener, sensor);

            // Stop listening for the trigger after two seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        // The delayed cancel runs on the Looper of the thread that called perform,
                        // because the no-argument Handler constructor binds to it. That thread
                        // must therefore have a Looper.
                        if(triggerListener != null) {
                            try {
                                // The cancel can run after getResult has already cancelled. Any
                                // IllegalArgumentException is logged rather than thrown.
                                sensorManager.cancelTriggerSensor(triggerListener, sensor);
                            } catch (IllegalArgumentException e) {
                                XLog.logException("TriggerSensorMeasurement", e);
                            }
                        }
                }
            }, 2000);
        }
    }

    /**
     * Cancels the trigger sensor and returns the trigger result.
     *
     * @return Saveable containing the TriggerSensorResult.
     */
    @Override
    public Saveable getResult() {
        // Cancelling here means the listener is not left armed when the result is read before the
        // 2000 ms cancel fires.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                sensorManager.cancelTriggerSensor(triggerListener, sensor);
            } catch (IllegalArgumentException e) {
                XLog.logException("TriggerSensorMeasurement", e);
            }
        }
        notifyFinished();
        // A subclass result that does not implement Saveable makes this cast throw
        // ClassCastException.
        return (Saveable) getSensorResult();
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return null;
    }

    abstract int getSensorType();

    abstract  TriggerSensorResult getSensorResult();

}
