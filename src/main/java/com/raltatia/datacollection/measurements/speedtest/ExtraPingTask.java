package com.raltatia.datacollection.measurements.speedtest;

import com.raltatia.datacollection.utils.XLog;

/**
 * Pings a fixed URL into the test's shared latencyResult until the test stops, maxPingsPerStage
 * is reached or the thread is interrupted. The test field must be set before run().
 */
class ExtraPingTask implements Runnable {
    ParallelHttpLatencyTest test;

    @Override
    public void run() {
        String url = "http://files-a.example/data.zip";
        test.latencyResult.setUrl(url);
        // The lookup runs on this thread before the first ping, so pings start only after it
        // returns.
        test.setIp(test.latencyResult, url);
        int pingCount = 0;
        while (!test.testStopped && pingCount < test.maxPingsPerStage) {
            test.latencyResult.addSample(HttpLatencyTest.measureLatency(url));
            test.result.resetDlFinished();
            pingCount++;
            try {
                // The gap between pings is fixed at 50 ms here, not taken from Config.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                XLog.e(ParallelHttpLatencyTest.logTag, e, "provisionallyRunExtraPings() InterruptedException");
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
