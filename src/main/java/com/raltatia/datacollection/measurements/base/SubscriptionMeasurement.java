/*
 * Collects active-subscription data through the platform SubscriptionManager, either once for the
 * whole device (perform) or once per TelephonyManager (performMultiSim). Each path builds
 * SubscriptionMeasurementResult objects and does nothing below API 22. The caller performs first
 * and then reads with getResult or getResultsBySim, both of which call notifyFinished before
 * returning. After performMultiSim, getResult returns only the last SIM's result.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionMeasurement extends AbstractFinishListenable implements MultiSimMeasurement, SingleMeasurement {
    private static final String tag = SubscriptionMeasurement.class.getSimpleName();
    /**
     * Static, so every instance shares one map, and each performMultiSim call empties it before
     * refilling it.
     */
    private static Map<TelephonyManager, Saveable> measurementsBySim = new HashMap<TelephonyManager, Saveable>();
    private SubscriptionMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction) {
        // The check is strictly greater than LOLLIPOP, so it passes on API 22 and up. On API 21
        // and below, result keeps whatever it held before, which is null on a fresh instance.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            result = new SubscriptionMeasurementResult(subscriptionManager);
        }
    }

    @Override
    public Saveable getResult() {
        // Reading the result is what signals completion. The value can be null if perform was
        // never called or ran below API 22.
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.SUBSCRIPTION;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    @Override
    public void performMultiSim(MeasurementInstruction instruction, List<TelephonyManager> telephonyManagers) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // The map is cleared before refilling, so SIMs missing from this call's list do not
            // keep stale entries from an earlier run.
            measurementsBySim.clear();
            SubscriptionManager subscriptionManager = (SubscriptionManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            for(TelephonyManager manager : telephonyManagers) {
                // The result field ends up holding the last SIM's result. An empty telephonyManagers
                // leaves it unchanged and leaves the map empty.
                result = new SubscriptionMeasurementResult(subscriptionManager,manager);
                measurementsBySim.put(manager,result);
            }
        }
    }

    @Override
    public Map<TelephonyManager,Saveable> getResultsBySim() {
        notifyFinished();
        // Returns the shared static map itself, so a later performMultiSim call changes what
        // callers already hold.
        return measurementsBySim;
    }
}
