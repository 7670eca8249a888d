package com.raltatia.datacollection.measurements.speedtest;

/**
 * Told once when a whole speed measurement (latency, download and upload) has ended.
 */
public interface TestCompletionListener {
    /**
     * Carries no result or error. It only signals that the whole measurement has ended.
     */
    void onComplete();
}
