package com.raltatia.datacollection.measurements.speedtest;

/**
 * Base of the speed test's stages (latency, download, upload). A stage fills the shared result
 * and reports its progress to one listener, the SpeedMeasurement that runs the stages in turn.
 * The notify calls may come from worker, WebSocket or Handler threads.
 */
public abstract class GenericTest {

    SpeedMeasurementResult result;
    private volatile TestListener testListener;

    public void setTestListener(TestListener testListener) {
        this.testListener = testListener;
    }

    /**
     * Keeps the shared result and runs the stage on it.
     */
    void start2(SpeedMeasurementResult result) {
        this.result = result;
        runTest(result);
    }

    /**
     * The stage's own work. A stage that starts itself in start2 need not override it.
     */
    void runTest(SpeedMeasurementResult result) {
    }

    void notifyStarted() {
        TestListener listener = testListener;
        if (listener != null) {
            listener.onTestStarted(result);
        }
    }

    void notifyProgress() {
        TestListener listener = testListener;
        if (listener != null) {
            listener.onTestProgress(result);
        }
    }

    void notifyFinished() {
        TestListener listener = testListener;
        if (listener != null) {
            listener.onTestComplete(result);
        }
    }

    void notifyFailed() {
        TestListener listener = testListener;
        if (listener != null) {
            listener.onTestError(result);
        }
    }

    void finish() {
        notifyFinished();
    }

    public interface TestListener {
        void onTestStarted(SpeedMeasurementResult result);

        void onTestProgress(SpeedMeasurementResult result);

        void onTestComplete(SpeedMeasurementResult result);

        void onTestError(SpeedMeasurementResult result);
    }
}
