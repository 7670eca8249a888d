/*
 * A no-op single measurement. perform does nothing, and getResult notifies finish listeners and
 * returns null. It reports the EMPTY measurement class with a zero interval.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class EmptyMeasurement extends AbstractFinishListenable implements SingleMeasurement {
    private static final String TAG = EmptyMeasurement.class.getSimpleName();

    @Override
    public void perform(MeasurementInstruction mi) {
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        // There is never a saveable result here, so callers of getResult must accept null.
        return null;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.EMPTY;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
