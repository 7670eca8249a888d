package com.raltatia.datacollection.measurements.base;

import android.os.Build;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

/**
 * Strategy class which is responsible for performing step occurred measurement.
 */
public class StepOccurredMeasurementStrat extends AbstractFinishListenable
        implements SingleMeasurement {
    private final static String TAG = StepOccurredMeasurementStrat.class.getSimpleName();

    /**
     * A static field, so every strat instance delegates to the same measurement.
     */
    private static StepOccurredMeasurement measurement;

    private StepOccurredMeasurement getMeasurement() {
        if (measurement == null) measurement = new StepOccurredMeasurement();
        return measurement;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void perform(MeasurementInstruction mi) {
        // The step detector sensor is only used above JELLY_BEAN_MR2, that is API 19 and up; on
        // older devices perform does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getMeasurement().perform(mi);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int getInterval() {
        // A period of 0 is returned on devices where the measurement is not performed.
        int retVal = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            retVal = getMeasurement().getInterval();
        }
        return retVal;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.STEP_OCCURRED;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Saveable getResult() {
        // Finishing is signalled as soon as the saveable is requested. The result is the
        // StepOccurredMeasurementResult singleton, read through the measurement, which also stops
        // listening; null where the sensor is not used.
        notifyFinished();
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ? getMeasurement().getResult() : null;
    }
}
