package com.raltatia.datacollection.measurements.speedtest;

import android.net.TrafficStats;
import android.os.Process;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.utils.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Upload stage. Several threads POST random bytes to the upload endpoint for the configured
 * duration. Every SAMPLE_INTERVAL ms the bytes handed to the sockets so far go into the result as
 * a buffer size/time pair, and, where the OS counts this app's traffic, the bytes the OS sent as
 * a size/time pair too; the monitor type says which of the two the upload speed is taken from.
 */
public class CdnUploadTest extends GenericTest {
    private static final String TAG = CdnUploadTest.class.getSimpleName();
    /**
     * Each write is one 64 KiB chunk of the streamed body, so only one chunk is held in memory.
     */
    private static final int CHUNK_SIZE = 64 * 1024;

    private final int uploadConfig;
    private final String endpoint;
    private final int uploadSetting;

    /**
     * @param uploadConfig  1 runs for the foreground duration, anything else for the background one
     * @param endpoint      where the bytes are POSTed
     * @param uploadSetting a thread count; 0 or less takes Config's
     */
    public CdnUploadTest(int uploadConfig, String endpoint, int uploadSetting) {
        this.uploadConfig = uploadConfig;
        this.endpoint = endpoint;
        this.uploadSetting = uploadSetting;
    }

    @Override
    void runTest(final SpeedMeasurementResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(result);
            }
        }, "CdnUploadTest").start();
    }

    private void upload(final SpeedMeasurementResult result) {
        final int threads = uploadSetting > 0 ? uploadSetting : Config.getUploadThreads();
        final int duration = uploadConfig == 1 ? Config.getUploadDurationFg() : Config.getUploadDurationBg();
        final int timeout = Config.getUploadTimeout();
        XLog.d(TAG, "Uploading to ", endpoint, " threads ", threads, " duration ", duration);

        result.setUlThreads(threads);
        result.setUlCdn(endpoint);
        try {
            String host = new URL(endpoint).getHost();
            result.setUlHost(host);
            result.setUlIp(InetAddress.getByName(host).getHostAddress());
        } catch (IOException e) {
            // Unlike the download stage, a failed lookup fails this stage.
            XLog.logException(TAG, e, "upload() address lookup");
            notifyFailed();
            return;
        }

        final int uid = Process.myUid();
        // The baseline makes only traffic sent after this point count. The OS figure covers
        // everything this uid sends, not just these POSTs.
        final long osBase = TrafficStats.getUidTxBytes(uid);
        // TrafficStats returns UNSUPPORTED where it keeps no per-uid counts. Speed then comes from
        // the buffer count alone.
        final boolean osCounts = osBase != TrafficStats.UNSUPPORTED;
        result.setMonitorType(osCounts ? SpeedMeasurementResult.MonitorType.OS_TRAFFIC
                : SpeedMeasurementResult.MonitorType.SENT_TO_BUFFER_OR_REC_FROM_BUFFER);

        notifyStarted();
        final byte[] chunk = new byte[CHUNK_SIZE];
        // Random bytes keep compression along the path from shrinking the payload. The same chunk
        // is sent on every write.
        new Random().nextBytes(chunk);
        final AtomicLong bytes = new AtomicLong();
        // -1 means nothing has been written yet.
        final AtomicLong firstWriteTime = new AtomicLong(-1);
        final long start = System.currentTimeMillis();
        final long end = start + duration;
        runWorkers("CdnUploadTest", threads, new Runnable() {
            @Override
            public void run() {
                postUntil(endpoint, chunk, end, timeout, start, bytes, firstWriteTime);
            }
        }, end, new Runnable() {
            @Override
            public void run() {
                sample(result, start, end, bytes, osCounts, uid, osBase);
            }
        });
        // This final sample runs after every worker has ended.
        sample(result, start, end, bytes, osCounts, uid, osBase);
        result.setUlTts(firstWriteTime.get());
        // Success rests on the buffer count, never on the OS count.
        if (bytes.get() > 0) {
            notifyFinished();
        } else {
            notifyFailed();
        }
    }

    private static void sample(SpeedMeasurementResult result, long start, long end, AtomicLong bytes,
                               boolean osCounts, int uid, long osBase) {
        // The time is capped at the deadline. For example, a sample taken 10040 ms into a 10000 ms
        // run records 10000.
        long time = Math.min(System.currentTimeMillis(), end) - start;
        result.setUlBuffSize(bytes.get());
        result.setUlBuffTime(time);
        if (osCounts) {
            // For example, a baseline of 5000000 and a current count of 17000000 give 12000000
            // bytes sent.
            result.setUlSize(TrafficStats.getUidTxBytes(uid) - osBase);
            result.setUlTime(time);
        }
    }

    /**
     * One worker: POSTs a chunked body until the deadline, then reads the answer, and starts
     * another POST if time is left. Stops at the first error.
     */
    private static void postUntil(String endpoint, byte[] chunk, long end, int timeout, long start,
                                  AtomicLong bytes, AtomicLong firstWriteTime) {
        while (System.currentTimeMillis() < end) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Chunked streaming sends the body as it is written, with no Content-Length and no
                // full buffering.
                connection.setChunkedStreamingMode(CHUNK_SIZE);
                OutputStream out = connection.getOutputStream();
                // A write blocks while the socket buffer is full, so the last write can end after
                // the deadline.
                while (System.currentTimeMillis() < end) {
                    out.write(chunk);
                    firstWriteTime.compareAndSet(-1, System.currentTimeMillis() - start);
                    // Counted once write returns: handed to the socket, not yet acknowledged by
                    // the server.
                    bytes.addAndGet(chunk.length);
                }
                // Closing the stream ends the chunked body. Only then can the response be read.
                out.close();
                int code = connection.getResponseCode();
                // A non-2xx answer ends only this worker.
                if (code / 100 != 2) {
                    XLog.w(TAG, "HTTP " + code + " from " + endpoint);
                    return;
                }
                // The answer is drained so the connection can be reused.
                InputStream in = connection.getInputStream();
                byte[] answer = new byte[1024];
                while (in.read(answer) != -1) {
                }
                in.close();
            } catch (IOException e) {
                XLog.logException(TAG, e, "postUntil() ", endpoint);
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
