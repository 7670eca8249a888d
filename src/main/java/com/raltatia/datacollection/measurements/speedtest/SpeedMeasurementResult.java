/*
 * Collects the raw progress of one speed test and turns it into database column values. During
 * download and upload, callers report cumulative byte counts and elapsed times, which are appended
 * to paired lists; there are separate lists for OS-traffic and buffer upload monitoring.
 * calculateRatios turns each pair of lists into per-interval rates, and percentile trims the
 * extremes before averaging. saveTo walks every SaveableField and asks getFieldValue for its
 * value. Latency columns are resolved from the index or "_C_" marker in the field name; all other
 * columns are read from the counters and strings set during the test.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.content.ContentValues;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the size and time setters and percentile synchronize; the remaining setters and every
 * getter read or write fields without locking, so list contents can change while a value is being
 * computed.
 */
public class SpeedMeasurementResult implements Saveable, SessionSaveable {
    private static final String logTag = SpeedMeasurementResult.class.getSimpleName();
    private static boolean enabled = true;
    private long dlSize;
    private long ulSize;
    private long ulBuffSize;
    private String dlLabel;
    private String ulLabel;
    @Expose
    public float dl_speed;
    JSONObject jsonData;
    public List<HttpLatencyTestResult> httpLatencyResults;
    /**
     * These three scores only rise: updateMaxUnreliable is the only writer and always keeps the
     * larger of the current and the reported value.
     */
    private int latencyUnreliable;
    private int dlUnreliable;
    private int ulUnreliable;
    private int dlStatus;
    private int ulStatus;
    private long dlTime;
    private long ulTime;
    private long ulBuffTime;
    /**
     * Both TTS values start at -1 in the constructor and are saved unchanged unless setDlTts or
     * setUlTts is called.
     */
    private long dlTts;
    private long ulTts;
    private boolean dlFinished;
    private boolean dlStale;
    private boolean ulStale;
    private HttpLatencyTestResult cdnLatencyResult;
    private CdnLatencyExperiment cdnExperiment;
    private int dlThreads;
    private int ulThreads;
    private String dlIp = "";
    private String ulIp = "";
    private String dlHost = "";
    private String dlCdn = "";
    private String ulCdn = "";
    private String ulExtra = "";
    private String ulHost = "";
    private String dlNote = "";
    private String ulNote = "";
    private int networkConnectionType;
    private int networkType;
    /**
     * Selects which upload lists feed getMonitoredUlSpeed, calculateTrimmedUlSpeed and the SP_UL_*
     * columns: the OS byte and time lists, or the buffer lists.
     */
    private MonitorType monitorType = MonitorType.OS_TRAFFIC;
    private ArrayList<Float> dlSamples = new ArrayList<>();
    private ArrayList<Float> ulSamples = new ArrayList<>();

    /**
     * Each byte list is paired index by index with the time list below it, one entry per
     * setXxSize/setXxTime call. calculateRatios treats both as running totals and pairs them by
     * position, so calls should alternate size then time.
     */
    protected List<Long> dlByteCounts = new ArrayList<>();
    protected List<Long> dlTimes = new ArrayList<>();
    protected List<Long> ulByteCounts = new ArrayList<>();
    protected List<Long> ulTimes = new ArrayList<>();
    protected List<Long> ulBuffByteCounts = new ArrayList<>();
    protected List<Long> ulBuffTimes = new ArrayList<>();

    volatile float volatileSpeed;

    public SpeedMeasurementResult() {
        dlTts = -1;
        ulTts = -1;
        dlFinished = false;
        dlStale = false;
        ulStale = false;
        cdnExperiment = new CdnLatencyExperiment();
    }

    public SpeedMeasurementResult(int connectionType, int netType) {
        this();
        networkConnectionType = connectionType;
        networkType = netType;
    }

    public void setUlTts(long ulTts) {
        this.ulTts = ulTts;
    }

    public int getNetworkConnectionType() {
        return networkConnectionType;
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Returns the true median for p == 50; for any other p it returns a trimmed mean that drops
     * the lowest and highest p percent after sorting. In this class p is only ever 10 or 50, and
     * an empty list gives 0. The method is static synchronized, so all callers share one
     * class-wide lock.
     */
    public static synchronized float percentile(List<Float> list, int p) {
        // Account for the special case: list is empty
        if(list.size() == 0) return 0;

        // Get list as an array
        Object[] array = list.toArray();
        float result;
        int lo,
            hi,
            sliceSz,
            n = array.length;

        // Sort list
        Arrays.sort(array);

        // Handle classical case of median
        if (p == 50) {
            // Median example: n = 4 gives lo = 2 and averages array[1] and array[2]; n = 5 gives
            // lo = 2 and returns array[2].
            lo = (int) Math.floor(n / 2f);
            if (n % 2 == 0) {
                result = ((float) array[lo - 1] + (float) array[lo]) / 2;
            } else {
                result = (float) array[lo];
            }
        } else {
            // Discard first / last p% of the list
            // -> e.g. p = 10 => discard first 10%, last 10%
            lo = (int) Math.floor(n * p / 100f);
            hi = n - lo;

            // Average only the middle values of the list
            result = 0f;
            sliceSz = 0;
            for (int i = lo; i < hi; ++i) {
                result += (float) array[i];
                ++sliceSz;
            }

            // For p below 50 and a non-empty list, lo is under n/2, so sliceSz is at least 1.
            result /= sliceSz;
        }

        return result;
    }

    private static float median(List<Float> v) {
        return percentile(v, 50);
    }

    /**
     * Turns running totals into interval rates: the first entry is num[0]/den[0], and each later
     * entry is the change in numerator over the change in denominator since the last pair whose
     * denominator rose. Example: nums [100, 300, 300, 600] and dens [10, 20, 20, 40] give 10, then
     * (300-100)/(20-10) = 20. At index 2 the denominator did not rise, so the base stays (100, 10)
     * and the result is 20 again; index 3 rebases to (300, 20) and gives 15.
     */
    static List<Float> calculateRatios(List<Long> numeratorList, List<Long> denominatorList) {
        List<Float> ratios = new ArrayList<>();
        int numSize = numeratorList.size();

        if (numeratorList.contains(null) ||

                // Don't allow any null entries
                denominatorList.contains(null) ||

                // Don't accept empty lists.
                numSize == 0) {

            return ratios;
        }

        int denomSize = denominatorList.size();
        // When the lists differ in length, only the common prefix is used; for example, 5 byte
        // counts and 4 times yield at most 4 ratios.
        if (numSize != denomSize) {
            XLog.log(logTag, "numSize != denomSize");
            numSize = Math.min(numSize, denomSize);
        }

        // Avoid empty lists.
        if (numSize == 0) {
            return ratios;
        }

        // Only add the first ratio when its denominator is positive
        if (denominatorList.get(0) > 0) {
            ratios.add((float) numeratorList.get(0) / denominatorList.get(0));
        }

        if (numSize == 1) {
            return ratios;
        }

        // Until some denominator rises, the base stays (0, 0), so that bucket is the plain running
        // ratio numCurr/denomCurr.
        long denomBase = 0;
        long numBase = 0;
        for (int ii = 1; ii < numSize; ii++) {

            long numCurr = numeratorList.get(ii);
            long denomCurr = denominatorList.get(ii);
            long currDenomDelta = denomCurr - denominatorList.get(ii - 1);

            // Special case handling:
            // if the current delta is 0 then: attach the current sample to the lastSample
            if (currDenomDelta > 0) {

                // Store for next bucket calculations
                denomBase = denominatorList.get(ii - 1);
                numBase = numeratorList.get(ii - 1);
            }

            float bucket = (numCurr - numBase) / (float) (denomCurr - denomBase);
            ratios.add(bucket);
        }

        return ratios;
    }

    public void setDlCdn(String cdn) {
        dlCdn = cdn;
    }

    public void setUlCdn(String cdn) {
        ulCdn = cdn;
    }

    public void updateMaxUnreliable(int newVal, SubTestType test) {
        int oldVal;
        switch (test) {
            case LATENCY:
                oldVal = latencyUnreliable;
                latencyUnreliable = Math.max(oldVal, newVal);
                break;
            case DOWNLOAD:
                oldVal = dlUnreliable;
                dlUnreliable = Math.max(oldVal, newVal);
                break;
            case UPLOAD:
                oldVal = ulUnreliable;
                ulUnreliable = Math.max(oldVal, newVal);
                break;
        }
    }

    public void setMonitorType(MonitorType type) {
        monitorType = type;
    }

    /**
     * Converts bytes to bits and divides by the last reported time, giving -1 before any time is
     * set. Example: dlSize 1,000,000 and dlTime 2000 give 4000. dlSize * 8 is multiplied as a long
     * before the float division.
     */
    public long getDlSpeed() {
        return dlTime == 0 ? -1 : Math.round((float) (dlSize * 8) / dlTime);
    }

    public void resetDlFinished() {
        dlFinished = false;
    }

    @Expose
    public long calculateTrimmedDlSpeed() {
        List<Float> dlRatios = calculateRatios(dlByteCounts, dlTimes);
        float dlLow = percentile(dlRatios, 10);
        return Math.round(dlLow * 8);
    }

    @Expose
    public long calculateTrimmedUlSpeed() {
        return monitorType == MonitorType.OS_TRAFFIC ?
                getTrimmedOsUlSpeed() : getTrimmedBuffUlSpeed();
    }

    public long getTrimmedOsUlSpeed() {
        List<Float> ulRatios = calculateRatios(ulByteCounts, ulTimes);
        float ulLow = percentile(ulRatios, 10);
        return Math.round(ulLow * 8);
    }

    public long getTrimmedBuffUlSpeed() {
        List<Float> ulRatios = calculateRatios(ulBuffByteCounts, ulBuffTimes);
        float ulLow = percentile(ulRatios, 10);
        return Math.round(ulLow * 8);
    }

    public long getUlSpeed() {
        return ulTime == 0 ? -1 : Math.round((float) (ulSize * 8) / ulTime);
    }

    public long getUlBuffSpeed() {
        return ulBuffTime == 0 ? -1 : Math.round((float) (ulBuffSize * 8) / ulBuffTime);
    }

    public long getMonitoredUlSpeed() {
        return monitorType == MonitorType.OS_TRAFFIC ? getOsUlSpeed() : getBuffUlSpeed();
    }

    /**
     * Returns -1 unless ulBuffTime exceeds 50 and more than 3 buffer samples exist. From 10
     * samples on it uses the trimmed interval average; with 4 to 9 samples it uses the overall
     * long division. Example: 500,000 bytes over 1000 with 5 samples gives 4000.
     */
    private long getBuffUlSpeed() {
        if(ulBuffTime > 50) {
            if(ulBuffByteCounts.size() >= 10) {
                return getTrimmedBuffUlSpeed();
            } else if(ulBuffByteCounts.size() > 3) {
                return (8 * ulBuffSize) / getUlBuffTime();
            }
        }
        return -1;
    }

    /**
     * Follows the same thresholds as getBuffUlSpeed, but uses the OS-traffic upload lists and
     * totals.
     */
    private long getOsUlSpeed() {
        if(ulTime > 50) {
            if(ulByteCounts.size() >= 10) {
                return getTrimmedOsUlSpeed();
            } else if(ulByteCounts.size() > 3) {
                return (8 * getUlSize()) / getUlTime();
            }
        }
        return -1;
    }

    /**
     * Records the latest running total and appends it to the list that later becomes the
     * SP_DL_FILESIZES column and the numerators in calculateRatios.
     */
    public synchronized void setDlSize(long size) {
        dlSize = size;
        dlByteCounts.add(size);
    }

    /**
     * Setting a new time clears the stale flag and appends the time as the next denominator for
     * calculateRatios.
     */
    public synchronized void setDlTime(long dlTime) {
        dlStale = false;
        this.dlTime = dlTime;
        dlTimes.add(dlTime);
    }

    public void setDlNote(String note) {
        this.dlNote = note;
    }

    public void setUlNote(String note) {
        this.ulNote = note;
    }

    public long getDlTime() {
        return dlTime;
    }

    public long getUlTime() {
        return ulTime;
    }

    public long getUlBuffTime() {
        return ulBuffTime;
    }

    public static void setEnabled(boolean enabled) {
        SpeedMeasurementResult.enabled = enabled;
    }

    /**
     * Averages only the positive download samples; when none are positive, averagePositive gives
     * -1 and this rounds to -1.
     */
    public long getDlAverage() {
        return Math.round(averagePositive(this.dlSamples));
    }

    /**
     * Requires httpLatencyResults to have been set, because a null list throws here. Each host's
     * positive-sample mean is weighted by its count of successful samples. Example: host A [10,
     * 20, -1, 30] has mean 20 and 3 successes, adding 60; host B [40, 40] adds 80 with 2
     * successes; 140 / 5 gives 28. If no host has a positive sample, the result is -1.
     */
    public long getMeanLatencyWeighted() {
        int weightedSum = 0;
        int success = 0;

        for (HttpLatencyTestResult latencyResult : httpLatencyResults) {

            float latency = averagePositive(latencyResult.samples);
            if (latency <= 0) {
                continue;
            }

            float successRate = latencyResult.getSuccessRate();
            float total = latencyResult.samples.size();

            int latencySuccess = Math.round(successRate * total);
            // weightedSum is an int, so the float product is truncated on each addition.
            weightedSum += latencySuccess * latency;
            success += latencySuccess;
        }
        return success == 0 ? -1 : Math.round(weightedSum / (float) success);
    }

    /**
     * Non-positive values are skipped and count as failures. Because valueSum is a long, each
     * compound addition drops the fraction: [1.5, 2.5] sums to 1 and then 3, giving 1.5. The
     * result is -1 when no value is positive.
     */
    public static float averagePositive(List<Float> values) {
        long total = 0;
        long valueSum = 0;
        for (float value : values) {
            if (value <= 0) {
                continue;
            }
            total += 1;
            valueSum += value;
        }

        return total == 0 ? -1 : valueSum / (float) total;
    }

    /**
     * Returns -1 for a null or empty list; otherwise it returns the rounded median, with negatives
     * included in the sort.
     */
    public static float medianRounded(List<Float> values) {
        if (values == null || values.size() == 0) {
            return -1;
        }
        return Math.round(median(values));
    }

    /**
     * Both setUlTime and setUlBuffTime clear the single ulStale flag, so either upload source
     * marks the upload fresh.
     */
    public synchronized void setUlTime(long ulTime) {
        this.ulTime = ulTime;
        this.ulTimes.add(ulTime);
        ulStale = false;
    }

    public synchronized void setUlSize(long size) {
        this.ulSize = size;
        ulByteCounts.add(size);
    }

    public synchronized void setUlBuffTime(long ulBuffTime) {
        this.ulBuffTime = ulBuffTime;
        this.ulBuffTimes.add(ulBuffTime);
        ulStale = false;
    }

    public synchronized void setUlBuffSize(long size) {
        this.ulBuffSize = size;
        ulBuffByteCounts.add(size);
    }

    public void setDlLabel(String label) {
        this.dlLabel = label;
    }

    public void setUlLabel(String label) {
        this.ulLabel = label;
    }

    public void setDlIp(String value) {
        dlIp = value;
    }

    public void setUlIp(String value) {
        ulIp = value;
    }

    public void setDlHost(String dlHost) {
        this.dlHost = dlHost;
    }

    public void setUlHost(String ulHost) {
        this.ulHost = ulHost;
    }

    public void setDlStatus(int status) {
        dlStatus = status;
    }

    public void setUlStatus(int status) {
        ulStatus = status;
    }

    public long getDlSize() {
        return dlSize;
    }

    private long getUlSize() {
        return ulSize;
    }

    /**
     * These samples feed getDlAverage only; they are not among the saved columns.
     */
    public void addDlSample(long sample) {
        dlSamples.add((float) sample);
    }

    public void addUlSample(long sample) {
        ulSamples.add((float) sample);
    }

    /**
     * Matching is exact and case-sensitive against the listed strings, and any other input gives
     * "unknown". A null argument throws NullPointerException from equals. Both SP_CDN and
     * SP_UL_CDN pass through here.
     */
    public static String cdnFromUrl(String url) {
        String cdn;
        if (url.equals("http://upload-bucket.example")) {
            cdn = "S3";
        }
        else if (url.equals("http://cdn-upload.example")) {
            cdn = "cloudfront";
        }
        else if (url.equals("http://google.com")) {
            cdn = "google";
        }
        else if (url.equals("https://facebook.com")) {
            cdn = "fb";
        }
        else if (url.equals("https://www.facebook.com")) {
            cdn = "fb";
        }
        else if (url.equals("www.youtube.com")) {
            cdn = "youtube";
        }
        else if (url.equals("http://cdn-download-a.example/data.zip")) {
            cdn = "akamai";
        }
        else if (url.equals("http://cdn-download-b.example/data.zip")) {
            cdn = "ggc";
        }
        else if (url.equals("http://cdn-download-c.example/data.zip")) {
            cdn = "cloudfront";
        }
        else if (url.equals("http://cdn-download-d.example/100mb.bin")) {
            cdn = "akamai";
        }
        else {
            cdn = "unknown";
        }
        return cdn;
    }

    /**
     * Counts values strictly above zero and divides by the list size. For example, [10, -1, 20, 0]
     * gives 0.5. A null or empty list gives -1.
     */
    public static float positiveFraction(List<Float> values) {
        if (values == null || values.size() == 0) {
            return -1;
        }
        float successFraction = 0;
        for (float value : values) {
            successFraction = value > 0 ? successFraction + 1 : successFraction;
        }
        successFraction /= values.size();

        return successFraction;
    }

    public static float max(List<Float> values) {
        return values == null || values.size() == 0 ? -1 : Collections.max(values);
    }

    /**
     * Ignores negative values but keeps zero. If every value is negative, Float.MAX_VALUE is
     * returned, which getMin rounds to Integer.MAX_VALUE.
     */
    public static float min(List<Float> values) {
        float min = -1;
        if (values == null || values.size() == 0) {
            return min;
        }
        min = Float.MAX_VALUE;
        for (float value : values) {
            min = (value >= 0 && value < min) ? value : min;
        }
        return min;
    }

    public void setDlThreads(int dlThreads) {
        this.dlThreads = dlThreads;
    }

    public void setUlThreads(int ulThreads) {
        this.ulThreads = ulThreads;
    }

    public void setCdnLatencyResult(HttpLatencyTestResult cdnLatencyResult) {
        this.cdnLatencyResult = cdnLatencyResult;
    }

    public void setHttpLatencyResults(List<HttpLatencyTestResult> httpLatencyResults) {
        this.httpLatencyResults = httpLatencyResults;
    }

    /**
     * Holds one host's latency samples and identity; a sample that is zero or below is treated as
     * a failed attempt by getMean and getSuccessRate. The private getters are reached only through
     * getFieldValue.
     */
    public static class HttpLatencyTestResult {

        private String host;
        private String name;
        private String url;
        private String ip;

        public float getMean() {
            return averagePositive(samples);
        }

        public float getMedian() {
            return medianRounded(samples);
        }

        private float getSuccessRate() {
            return positiveFraction(samples);
        }

        private int getMax() {
            return Math.round(max(samples));
        }

        private int getMin() {
            return Math.round(min(samples));
        }

        private int getSampleCount() {
            return samples.size();
        }

        private String getFullJson() {
            return toJsonString(samples);
        }

        /**
         * A copy-on-write list lets addSample run while other threads iterate the samples for
         * statistics or JSON, because each iteration sees a snapshot.
         */
        private List<Float> samples = new CopyOnWriteArrayList<>();

        public void addSample(float sample) {
            samples.add(sample);
        }

        public String getIp() { return ip; }

        public void setIp(String ip) { this.ip = ip; }

        public String getHost() { return host; }

        public void setHost(String host) { this.host = host; }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }
    }

    public void setDlTts(long tts) {
        dlTts = tts;
    }

    /**
     * Passes every SaveableField, along with both version numbers, to
     * DbUtils.getUpgradeStatements, so a new enum constant is included automatically.
     */
    public static List<String> getFieldNames(int newVersion, int oldVersion, String tableName,
            DbUtils.AddSuffixes addAbbreviations) {
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, tableName, SaveableField.values(),
                addAbbreviations);
    }

    public static String getFieldNamesWithSuffix(DbUtils.AddSuffixes addAbbreviations) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addAbbreviations);
    }

    @Override
    public ContentValues saveTo(ContentValues cv) {
        for (SaveableField field : SaveableField.values()) {
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }
        return cv;
    }

    /**
     * The first constructor argument is stored as the field's version number, and the second is
     * the value type handed to DbUtils. getFieldValue resolves the SP_HTTP_LAT_* columns by name
     * pattern: a single digit or C between underscores picks the result, and the name suffix picks
     * the metric. A new latency suffix must therefore not end in any suffix tested before it.
     */
    public enum SaveableField implements DbField {
        SP_HTTP_LAT_0_NAME(3001000, String.class),
        SP_HTTP_LAT_0_URL(3001000, String.class),
        SP_HTTP_LAT_0_MEAN(3001000, Float.class),
        SP_HTTP_LAT_0_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_0_SUCC(3001000, Float.class),
        SP_HTTP_LAT_0_MAX(3001000, Integer.class),
        SP_HTTP_LAT_0_MIN(3001000, Integer.class),
        SP_HTTP_LAT_0_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_0_NR(3001000, Integer.class),
        SP_HTTP_LAT_0_IP(3001000, String.class),
        SP_HTTP_LAT_0_HOST(3001000, String.class),

        SP_HTTP_LAT_1_NAME(3001000, String.class),
        SP_HTTP_LAT_1_URL(3001000, String.class),
        SP_HTTP_LAT_1_MEAN(3001000, Float.class),
        SP_HTTP_LAT_1_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_1_SUCC(3001000, Float.class),
        SP_HTTP_LAT_1_MAX(3001000, Integer.class),
        SP_HTTP_LAT_1_MIN(3001000, Integer.class),
        SP_HTTP_LAT_1_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_1_NR(3001000, Integer.class),
        SP_HTTP_LAT_1_IP(3001000, String.class),
        SP_HTTP_LAT_1_HOST(3001000, String.class),

        SP_HTTP_LAT_2_NAME(3001000, String.class),
        SP_HTTP_LAT_2_URL(3001000, String.class),
        SP_HTTP_LAT_2_MEAN(3001000, Float.class),
        SP_HTTP_LAT_2_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_2_SUCC(3001000, Float.class),
        SP_HTTP_LAT_2_MAX(3001000, Integer.class),
        SP_HTTP_LAT_2_MIN(3001000, Integer.class),
        SP_HTTP_LAT_2_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_2_NR(3001000, Integer.class),
        SP_HTTP_LAT_2_IP(3001000, String.class),
        SP_HTTP_LAT_2_HOST(3001000, String.class),

        SP_HTTP_LAT_3_NAME(3001000, String.class),
        SP_HTTP_LAT_3_URL(3001000, String.class),
        SP_HTTP_LAT_3_MEAN(3001000, Float.class),
        SP_HTTP_LAT_3_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_3_SUCC(3001000, Float.class),
        SP_HTTP_LAT_3_MAX(3001000, Integer.class),
        SP_HTTP_LAT_3_MIN(3001000, Integer.class),
        SP_HTTP_LAT_3_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_3_NR(3001000, Integer.class),
        SP_HTTP_LAT_3_IP(3001000, String.class),
        SP_HTTP_LAT_3_HOST(3001000, String.class),

        SP_HTTP_LAT_4_NAME(3001000, String.class),
        SP_HTTP_LAT_4_URL(3001000, String.class),
        SP_HTTP_LAT_4_MEAN(3001000, Float.class),
        SP_HTTP_LAT_4_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_4_SUCC(3001000, Float.class),
        SP_HTTP_LAT_4_MAX(3001000, Integer.class),
        SP_HTTP_LAT_4_MIN(3001000, Integer.class),
        SP_HTTP_LAT_4_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_4_NR(3001000, Integer.class),
        SP_HTTP_LAT_4_IP(3001000, String.class),
        SP_HTTP_LAT_4_HOST(3001000, String.class),

        SP_HTTP_LAT_C_NAME(3001000, String.class),
        SP_HTTP_LAT_C_URL(3001000, String.class),
        SP_HTTP_LAT_C_MEAN(3001000, Float.class),
        SP_HTTP_LAT_C_MEDIAN(3006000, Float.class),
        SP_HTTP_LAT_C_SUCC(3001000, Float.class),
        SP_HTTP_LAT_C_MAX(3001000, Integer.class),
        SP_HTTP_LAT_C_MIN(3001000, Integer.class),
        SP_HTTP_LAT_C_FULL(3001000, JSONArray.class),
        SP_HTTP_LAT_C_NR(3001000, Integer.class),
        SP_HTTP_LAT_C_IP(3001000, String.class),
        SP_HTTP_LAT_C_HOST(3001000, String.class),

        SP_LAT_UNRELIABLE(3002000, Integer.class),

        SP_DL_TTS(3002000, Integer.class),
        SP_DL_SPEED(3000000, Double.class),
        SP_DL_SPEED_TRIMMED(3000000, Double.class),
        SP_DL_SIZE(3000000, Integer.class),
        SP_DL_TIME(3000000, Integer.class),
        SP_DL_FILESIZES(3001000, JSONArray.class),
        SP_DL_TIMES(3001000, JSONArray.class),
        SP_DL_THREADS(3000000, String.class),
        SP_DL_IP(3000000, String.class),
        SP_DL_HOST(3000000, String.class),
        SP_CDN(3000000, String.class),
        SP_DL_UNRELIABLE(3002000, Integer.class),

        SP_UL_TTS(3002000, Integer.class),
        SP_UL_SPEED(3000000, Double.class),
        SP_UL_SPEED_TRIMMED(3000000, Double.class),
        SP_UL_SPEED_BUFF(3018000, Double.class),
        SP_UL_SPEED_TRIMMED_BUFF(3018000, Double.class),
        SP_UL_SIZE(3000000, Integer.class),
        SP_UL_TIME(3000000, Integer.class),
        SP_UL_FILESIZES(3001000, JSONArray.class),
        SP_UL_TIMES(3001000, JSONArray.class),
        SP_UL_THREADS(3000000, String.class),
        SP_UL_IP(3000000, String.class),
        SP_UL_HOST(3000000, String.class),
        SP_UL_CDN(3010000, String.class),
        SP_UL_UNRELIABLE(3002000, Integer.class),
        SP_UL_MONITOR_TYPE(3017000, Integer.class);

        final Class valueType;
        final int versionNumber;

        SaveableField(int sdk, Class cls) {
            valueType = cls;
            versionNumber = sdk;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return versionNumber;
        }
    }

    /**
     * Takes the first underscore-digit-underscore match, so only indices 0 to 9 are recognized.
     * For example, "SP_HTTP_LAT_3_MEAN" gives 3, while "_C_" names give null.
     */
    static Integer parseLatencyIndex(String key) {
        Pattern pattern = Pattern.compile("_[0-9]_");
        Matcher matcher = pattern.matcher(key);
        if(matcher.find()) {
            return Integer.parseInt(matcher.group(0).replace("_", ""));
        } else {
            return null;
        }
    }

    /**
     * The "_C_" check comes first and returns cdnLatencyResult, which may be null. Other names
     * need a non-null httpLatencyResults; an index beyond its size gives null, so with two
     * results, SP_HTTP_LAT_4_NAME is null.
     */
    private HttpLatencyTestResult findLatencyResult(String key) {
        HttpLatencyTestResult httpLatencyResult = null;
        if(key.contains("_C_")) {
            httpLatencyResult = cdnLatencyResult;
        } else {
            Integer index = parseLatencyIndex(key);
            if (index != null && httpLatencyResults.size() > index) {
                httpLatencyResult = httpLatencyResults.get(index);
            }
        }
        return httpLatencyResult;
    }

    /**
     * Latency columns return early from the name-based branches; a missing result yields a null
     * column value. Every other field must be a SaveableField, because of the cast in the switch
     * below, and any unmatched case leaves the value null.
     */
    protected Object getFieldValue(DbField dbf) {
        Object fieldValue = null;
        String fieldName = dbf.toString();
        if(fieldName.startsWith("SP_HTTP_LAT_")) {
            HttpLatencyTestResult httpLatencyResult = findLatencyResult(fieldName);
            if(httpLatencyResult == null) {
                return null;
            } else {
                if(fieldName.endsWith("NAME")) {
                    return httpLatencyResult.getName();
                } else if(fieldName.endsWith("URL")) {
                    return httpLatencyResult.getUrl();
                } else if(fieldName.endsWith("MEAN")) {
                    return httpLatencyResult.getMean();
                } else if(fieldName.endsWith("MEDIAN")) {
                    return httpLatencyResult.getMedian();
                } else if(fieldName.endsWith("SUCC")) {
                    return httpLatencyResult.getSuccessRate();
                } else if(fieldName.endsWith("MAX")) {
                    return httpLatencyResult.getMax();
                } else if(fieldName.endsWith("MIN")) {
                    return httpLatencyResult.getMin();
                } else if(fieldName.endsWith("FULL")) {
                    return httpLatencyResult.getFullJson();
                } else if(fieldName.endsWith("NR")) {
                    return httpLatencyResult.getSampleCount();
                } else if(fieldName.endsWith("IP")) {
                    return httpLatencyResult.getIp();
                } else if(fieldName.endsWith("HOST")) {
                    return httpLatencyResult.getHost();
                }
            }
        }
        switch ((SaveableField) dbf) {
            case SP_DL_TTS: fieldValue = dlTts; break;
            case SP_DL_SPEED: fieldValue = getDlSpeed(); break;
            case SP_DL_SPEED_TRIMMED: fieldValue = calculateTrimmedDlSpeed(); break;
            case SP_DL_SIZE: fieldValue = dlSize; break;
            // Returns the last appended time, matching dlTime, but gives null instead of 0 when no
            // time was ever reported.
            case SP_DL_TIME:
                if (dlTimes == null || dlTimes.size() == 0) {
                    break;
                } else {
                    // Get the latest value
                    fieldValue = dlTimes.get(dlTimes.size() - 1);
                }
                break;
            case SP_DL_FILESIZES: fieldValue = toJsonString(dlByteCounts); break;
            case SP_DL_TIMES: fieldValue = toJsonString(dlTimes); break;
            case SP_CDN: fieldValue = cdnFromUrl(dlCdn); break;
            case SP_DL_IP: fieldValue = dlIp; break;
            case SP_DL_HOST: fieldValue = dlHost ; break;
            case SP_DL_THREADS: fieldValue = dlThreads; break;
            case SP_DL_UNRELIABLE: fieldValue = dlUnreliable; break;
            case SP_UL_TTS: fieldValue = ulTts; break;
            // Under buffer monitoring, the two OS-based upload speed columns are written as -1.
            // The _BUFF columns are computed in either mode.
            case SP_UL_SPEED:
                fieldValue = monitorType == MonitorType.OS_TRAFFIC ? getUlSpeed() : -1;
                break;
            case SP_UL_SPEED_TRIMMED:
                fieldValue = monitorType == MonitorType.OS_TRAFFIC ? getTrimmedOsUlSpeed() : -1;
                break;
            case SP_UL_SPEED_BUFF: fieldValue = getUlBuffSpeed(); break;
            case SP_UL_SPEED_TRIMMED_BUFF: fieldValue = getTrimmedBuffUlSpeed(); break;
            case SP_UL_SIZE: fieldValue = ulSize; break;
            case SP_UL_TIME:
                if (ulTimes == null || ulTimes.size() == 0) {
                    break;
                } else {
                    // Get the latest value
                    fieldValue = ulTimes.get(ulTimes.size() - 1);
                }
                break;
            // The saved upload byte and time arrays come from whichever list pair monitorType
            // selects.
            case SP_UL_FILESIZES:
                fieldValue = toJsonString(monitorType == MonitorType.OS_TRAFFIC ?
                        ulByteCounts : ulBuffByteCounts);
                break;
            case SP_UL_TIMES:
                fieldValue = toJsonString(monitorType == MonitorType.OS_TRAFFIC ?
                        ulTimes : ulBuffTimes);
                break;
            case SP_UL_IP: fieldValue = ulIp; break;
            case SP_UL_HOST: fieldValue = ulHost; break;
            case SP_UL_THREADS: fieldValue = ulThreads; break;
            case SP_UL_CDN: fieldValue = cdnFromUrl(ulCdn); break;
            case SP_UL_UNRELIABLE: fieldValue = ulUnreliable; break;
            // The stored integer is 0 for buffer monitoring and 1 for OS traffic.
            case SP_UL_MONITOR_TYPE: fieldValue = monitorType.code; break;
            case SP_LAT_UNRELIABLE: fieldValue = latencyUnreliable; break;
        }
        return fieldValue;
    }

    /**
     * JSONArray iterates the list while copying it. If a setter appends at the same time, the
     * ArrayList iterator can throw ConcurrentModificationException, which is logged and turned
     * into an empty string.
     */
    private static String toJsonString (List values) {
        try {
            return new JSONArray(values).toString();
        } catch(ConcurrentModificationException e) {
            XLog.log(logTag, "Something has gone wrong with concurrency upstream");
            return "";
        }
    }

    private class CdnLatencyExperiment {
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    enum SubTestType {
        LATENCY, DOWNLOAD, UPLOAD
    }

    /**
     * The int code, not the ordinal, is what SP_UL_MONITOR_TYPE persists.
     */
    enum MonitorType {
        SENT_TO_BUFFER_OR_REC_FROM_BUFFER(0),
        OS_TRAFFIC(1);

        int code;

        MonitorType(int val) { code = val; }
    }

    @Override
    public ContentValues saveTo(ContentValues cv, MeasurementManager.SessionPoint sessionPoint) {
        for(SaveableField field: SaveableField.values()) {
            DbUtils.putValue(cv, field.getName() + sessionPoint.getAbbreviation(),
                    getFieldValue(field));
        }
        return cv;
    }
}
