/*
 * Measures HTTP latency to several endpoints at once. start() registers the shared latencyResult
 * and the per-endpoint result list with the SpeedMeasurementResult, schedules a timeout on an
 * Android Handler, then launches two threads per endpoint: one resolves the host and one pings in
 * a loop. A loop ends when testStopped is set or it has made maxPingsPerStage pings, and only
 * loops that reach the full count call onSeriesFinished. Either the timeout or the last counted
 * series runs timeoutRunnable, which sets testStopped and calls finish(), so remaining loops stop
 * after their current sample.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.os.Handler;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.utils.XLog;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ParallelHttpLatencyTest extends GenericTest {

    final static String logTag = ParallelHttpLatencyTest.class.getSimpleName();

    private List<Config.EndpointConfig> endpoints;
    SpeedMeasurementResult.HttpLatencyTestResult latencyResult = new SpeedMeasurementResult.HttpLatencyTestResult();
    private List<SpeedMeasurementResult.HttpLatencyTestResult> results;
    private long duration;
    private Handler handler;
    /**
     * Volatile because it is written on the handler's thread and polled by every ping thread,
     * including the ExtraPingTask loop.
     */
    volatile boolean testStopped = false;
    /**
     * Set to the endpoint count in start() and lowered only in onSeriesFinished.
     */
    private int threadsRunning = 0;
    int maxPingsPerStage;

    private Runnable timeoutRunnable;

    public ParallelHttpLatencyTest(List<Config.EndpointConfig> urls, long timeout, int maxPingsPerStage) {
        super();
        this.results = new ArrayList<>();
        this.duration = timeout;
        this.endpoints = urls;
        this.maxPingsPerStage = maxPingsPerStage;
    }


    @Override
    void start(SpeedMeasurementResult result) {
        this.result = result;
        result.setCdnLatencyResult(latencyResult);
        result.setHttpLatencyResults(results);
        notifyStarted();

        testStopped = false;
        // new Handler() binds to the calling thread's Looper, so start() must run on a thread that
        // has one; timeoutRunnable and finish() then run on that thread.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                ParallelHttpLatencyTest.this.testStopped = true;
                finish();
            }
        };
        // postDelayed takes milliseconds, so duration is a millisecond timeout here.
        handler.postDelayed(timeoutRunnable, duration);

        // With an empty endpoint list no series thread exists, so only the timeout ends the test.
        threadsRunning = endpoints.size();
        XLog.d(logTag, "testThreadsRunning ", threadsRunning);
        for (Config.EndpointConfig endpoint : endpoints) {
            startSeriesTest(endpoint.getEndpoint(), maxPingsPerStage, endpoint.getName());
        }
    }

    private void startSeriesTest(final String url, final int maxPings, final String name) {
        XLog.d(logTag, "Test for ", url);
        final SpeedMeasurementResult.HttpLatencyTestResult result = new SpeedMeasurementResult.HttpLatencyTestResult();
        results.add(result);
        result.setUrl(url);
        result.setName(name);

        // Resolution runs on its own thread, so the ping loop below does not wait for DNS.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setIp(result, url);
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    XLog.e(logTag, e, "startSeriesTest() InterruptedException");
                }
                int pingCount = 0;
                while (!ParallelHttpLatencyTest.this.testStopped && pingCount < maxPings) {
                    result.addSample(HttpLatencyTest.measureLatency(url));
                    ParallelHttpLatencyTest.this.result.resetDlFinished();
                    pingCount++;
                    try {
                        Thread.sleep(Config.getPingWaitTime());
                    } catch (InterruptedException e) {
                        XLog.e(logTag, e, "startSeriesTest() InterruptedException");
                    }
                }
                // A series cut short by testStopped does not count down. Example: 3 endpoints and
                // maxPings 10; once each loop has made its tenth ping, threadsRunning goes 3, 2,
                // 1, 0 over three calls and the third call posts finish().
                if (pingCount == maxPings && !ParallelHttpLatencyTest.this.testStopped) {
                    ParallelHttpLatencyTest.this.onSeriesFinished();
                }
                XLog.d(logTag, "finished ", url);
            }
        }).start();
    }

    /**
     * Called from series threads, one at a time. When the count reaches zero the pending timeout is
     * dropped and finish() is posted right away.
     */
    private synchronized void onSeriesFinished() {
        threadsRunning--;
        if (threadsRunning == 0) {
            // Removing the delayed copy first keeps the timeout from running timeoutRunnable a
            // second time; post() then runs it on the handler's thread rather than on this series
            // thread.
            handler.removeCallbacks(timeoutRunnable);
            handler.post(timeoutRunnable);
        }
    }


    /**
     * Resolves the URL's host, then stores its address text and its canonical name, which may need
     * a reverse lookup. An unknown host or a malformed URL is logged and this call sets neither
     * field.
     */
    final void setIp(SpeedMeasurementResult.HttpLatencyTestResult result, String url) {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(new URL(url).getHost());
            result.setIp(addr.getHostAddress());
            result.setHost(addr.getCanonicalHostName());
        } catch (UnknownHostException e) {
            XLog.e(logTag, e, "setIp() UnknownHostException");
        } catch (MalformedURLException e) {
            XLog.e(logTag, e, "setIp() MalformedURLException");
        }
    }

    @Expose
    public interface OnHttpRttFinishedListener {
    }


}
