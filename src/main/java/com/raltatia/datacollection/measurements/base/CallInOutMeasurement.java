/*
 * Reports whether a call is active, either for the default TelephonyManager through perform or for
 * each given SIM slot through performMultiSim. getResult prefers the single-SIM result and
 * otherwise falls back to the multi-SIM entry keyed by the default TelephonyManager. Either way it
 * notifies finish listeners before returning.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.XLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures the current phone call state.
 */
public class CallInOutMeasurement extends AbstractFinishListenable implements MultiSimMeasurement, SingleMeasurement
{

    private final static String TAG = CallInOutMeasurement.class.getSimpleName();
    private CallInOutMeasurementResult result;
    private TelephonyManager telephonyManager;

    /**
     * One result per SIM slot, filled by performMultiSim. Cleared on each call.
     */
    private Map<TelephonyManager, Saveable> resultsBySim = new HashMap<>();

    @Override
    public void perform(MeasurementInstruction instruction)
    {
        result = new CallInOutMeasurementResult();
        XLog.d(TAG, "perform()");
        // If the telephony service is unavailable, the new result's callActive stays null and its
        // event is EMPTY.
        if (getTelephonyManager() != null)
        {
            result.updateCallState(getTelephonyManager().getCallState());
        }
    }

    private boolean hasResults()
    {
        return resultsBySim != null && !resultsBySim.isEmpty();
    }

    private TelephonyManager getTelephonyManager()
    {
        // The manager is looked up once and cached, so later calls reuse the same instance.
        if (telephonyManager == null)
        {
            telephonyManager = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    @Override
    public Saveable getResult()
    {
        // The fallback applies only when perform was never called. If the default TelephonyManager
        // is not a key in the map, get returns null.
        if (result == null && hasResults())
        {
            result = (CallInOutMeasurementResult) resultsBySim.get(getTelephonyManager());
        }
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass()
    {
        return MeasurementManager.MeasurementClass.CALL_IN_OUT;
    }

    @Override
    public int getInterval()
    {
        return 0;
    }

    // multi-sim part

    @Override
    public void performMultiSim(MeasurementInstruction instruction, List<TelephonyManager> simSlots)
    {
        // Clearing first drops results from slots absent in this call. A slot equal to an earlier
        // key overwrites that key's result.
        resultsBySim.clear();
        for (TelephonyManager tm : simSlots)
        {
            CallInOutMeasurementResult simResult = new CallInOutMeasurementResult();
            simResult.updateCallState(tm.getCallState());
            resultsBySim.put(tm, simResult);
        }
    }

    @Override
    public Map<TelephonyManager, Saveable> getResultsBySim()
    {
        // Returns the field itself, so a later performMultiSim clears and refills what a caller
        // holds.
        return resultsBySim;
    }
}
