/*
 * Samples per-app traffic over a time window. perform snapshots TrafficStats for the running apps,
 * then posts recordEnd to run intervalMs later through a Handler. getResult hands back that same
 * result object.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.Handler;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

/**
 * The measurement uses TrafficStats class to obtain the per-app data usage before and after the
 * specified time interval elapses
 */

public class AppDataUsageMeasurement extends AbstractFinishListenable implements SingleMeasurement
{

    private final static String TAG = AppDataUsageMeasurement.class.getSimpleName();

    private AppDataUsageMeasurementResult result;
    /**
     * Read once at class initialization and shared by every instance.
     */
    private static final int intervalMs = Config.getTargetDtDeltaInterval();

    @Override
    public void perform(MeasurementInstruction instruction)
    {
        result = new AppDataUsageMeasurementResult();
        result.recordStart();

        // new Handler() binds to the calling thread's Looper, so perform must run on a thread that
        // has one, and recordEnd later runs on that same thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                result.recordEnd();
            }
        }, intervalMs);
    }

    @Override
    public Saveable getResult()
    {
        // If this is called before the delayed recordEnd runs, endTime and the end snapshot are
        // still null, so the stored values come out null.
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass()
    {
        return MeasurementManager.MeasurementClass.APP_DATA_USAGE;
    }

    @Override
    public int getInterval()
    {
        // Reports 100 ms more than the delay before recordEnd, leaving a margin after the posted
        // callback.
        return intervalMs + 100;
    }

}
