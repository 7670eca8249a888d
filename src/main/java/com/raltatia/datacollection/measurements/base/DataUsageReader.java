package com.raltatia.datacollection.measurements.base;

/**
 * Reads a cumulative traffic counter for one interface, direction and unit; null when it cannot be
 * read.
 */
interface DataUsageReader {
    /**
     * A null return means the counter could not be read, not zero usage.
     */
    Long getUsage(DataUsageMeasurementResult.DataInterface dataInterface,
            DataUsageMeasurementResult.DataDirection direction, DataUsageMeasurementResult.DataUnit unit);
}
