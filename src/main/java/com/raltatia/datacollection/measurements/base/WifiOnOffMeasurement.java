/*
 * Records whether Wi-Fi is enabled, labelled with the instruction's name, into a fresh
 * WifiOnOffMeasurementResult on each perform. getResult signals finish and returns that result.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class WifiOnOffMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    private static final String tag = WifiOnOffMeasurement.class.getSimpleName();
    private WifiOnOffMeasurementResult result;

    @Override
    @SuppressLint("MissingPermission")
    public void perform(MeasurementInstruction instruction) {
        // The lint permission check is suppressed, so the manifest must grant the permission that
        // isWifiEnabled needs.
        WifiManager wifi = (WifiManager) RaltaTiaNdcSdk.context.getSystemService(Context.WIFI_SERVICE);
        // A new object is made per run, so a result already returned is not overwritten.
        result = new WifiOnOffMeasurementResult();
        result.setWifiOn(wifi.isWifiEnabled());
        // The label is the instruction's name, so saved rows can be told apart by instruction.
        result.setLabel(instruction.getName());
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.WIFI_ON_OFF;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
