package com.raltatia.datacollection.measurements.templates;

import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;

/**
 * Contract for a task run from a routine; getType and getMeasurementClass identify which kind it
 * is.
 */
public interface Measurement {
    void perform(MeasurementInstruction measurementQueue);
    int getType();
    MeasurementManager.MeasurementClass getMeasurementClass();
}
