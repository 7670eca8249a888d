package com.raltatia.datacollection.measurements.templates;

/**
 * A measurement database whose rows carry session columns (suffixed _a and _b).
 */
public interface SessionMeasurementDatabase extends MeasurementDb {
}
