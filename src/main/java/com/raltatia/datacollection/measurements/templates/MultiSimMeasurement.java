package com.raltatia.datacollection.measurements.templates;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.MeasurementInstruction;

import java.util.List;
import java.util.Map;

/**
 * A measurement taken once per SIM: performMultiSim runs it for each telephony manager given (all
 * of the device's when the list is null) and getResultsBySim returns the results by manager.
 */
public interface MultiSimMeasurement extends Measurement {
    /**
     * A null list measures every telephony manager of the device. Otherwise only the managers
     * given are measured.
     */
    void performMultiSim(MeasurementInstruction instruction, List<TelephonyManager> telephonyManagers);

    /**
     * Keyed by the manager each result was taken with.
     */
    Map<TelephonyManager, Saveable> getResultsBySim();
}
