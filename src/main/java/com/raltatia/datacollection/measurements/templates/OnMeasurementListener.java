package com.raltatia.datacollection.measurements.templates;

import java.util.List;

/**
 * Told of each measurement result as it is made.
 */
public interface OnMeasurementListener {
    /**
     * Called with a single result.
     */
    void onMeasurement(Saveable result);

    /**
     * Called with several results at once.
     */
    void onMeasurementResults(List<Saveable> results);
}
