/*
 * Measures latency for a fixed time by alternating HTTP requests to url with ICMP pings to host on
 * a worker thread, taking at most 20 samples. A Handler timeout set to delay stops the sampling
 * and decides the outcome from the weighted mean latency.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.os.Handler;

import com.raltatia.datacollection.utils.XLog;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class MixedLatencyTest extends GenericTest {

    private final static String TAG = MixedLatencyTest.class.getSimpleName();
    private long delay;
    /**
     * Written by the timeout callback and read by the worker thread, so volatile makes the stop
     * visible across the two threads.
     */
    private volatile boolean timeoutReached;
    private String host;
    private String url;

    public MixedLatencyTest(String url, String host, long delay) {
        this.url = url;
        this.host = host;
        this.delay = delay;
    }

    @Override
    void runTest(SpeedMeasurementResult result) {
        this.result = result;
        timeoutReached = false;

        // The Handler uses the calling thread's Looper, so the timeout callback runs on that
        // thread, which therefore needs a Looper.
        Handler taskHandler = new Handler();
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timeoutReached = true;
                // A weighted mean below 1 counts as no usable samples. Only this callback reports
                // an outcome, even when all 20 samples finish early.
                if (result.getMeanLatencyWeighted() < 1) {
                    notifyFailed();
                } else {
                    notifyFinished();
                }
            }
        }, delay);

        new Thread(new Runnable() {
            @Override
            public void run() {
                resolveServerIp();
                int count = 0;

                // Alternate HTTP and ICMP latency samples
                while (!timeoutReached && count < 20) {
                    // Even counts record HTTP latency as upload samples and odd counts record ping
                    // latency as download samples, which gives up to 10 of each.
                    if (count % 2 == 0) {
                        result.addUlSample(HttpLatencyTest.measureLatency(url));
                    } else {
                        result.addDlSample((long) IcmpLatencyTest.ping(1, host).getLatency());

                    }
                    notifyProgress();
                    count++;
                }
            }
        }).start();

    }

    private void resolveServerIp(){
        try {
            InetAddress address = InetAddress.getByName(new URL(url).getHost());

            // e.g. server.example/203.0.113.23
            String[] ips = address.toString().split("/");
            // InetAddress.toString gives "hostname/address", so ips[1] is the IP and ips[0] is the
            // host name or an empty string.
            result.setDlLabel(ips[1]);
            result.setUlLabel(ips[1]);
            result.setDlNote(ips[0]);
        } catch (UnknownHostException e) {
            XLog.logException(TAG, e, "setIp() UnknownHostException");
        } catch (MalformedURLException e) {
            XLog.logException(TAG, e, "setIp() MalformedURLException");
        }
    }
}
