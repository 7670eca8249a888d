package com.raltatia.datacollection.measurements.continuous;

/**
 * A listener that runs while a routine needs it (signal strength, service state), started and
 * stopped by the RoutineManager.
 */
public interface ContinuousMonitor {
    /**
     * stop ends what start began, so the listener no longer runs.
     */
    void start();

    void stop();
}
