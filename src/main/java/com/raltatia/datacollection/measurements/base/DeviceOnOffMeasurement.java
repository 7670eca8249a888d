/*
 * A single measurement whose perform only creates a fresh DeviceOnOffMeasurementResult, which
 * saves no columns and reports the DEVICE_BOOT event. getResult notifies finish listeners and then
 * hands back that result. The interval is zero.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class DeviceOnOffMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    private static final String TAG = DeviceOnOffMeasurement.class.getSimpleName();

    private DeviceOnOffMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction mi) {
        result = new DeviceOnOffMeasurementResult();
    }

    @Override
    public Saveable getResult() {
        // Listeners are told of the finish before the result is returned. Before any perform call,
        // the result returned is null.
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.DEVICE_ON_OFF;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
