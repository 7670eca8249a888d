/*
 * Reads the current battery status once per perform call and exposes it as a result that reports
 * power connected or disconnected. perform must run before getResult, which signals completion to
 * finish listeners and hands back the result built by the latest perform.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Intent;
import android.content.IntentFilter;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class PowerConnectedMeasurement extends AbstractFinishListenable implements SingleMeasurement {
    private static final String TAG = PowerConnectedMeasurement.class.getSimpleName();

    private PowerConnectedMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction) {
        // A fresh result is built per call, so values from an earlier reading never carry over.
        result = new PowerConnectedMeasurementResult();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Sticky broadcast: a null receiver returns the last battery status
        Intent batteryStatus = RaltaTiaNdcSdk.context.registerReceiver(null, ifilter);
        result.loadFromIntent(batteryStatus);
    }

    @Override
    public Saveable getResult() {
        // Listeners are notified on every call, before the result is returned.
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.POWER_ON_OFF;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
