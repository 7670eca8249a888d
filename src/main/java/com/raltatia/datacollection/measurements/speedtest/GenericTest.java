package com.raltatia.datacollection.measurements.speedtest;

import com.raltatia.datacollection.utils.XLog;

/**
 * Base of the speed test's stages (latency, download, upload). A stage fills the shared result
 * and reports its progress to one listener, the SpeedMeasurement that runs the stages in turn.
 * The notify calls may come from worker, WebSocket or Handler threads.
 */
public abstract class GenericTest {
    private static final String TAG = GenericTest.class.getSimpleName();
    /**
     * In milliseconds.
     */
    static final int SAMPLE_INTERVAL = 100;

    SpeedMeasurementResult result;
    /**
     * volatile because the listener is set on one thread and read by notify calls from worker,
     * WebSocket or Handler threads.
     */
    private volatile TestListener testListener;

    public void setTestListener(TestListener testListener) {
        this.testListener = testListener;
    }

    /**
     * Keeps the shared result and runs the stage on it.
     */
    void start(SpeedMeasurementResult result) {
        this.result = result;
        runTest(result);
    }

    /**
     * The stage's own work. A stage that starts itself in start need not override it.
     */
    void runTest(SpeedMeasurementResult result) {
    }

    void notifyStarted() {
        // Reading the field once means a concurrent setTestListener(null) cannot strike between
        // the check and the call.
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
        // finish reports completion as success.
        notifyFinished();
    }

    /**
     * Runs the worker on that many threads; every SAMPLE_INTERVAL ms, until the deadline or until
     * all of them have ended, calls sample and reports progress. Returns once every thread has ended.
     */
    void runWorkers(String name, int threads, Runnable worker, long end, Runnable sample) {
        // A thread count of 0 starts no workers, so the method returns at once with no sample.
        Thread[] workers = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            workers[i] = new Thread(worker, name + "-" + i);
            workers[i].start();
        }
        long now;
        while ((now = System.currentTimeMillis()) < end && anyAlive(workers)) {
            // For example, with 40 ms left it sleeps 40, so the last sample lands at the deadline.
            sleep(Math.min(SAMPLE_INTERVAL, end - now));
            // The sample runs before the progress report, so the listener sees fresh values.
            sample.run();
            notifyProgress();
        }
        for (Thread thread : workers) {
            try {
                // This may wait past the deadline for workers still blocked in a read or write,
                // bounded by their timeouts.
                thread.join();
            } catch (InterruptedException e) {
                XLog.logException(TAG, e, "runWorkers() join");
            }
        }
    }

    private static boolean anyAlive(Thread[] threads) {
        for (Thread thread : threads) {
            if (thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            // Thread.sleep throws on a negative time, so the sleep is floored at 1 ms.
            Thread.sleep(Math.max(ms, 1));
        } catch (InterruptedException e) {
            // An interrupt is logged and swallowed, so sampling goes on.
            XLog.logException(TAG, e, "sleep()");
        }
    }

    public interface TestListener {
        void onTestStarted(SpeedMeasurementResult result);

        void onTestProgress(SpeedMeasurementResult result);

        void onTestComplete(SpeedMeasurementResult result);

        void onTestError(SpeedMeasurementResult result);
    }
}
