/*
 * Reads the current battery state once. perform fetches the sticky ACTION_BATTERY_CHANGED
 * broadcast and copies its extras into a new BatteryMeasurementResult. getResult returns that
 * result after notifying finish listeners.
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
import com.raltatia.datacollection.utils.XLog;

public class BatteryMeasurement extends AbstractFinishListenable implements SingleMeasurement
{

    private final static String TAG = BatteryMeasurement.class.getSimpleName();

    private BatteryMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction)
    {
        XLog.d(TAG, "perform()");

        result = new BatteryMeasurementResult();
        Intent stickyIntent = null;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the current sticky battery broadcast
        stickyIntent = RaltaTiaNdcSdk.context.registerReceiver(null, filter);

        // loadFromIntent skips a null intent, so when no sticky broadcast exists every field keeps
        // its Java default of zero, null or false.
        result.loadFromIntent(stickyIntent);

    }

    @Override
    public Saveable getResult()
    {
        // Returns null if perform has not run yet.
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass()
    {
        return MeasurementManager.MeasurementClass.BATTERY;
    }

    @Override
    public int getInterval()
    {
        // Returns zero because the reading completes inside perform, with nothing posted for
        // later.
        return 0;
    }

}
