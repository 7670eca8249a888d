package com.raltatia.datacollection.measurements.speedtest;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Download stage. Several threads fetch the chosen server's file over and over for the configured
 * duration; every SAMPLE_INTERVAL ms the bytes received so far and the time since the start go
 * into the result as one size/time pair.
 */
public class CdnDownloadTest extends GenericTest {
    private static final String TAG = CdnDownloadTest.class.getSimpleName();

    private final int downloadConfig;
    private final String url;
    private final int downloadSetting;

    /**
     * @param downloadConfig  1 runs for the foreground duration, anything else for the background one
     * @param url             the file to fetch, or null to choose one of Config's download servers
     * @param downloadSetting a thread count; 0 or less takes Config's
     */
    public CdnDownloadTest(int downloadConfig, String url, int downloadSetting) {
        this.downloadConfig = downloadConfig;
        this.url = url;
        this.downloadSetting = downloadSetting;
    }

    @Override
    void runTest(final SpeedMeasurementResult result) {
        // The stage runs on its own thread so that start returns at once. runWorkers blocks until
        // every worker has ended.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(result);
            }
        }, "CdnDownloadTest").start();
    }

    private void download(final SpeedMeasurementResult result) {
        // A given url skips selection. Selection reads the latency results already in the result,
        // so latency-based choice needs the latency stage to have run first.
        final String fileUrl = url != null ? url : selectServer(Config.getDownloadServers(), result,
                Config.getServerSelectionMethod(), Config.getLatencyThreshold(result.getNetworkType()));
        // selectServer returns null only when the server list is empty.
        if (fileUrl == null) {
            XLog.w(TAG, "No download server");
            notifyFailed();
            return;
        }
        final int threads = downloadSetting > 0 ? downloadSetting : Config.getDownloadThreads();
        final int duration = downloadConfig == 1 ? Config.getDownloadDurationFg() : Config.getDownloadDurationBg();
        final int timeout = Config.getDownloadTimeout();
        XLog.d(TAG, "Downloading ", fileUrl, " threads ", threads, " duration ", duration);

        result.setDlThreads(threads);
        result.setDlCdn(fileUrl);
        try {
            String host = new URL(fileUrl).getHost();
            result.setDlHost(host);
            result.setDlIp(InetAddress.getByName(host).getHostAddress());
        } catch (IOException e) {
            XLog.logException(TAG, e, "download() address lookup");
        }

        notifyStarted();
        final AtomicLong bytes = new AtomicLong();
        // -1 means no byte has arrived yet.
        final AtomicLong firstByteTime = new AtomicLong(-1);
        // 0 means no response yet. The first code from any worker is kept.
        final AtomicInteger status = new AtomicInteger();
        final long start = System.currentTimeMillis();
        final long end = start + duration;
        runWorkers("CdnDownloadTest", threads, new Runnable() {
            @Override
            public void run() {
                fetchUntil(fileUrl, end, timeout, start, bytes, firstByteTime, status);
            }
        }, end, new Runnable() {
            @Override
            public void run() {
                result.setDlSize(bytes.get());
                // The final figures below cap the time at the deadline.
                result.setDlTime(System.currentTimeMillis() - start);
            }
        });
        result.setDlSize(bytes.get());
        // Workers can run past the deadline, so the time is capped. For example, a duration of
        // 10000 ms with the last worker ending at 10300 ms records 10000.
        result.setDlTime(Math.min(System.currentTimeMillis(), end) - start);
        result.setDlTts(firstByteTime.get());
        result.setDlStatus(status.get());
        // Any received byte counts as success, even if some workers failed.
        if (bytes.get() > 0) {
            notifyFinished();
        } else {
            notifyFailed();
        }
    }

    /**
     * One worker: GETs the file again each time it ends, until the deadline or an error.
     */
    private static void fetchUntil(String fileUrl, long end, int timeout, long start, AtomicLong bytes,
                                   AtomicLong firstByteTime, AtomicInteger status) {
        byte[] buffer = new byte[16 * 1024];
        while (System.currentTimeMillis() < end) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fileUrl).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                int code = connection.getResponseCode();
                status.compareAndSet(0, code);
                // A non-2xx answer ends only this worker. The others keep going.
                if (code / 100 != 2) {
                    XLog.w(TAG, "HTTP " + code + " from " + fileUrl);
                    return;
                }
                InputStream in = connection.getInputStream();
                int n;
                // The deadline is checked before each read, so a read that is blocked at the
                // deadline can still finish later, within the read timeout.
                while (System.currentTimeMillis() < end && (n = in.read(buffer)) != -1) {
                    if (n > 0) {
                        // Measured from the stage's start, so it includes connect and request
                        // time.
                        firstByteTime.compareAndSet(-1, System.currentTimeMillis() - start);
                        bytes.addAndGet(n);
                    }
                }
                in.close();
            } catch (IOException e) {
                XLog.logException(TAG, e, "fetchUntil() ", fileUrl);
                // An I/O error ends this worker without a retry.
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * The server-selection rule. Under MAX_LATENCY_THRESHOLD the first download server (in the
     * config's order) whose mean latency is within the threshold is taken; otherwise, and under
     * any other method, the one with the lowest mean latency. Without any latency figure the first
     * server is taken.
     */
    static String selectServer(List<Config.EndpointConfig> servers, SpeedMeasurementResult result,
                               Config.ServerSelectionMethod method, int threshold) {
        // For example, with a threshold of 50 and mean latencies A=80, B=40, C=30 in that order:
        // MAX_LATENCY_THRESHOLD takes B, and any other method takes C.
        if (servers.isEmpty()) {
            return null;
        }
        // A mean latency below 1 counts as no latency data.
        if (result.httpLatencyResults == null || result.getMeanLatencyWeighted() < 1) {
            return servers.get(0).getEndpoint();
        }
        String fastest = null;
        float fastestLatency = Float.MAX_VALUE;
        for (Config.EndpointConfig server : servers) {
            float latency = latencyOf(server.getEndpoint(), result.httpLatencyResults);
            // Servers with no matching latency (-1) or a zero mean are skipped.
            if (latency <= 0) {
                continue;
            }
            if (method == Config.ServerSelectionMethod.MAX_LATENCY_THRESHOLD && latency <= threshold) {
                return server.getEndpoint();
            }
            if (latency < fastestLatency) {
                fastestLatency = latency;
                fastest = server.getEndpoint();
            }
        }
        // If no server had a latency, the first is taken.
        return fastest != null ? fastest : servers.get(0).getEndpoint();
    }

    private static float latencyOf(String endpoint, List<SpeedMeasurementResult.HttpLatencyTestResult> latencies) {
        for (SpeedMeasurementResult.HttpLatencyTestResult latency : latencies) {
            // The URL must match exactly. A null endpoint never matches.
            if (endpoint != null && endpoint.equals(latency.getUrl())) {
                return latency.getMean();
            }
        }
        return -1;
    }
}
