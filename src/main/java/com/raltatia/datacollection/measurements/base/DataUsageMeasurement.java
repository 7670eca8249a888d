/*
 * Measures data usage over a fixed window. perform takes one counter snapshot at once and posts a
 * second one delayMillis later. getResult notifies finish listeners and returns the result that
 * holds both snapshots.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.Handler;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class DataUsageMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    private static final String logTag = DataUsageMeasurement.class.getSimpleName();
    /**
     * Read from Config once when the class loads, so later config changes don't alter this delay.
     */
    private static final int delayMillis = Config.getTargetDtDeltaInterval();

    private DataUsageMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction) {
        result = new DataUsageMeasurementResult();
        result.takeStartSnapshot();

        // new Handler() binds to the calling thread's Looper, so perform must run on a thread that
        // has one. If getResult runs before this delayed snapshot, the delta fields are still
        // null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                result.takeEndSnapshot();
            }
        }, delayMillis);
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.DATA_USAGE;
    }

    @Override
    public int getInterval() {
        // Reports 100 ms more than the delay before the end snapshot is taken.
        return delayMillis + 100;
    }
}
