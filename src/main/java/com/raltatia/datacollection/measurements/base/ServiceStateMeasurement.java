/*
 * Keeps the latest ServiceState for each TelephonyManager in a static map and exposes it as
 * measurement results. Results come only from updateState, not from perform or performMultiSim.
 * updateState either refreshes that manager's existing result object or creates and registers a
 * new one, then points latestResult at it. getResult therefore returns the result of whichever SIM
 * reported last, while getResultsBySim returns the whole shared map. Both call notifyFinished
 * before returning. getRequiredListeners names the ServiceStateMonitor singleton as the monitor
 * this measurement depends on.
 */
package com.raltatia.datacollection.measurements.base;

import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.continuous.ServiceStateMonitor;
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
 * This class contains a measurement of the state of the current service
 */
public class ServiceStateMeasurement extends AbstractFinishListenable implements HasRequiredListeners, MultiSimMeasurement, SingleMeasurement {
    private static final String logTag = ServiceStateMeasurement.class.getSimpleName();

    /**
     * Starts as a result with no service state, so getResult before any update returns a result
     * whose fields all save as null.
     */
    private static ServiceStateMeasurementResult latestResult = new ServiceStateMeasurementResult();

    /**
     * Static, so every instance shares one result per TelephonyManager; every value put here is a
     * ServiceStateMeasurementResult, which the cast in updateState relies on.
     */
    private static Map<TelephonyManager, Saveable> resultsByManager = new HashMap<TelephonyManager, Saveable>();

    @Override
    public void perform(MeasurementInstruction instruction) {
        // nothing to do here
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        // The returned object is the same one updateState later mutates, so a caller holding it
        // sees later states.
        return latestResult;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.SERVICE_STATE;
    }

    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        Set<ContinuousMonitor> monitors = new HashSet<ContinuousMonitor>();
        monitors.add(ServiceStateMonitor.getInstance());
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
        // The live static map is returned, so entries added afterwards appear in it too.
        return resultsByManager;
    }

    /**
     * If two managers report in turn, the map holds two entries and latestResult is the second
     * manager's result; a repeat report from the first reuses its object and makes it latest
     * again.
     */
    public static void updateState(ServiceState serviceState, TelephonyManager telManager) {
        ServiceStateMeasurementResult result;
        if (resultsByManager.containsKey(telManager)) {
            result = (ServiceStateMeasurementResult) resultsByManager.get(telManager);
            result.setServiceState(serviceState);
        } else {
            result = new ServiceStateMeasurementResult();
            result.setServiceState(serviceState);
            resultsByManager.put(telManager, result);
        }
        latestResult = result;
    }
}
