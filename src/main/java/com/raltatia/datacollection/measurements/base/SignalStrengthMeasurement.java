/*
 * Keeps the latest SignalStrength for each TelephonyManager in a static map and exposes it as
 * measurement results. Results come only from updateStrength, not from perform or performMultiSim.
 * updateStrength either refreshes that manager's existing result or creates and registers one,
 * then makes it latestResult. getResult yields the most recently reported SIM, and getResultsBySim
 * yields all SIMs. Both call notifyFinished first. getRequiredListeners names the
 * SignalStrengthMonitor singleton as the required monitor.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.continuous.SignalStrengthMonitor;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides functionality to measure the strength of the incoming signal
 */
public class SignalStrengthMeasurement extends AbstractFinishListenable implements HasRequiredListeners, MultiSimMeasurement, SingleMeasurement {
    private static final String logTag = SignalStrengthMeasurement.class.getSimpleName();

    /**
     * Starts with no signal set, so getResult before any update returns a result whose fields all
     * save as null.
     */
    private static SignalStrengthMeasurementResult latestResult = new SignalStrengthMeasurementResult();

    /**
     * Shared by all instances; values are always SignalStrengthMeasurementResult, which the cast
     * in updateStrength relies on.
     */
    private static Map<TelephonyManager, Saveable> resultsByManager = new HashMap<TelephonyManager, Saveable>();

    @Override
    public void perform(MeasurementInstruction instruction) {
        // no implementation
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        // The returned object is the one later updates mutate in place.
        return latestResult;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.SIGNAL_STRENGTH;
    }

    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        Set<ContinuousMonitor> monitors = new HashSet<ContinuousMonitor>();
        monitors.add(SignalStrengthMonitor.getInstance());
        return monitors;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    @Override
    public void performMultiSim(MeasurementInstruction input, List<TelephonyManager> telManagers) {

    }

    @Override
    public Map<TelephonyManager, Saveable> getResultsBySim() {
        notifyFinished();
        // Returns the live static map, not a snapshot.
        return resultsByManager;
    }

    /**
     * Passing telManager lets the result record that manager's network type alongside the signal.
     * With two SIMs reporting in turn, the map holds two entries and latestResult is the second
     * one.
     */
    public static void updateStrength(SignalStrength signalStrength, TelephonyManager telManager) {
        SignalStrengthMeasurementResult result;
        if (resultsByManager.containsKey(telManager)) {
            result = (SignalStrengthMeasurementResult) resultsByManager.get(telManager);
            result.updateSignal(signalStrength, telManager);
        } else {
            result = new SignalStrengthMeasurementResult();
            result.updateSignal(signalStrength, telManager);
            resultsByManager.put(telManager, result);
        }
        latestResult = result;
    }
}
