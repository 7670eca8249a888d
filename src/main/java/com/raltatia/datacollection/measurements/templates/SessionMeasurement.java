package com.raltatia.datacollection.measurements.templates;

import com.raltatia.datacollection.measurements.MeasurementInstruction;

/**
 * A measurement that spans a session: perform saves the session's points, start(instruction) is
 * called when an interrupter of its routine begins.
 */
public interface SessionMeasurement extends Measurement {
    /**
     * Starts the session when an interrupter of its routine begins.
     */
    void start(MeasurementInstruction instruction);

    Saveable getResult();

    /**
     * The session's interval, as an int.
     */
    int getInterval();
}
