package com.raltatia.datacollection.measurements.speedtest;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.XLog;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Echo round trips to a host through InetAddress.isReachable, which sends ICMP echo requests where
 * the process may, and otherwise tries a TCP connection to the echo port.
 */
public class IcmpLatencyTest {
    private static final String TAG = IcmpLatencyTest.class.getSimpleName();

    /**
     * Sends count echo requests, each with the ping timeout, and keeps the mean of the answered
     * ones. The latency is -1 when none was answered.
     */
    public static PingResult ping(int count, String host) {
        long total = 0;
        int answered = 0;
        try {
            InetAddress address = InetAddress.getByName(host);
            for (int i = 0; i < count; i++) {
                long start = System.nanoTime();
                if (address.isReachable(Config.getPingTimeout())) {
                    // Each answered trip is rounded up before summing. Example: three answers of
                    // 0.2 ms each add up to 3 ms, a mean of 1.0.
                    total += (System.nanoTime() - start + 999999L) / 1000000L;
                    answered++;
                }
            }
        } catch (IOException e) {
            // A failed lookup answers nothing, but an IOException partway through keeps the trips
            // already answered.
            XLog.d(TAG, "ping() failed for ", host, " ", e);
        }
        // The float division keeps the fraction, so 7 ms over 2 answers gives 3.5. A count of zero
        // or less gives -1.
        return new PingResult(answered == 0 ? -1 : total / (float) answered);
    }

    public static class PingResult {
        private final float latency;

        PingResult(float latency) {
            this.latency = latency;
        }

        public float getLatency() {
            return latency;
        }
    }
}
