package com.raltatia.datacollection.measurements.templates;

/**
 * A measurement with one result, read getInterval() milliseconds after perform. Implementations
 * extend AbstractFinishListenable.
 */
public interface SingleMeasurement extends Measurement {
    Saveable getResult();

    /**
     * Milliseconds to wait after perform before getResult is read.
     */
    int getInterval();
}
