package com.raltatia.datacollection.measurements.speedtest;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.XLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP round trip to a URL: a HEAD request, timed from sending it until the status line has
 * arrived. Redirects are not followed, so a redirecting host answers in one trip as well.
 */
public class HttpLatencyTest {
    private static final String TAG = HttpLatencyTest.class.getSimpleName();

    /**
     * Returns the round trip in whole ms, rounded up so that any answer gives at least 1, or -1
     * when no answer came within the ping timeout.
     */
    public static long measureLatency(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(Config.getPingTimeout());
            connection.setReadTimeout(Config.getPingTimeout());
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("HEAD");
            // openConnection does not connect, so connecting, sending and waiting for the status
            // line all fall inside the timed call.
            long start = System.nanoTime();
            connection.getResponseCode();
            // Adding 999,999 ns before dividing rounds up: 1 ns gives 1 ms, and 1,000,001 ns gives
            // 2 ms.
            return (System.nanoTime() - start + 999999L) / 1000000L;
        } catch (IOException e) {
            XLog.d(TAG, "measureLatency() failed for ", url, " ", e);
            return -1;
        } catch (RuntimeException e) {
            XLog.d(TAG, "measureLatency() failed for ", url, " ", e);
            return -1;
        } finally {
            // connection stays null when the URL could not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
