/*
 * Wraps a PermissionMeasurementResult as a single measurement; the result keeps no data of its own
 * and reads the permission states only when saved. perform() creates it only on API 22
 * (LOLLIPOP_MR1) and up, so on older versions the field stays null. getResult() notifies listeners
 * and returns that field, which is also null when perform() has not run.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.Build;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class PermissionMeasurement extends AbstractFinishListenable implements SingleMeasurement {

    private static final String logTag = PermissionMeasurement.class.getSimpleName();

    private PermissionMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            result = new PermissionMeasurementResult();
        }
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.PERMISSION_MEASUREMENT;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
