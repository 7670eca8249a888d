package com.raltatia.datacollection.measurements.templates;

import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;

import java.util.Set;

/**
 * A measurement whose values are pushed by continuous monitors, which must run while its routine
 * is active.
 */
public interface HasRequiredListeners {
    /**
     * Returned as a set, so each monitor is listed at most once.
     */
    Set<ContinuousMonitor> getRequiredListeners();
}
