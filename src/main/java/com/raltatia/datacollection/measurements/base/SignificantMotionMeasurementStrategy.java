package com.raltatia.datacollection.measurements.base;

import android.os.Build;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

/**
 * Used for checking if significant motion has been detected
 */
public class SignificantMotionMeasurementStrategy extends AbstractFinishListenable implements SingleMeasurement {
    private final static String logTag = SignificantMotionMeasurementStrategy.class.getSimpleName();

    /**
     * Static, so all strategy instances share one measurement.
     */
    private static SignificantMotionMeasurement measurement;

    /**
     * Gets the current measurement, creating it on first use
     */
    private SignificantMotionMeasurement getMeasurement() {
        if (measurement == null) {
            measurement = new SignificantMotionMeasurement();
        }

        return measurement;
    }

    @Override
    public void perform(MeasurementInstruction input) {
        // check if current api version supports significant motion detection
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            getMeasurement().perform(input);
    }

    @Override
    public int getInterval() {
        // Returns 0 below API 18 so no interval applies where the sensor is not used.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getMeasurement().getInterval() : 0;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.SIGNIFICANT_MOTION;
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        // The result is the SignificantMotionMeasurementResult singleton, read through the
        // measurement, which also stops listening; null where the sensor is not used.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getMeasurement().getResult() : null;
    }
}
