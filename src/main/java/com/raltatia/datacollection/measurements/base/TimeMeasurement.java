/*
 * Records a timestamp for one measurement run: perform builds a fresh TimeMeasurementResult, and
 * getResult signals finish and returns it.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class TimeMeasurement extends AbstractFinishListenable implements SingleMeasurement {
    private static final String tag = TimeMeasurement.class.getSimpleName();
    private TimeMeasurementResult result;

    @Override
    public void perform(MeasurementInstruction instruction) {
        // A new object is made on each run, so results already handed out are not changed.
        result = new TimeMeasurementResult();
        final long instructionTime = instruction.getInstructionTime();
        // The instruction's time is used only when it is positive. For example, an instructionTime
        // of 0 falls back to System.currentTimeMillis().
        result.setTime(instructionTime > 0 ? instructionTime : System.currentTimeMillis());
    }

    @Override
    public Saveable getResult() {
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.TIME;
    }

    @Override
    public int getInterval() {
        return 0;
    }

}
