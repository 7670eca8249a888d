package com.raltatia.datacollection.measurements.templates;

import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;

/**
 * Contract for a task run from a routine; getType and getMeasurementClass identify which kind it
 * is.
 */
public interface Measurement {
    void perform(MeasurementInstruction instruction);
    // Only measurements with a type of their own override this.
    default int getType() {
        return 0;
    }
    MeasurementManager.MeasurementClass getMeasurementClass();
}
