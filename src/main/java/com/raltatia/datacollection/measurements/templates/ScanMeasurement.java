package com.raltatia.datacollection.measurements.templates;

import java.util.List;

/**
 * A measurement with many results (one per cell or access point), ready getMaxDuration()
 * milliseconds after perform.
 */
public interface ScanMeasurement extends Measurement {
    /**
     * One entry for each cell or access point found.
     */
    List<Saveable> getResults();

    /**
     * In milliseconds, counted from perform.
     */
    int getMaxDuration();
}
