/*
 * Hands out the object returned by CallParametersMeasurementResult.getInstance() instead of
 * measuring anything in perform. It also declares SignalStrengthMonitor as a required listener.
 * getResult notifies finish listeners before returning that object.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.continuous.SignalStrengthMonitor;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.XLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Measurement of various call parameters, relying on the signal strength monitor.
 */
public class CallParametersMeasurement extends AbstractFinishListenable implements HasRequiredListeners, SingleMeasurement
{

    private final static String TAG = CallParametersMeasurement.class.getSimpleName();

    private CallParametersMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction)
    {
        XLog.d(TAG, "perform()");
        // No value is read here; whatever state the getInstance object holds is what getResult
        // returns.
        result = CallParametersMeasurementResult.getInstance();
    }

    @Override
    public Saveable getResult()
    {
        // Before any perform call, result is null.
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass()
    {
        return MeasurementManager.MeasurementClass.CALL_PARAMETERS;
    }

    @Override
    public int getInterval()
    {
        // Returns zero because perform finishes at once.
        return 0;
    }

    @Override
    public Set<ContinuousMonitor> getRequiredListeners()
    {
        // Builds a new set on each call, holding what SignalStrengthMonitor.getInstance() returns.
        Set<ContinuousMonitor> required = new HashSet<>();
        required.add(SignalStrengthMonitor.getInstance());
        return required;
    }
}
