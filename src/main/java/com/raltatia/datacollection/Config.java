/*
 * Loads a JSON configuration and serves typed settings for speed tests, background collection and
 * server lists. refreshConfigAsync fetches a remote copy over HTTP on a background thread and
 * writes it to the private file default_config.json. loadConfig then reads that file, or the
 * bundled raw resource when the file is missing, tiny or lacks a usable "content" object, and
 * parseConfig splits the text into the shared static objects contentConfig, speedTestConfig,
 * testConfig and backgroundConfig. The settings getters call ensureConfigLoaded first, so the
 * first read triggers a synchronous load. They fall back to a hard-coded default whenever a key is
 * missing or a lookup throws.
 */
package com.raltatia.datacollection;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.utils.NetworkTypeUtils;
import com.raltatia.datacollection.utils.XLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    private static final String TAG = Config.class.getSimpleName();

    /**
     * Shared parsed sections that parseConfig replaces: contentConfig is the top-level "content"
     * object, speedTestConfig is content.config.speedtest, testConfig is its test_config child,
     * and backgroundConfig is content.config.background.
     */
    private static JSONObject speedTestConfig;
    private static JSONObject testConfig;
    private static JSONObject contentConfig;
    private static JSONObject backgroundConfig;

    /**
     * Bundled fallback resource, read when no usable downloaded config exists or the downloaded
     * one is invalid.
     */
    private static int defaultConfigRes = R.raw.default_config;
    /**
     * Start time in ms of the last refresh attempt; 0 lets the first refreshConfigAsync call run
     * at once.
     */
    private static long lastFetchTime = 0;

    /**
     * Reloads when either section is null or has fewer than three keys, so the empty objects
     * parseConfig sets on failure cause another load attempt on the next getter call. Load
     * failures are logged and swallowed, leaving the previous fields, possibly null, in place; the
     * getters then catch the resulting exceptions and return their defaults.
     */
    private static void ensureConfigLoaded() {
        if (speedTestConfig == null || speedTestConfig.length() < 3
                || testConfig == null || testConfig.length() < 3) {
            try {
                loadConfig();
            } catch (IOException e) {
                XLog.e(TAG, e);
            } catch (JSONException e) {
                XLog.e(TAG, e);
            } catch (Exception e) {
                XLog.e(TAG, e);
            }
        } else {
            XLog.d(TAG, "Already has remote config successfully");
        }
    }

    /**
     * Returns the operator code of the registered network, falling back to the SIM's operator code
     * when that is empty, and an empty string when neither is known or no TelephonyManager is
     * available. It is sent as networkId in the config URL, so RaltaTiaNdcSdk.context must already
     * be set.
     */
    private static String getNetworkOperator() {
        String operatorIdentifier = "";

        final TelephonyManager telMgr = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null) {
            operatorIdentifier = telMgr.getNetworkOperator();

            if (operatorIdentifier == null || operatorIdentifier.equals("")) {
                operatorIdentifier = telMgr.getSimOperator();
            }
            if (operatorIdentifier == null) operatorIdentifier = "";
        }

        return operatorIdentifier;
    }

    /**
     * Returns the SIM operator code, or an empty string when it is null or telephony is
     * unavailable; it is sent as networkSimId.
     */
    private static String getSimOperator() {
        String operatorIdentifier = "";

        final TelephonyManager telMgr = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null) {
            operatorIdentifier = telMgr.getSimOperator();

            if (operatorIdentifier == null || operatorIdentifier.equals("")) {
                operatorIdentifier = telMgr.getSimOperator();
            }
            if (operatorIdentifier == null) operatorIdentifier = "";
        }

        return operatorIdentifier;
    }

    /**
     * Builds the GET URL for the remote config from both operator codes plus the device id and
     * model, each under the lower-cased name of its invariant. HttpUrl encodes every query value.
     * The lat and lng parameters are added only when a last location result exists.
     */
    protected static HttpUrl buildConfigUrl() {
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://config-api.example/config/back/").newBuilder()
                .addQueryParameter("networkId", getNetworkOperator())
                .addQueryParameter("networkSimId", getSimOperator())
                .addQueryParameter(Installation.Invariant.DEVICE_ID.getName().toLowerCase(), Installation.getInvariant(Installation.Invariant.DEVICE_ID))
                .addQueryParameter(Installation.Invariant.MODEL.getName().toLowerCase(), Installation.getInvariant(Installation.Invariant.MODEL));

        // Append location if available
        Location lastLocation = LocationMeasurementResult.getLastResult();
        if (lastLocation != null) {
            // "#.####" keeps at most four decimals and drops trailing zeros, for example 51.507351
            // becomes "51.5074" and 10.5 stays "10.5". The decimal point is a dot in every locale.
            DecimalFormat decimalFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
            urlBuilder.addQueryParameter("lat", decimalFormat.format(lastLocation.getLatitude()))
                    .addQueryParameter("lng", decimalFormat.format(lastLocation.getLongitude()));
        }
        return urlBuilder.build();
    }

    /**
     * Downloads the config synchronously and overwrites default_config.json with the raw response
     * body, sending the client id and secret as headers. The file is opened before the request, so
     * it is emptied even when the request then fails; loadConfig treats a file of under 10 bytes
     * as not downloaded. This must run off the main thread, because the call blocks.
     */
    protected static void cacheRemoteConfig() {
        try (FileOutputStream fos = RaltaTiaNdcSdk.context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            HttpUrl httpUrl = buildConfigUrl();

            Request request = new Request.Builder()
                    .url(httpUrl)
                    .addHeader("X-CLIENT-ID", getClientId())
                    .addHeader("X-CLIENT-SECRET", getClientSecret())
                    .addHeader("Accept", "application/json; version=1.0")
                    .get()
                    .build();

            // execute() blocks until the response arrives or the client's 20-second connect or
            // read timeout expires.
            Response response = RaltaTiaNdcSdk.getHttpClient().newCall(request).execute();

            fos.write(response.body().bytes());
            XLog.d(TAG, "Saved remote config successfully");
        } catch (FileNotFoundException e) {
            XLog.e(TAG, e);
        } catch (IOException e) {
            XLog.e(TAG, e);
        } catch (Exception e) {
            XLog.e(TAG, e);
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in 1024-char chunks and closes it in the finally block.
     * Read errors are logged rather than thrown, so a partial or empty string can come back; only
     * close() can throw out of this method.
     */
    private static String readStream(InputStream in) throws IOException {

        Writer sw = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(in, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sw.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            XLog.e(TAG, e);
        } catch (IOException e) {
            XLog.e(TAG, e);
        } catch (Exception e) {
            XLog.e(TAG, e);
        } finally {
            in.close();
        }
        return sw.toString();
    }


    // Missing or too short "content" counts as invalid
    private static boolean isConfigInvalid(String json) {
        boolean invalid = true;
        JSONObject content;
        try {
            content = new JSONObject(json).getJSONObject("content");
        } catch (JSONException e) {
            return invalid;
        }
        String contentString = content.toString();
        if (contentString != null && contentString.length() >= 10) {
            invalid = false;
        }
        return invalid;
    }

    /**
     * Picks the config text: the downloaded file when it opens and reports at least 10 available
     * bytes, otherwise the bundled resource. Downloaded text that fails isConfigInvalid is also
     * replaced by the bundled text. The method is synchronized so that the background refresh and
     * a getter's first load never parse at the same time.
     */
    private static synchronized void loadConfig() throws IOException, JSONException {
        InputStream in = null;
        boolean fileNotDownloaded = false;
        try {
            in = RaltaTiaNdcSdk.context.openFileInput("default_config.json");
            XLog.d(TAG, "Read remote config successfully");
            // The file holds whatever cacheRemoteConfig last wrote, which is empty after a failed
            // request, so a short file is handled the same as a missing one.
            if (in.available() < 10) {
                XLog.d(TAG, "Downloaded config too small, fall back to default");
                fileNotDownloaded = true;
            }
        } catch (IOException e) {
            XLog.e(TAG, "No file downloaded from remote config, fall back to default", e);
            fileNotDownloaded = true;
        } catch (Exception e) {
            XLog.e(TAG, "Unknown error reading remote config, fallback to default", e);
            fileNotDownloaded = true;
        }

        String configJsonString;
        boolean downloaded;
        if (fileNotDownloaded) {
            // The short downloaded stream is closed here before reading the resource, because the
            // else branch that would consume it is skipped.
            if (in != null) in.close();
            configJsonString = readStream(RaltaTiaNdcSdk.context.getResources().openRawResource(defaultConfigRes));
            downloaded = false;
        } else {
            configJsonString = readStream(in);
            downloaded = true;
        }
        // Only downloaded text is checked; bundled text is always parsed as it is.
        if (isConfigInvalid(configJsonString) && downloaded) {
            XLog.d(TAG, "Config retrieved from remote was invalid, use cached");
            configJsonString = readStream(RaltaTiaNdcSdk.context.getResources().openRawResource(defaultConfigRes));
        }
        parseConfig(configJsonString);
    }

    /**
     * Throws only when the whole text is not a JSON object. A missing section is replaced instead:
     * content and background by empty objects, and speedtest by an empty object, which leaves
     * testConfig at its previous value. test_config is replaced by the built-in defaultConfigJson.
     * The empty sections make ensureConfigLoaded try again later.
     */
    private static void parseConfig(String configJsonString) throws JSONException {
        JSONObject configJsonObject = new JSONObject(configJsonString);

        try {
            contentConfig = configJsonObject.getJSONObject("content");
        } catch (JSONException e) {
            XLog.e(TAG, e);
            contentConfig = new JSONObject();
        } catch (Exception e) {
            XLog.e(TAG, e);
            contentConfig = new JSONObject();
        }

        try {
            speedTestConfig = contentConfig.getJSONObject("config").getJSONObject("speedtest");
            try {
                testConfig = speedTestConfig.getJSONObject("test_config");
            } catch (JSONException e) {
                XLog.e(TAG, e);
                // defaultConfigJson holds server lists and latency thresholds, so server selection
                // still works when only test_config is absent.
                testConfig = defaultConfigJson;
            } catch (Exception e) {
                XLog.e(TAG, e);
                testConfig = defaultConfigJson;
            }
        } catch (JSONException e) {
            XLog.e(TAG, e);
            speedTestConfig = new JSONObject();
        } catch (Exception e) {
            XLog.e(TAG, e);
            speedTestConfig = new JSONObject();
        }

        try {
            backgroundConfig = contentConfig.getJSONObject("config").getJSONObject("background");
        } catch (JSONException e) {
            XLog.e(TAG, e);
            backgroundConfig = new JSONObject();
        } catch (Exception e) {
            XLog.e(TAG, e);
            backgroundConfig = new JSONObject();
        }
    }

    /**
     * Starts a thread that downloads and then reloads, in that order, so loadConfig sees the
     * freshly written file. lastFetchTime is set before the thread starts, so a failed download
     * also waits a full 3600000 ms before the next attempt. The class lock makes the check and the
     * update atomic across callers.
     */
    public static synchronized void refreshConfigAsync() {
        long currentTime = System.currentTimeMillis();
        // Refresh at most once per hour
        if (lastFetchTime + 3600000L <= currentTime) {
            lastFetchTime = currentTime;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    cacheRemoteConfig();
                    try {
                        loadConfig();
                    } catch (IOException e) {
                        XLog.e(TAG, e);
                    } catch (JSONException e) {
                        XLog.e(TAG, e);
                    } catch (Exception e) {
                        XLog.e(TAG, e);
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the endpoint of the first upload_servers entry, or the built-in upload URL when the
     * list is missing or empty. EndpointConfig swallows its own errors, so an entry without an
     * "endpoint" key yields null rather than the default.
     */
    public static String getUploadServerUrl() {
        ensureConfigLoaded();
        String uploadServer = "http://upload-cdn.example";
        try {
            JSONArray uploadServersJson = testConfig.getJSONArray("upload_servers");
            uploadServer = new EndpointConfig(uploadServersJson.getJSONObject(0)).getEndpoint();
        } catch (JSONException e) {
            XLog.e(TAG, e);
        } catch (Exception e) {
            XLog.e(TAG, e);
        }

        return uploadServer;
    }

    /**
     * Any exception, whether from a missing key, a non-numeric value or a null object, yields
     * defVal. JSONObject.getInt also accepts numeric strings and truncates fractions, so 2.9 gives
     * 2.
     */
    private static int getIntOrDefault(JSONObject jsonObject, String key, int defVal) {
        int val = defVal;
        try {
            val = jsonObject.getInt(key);
            XLog.d(TAG, "Val is " + val);
        } catch (Exception e) {
            XLog.e(TAG, e, "Json was not available for ", key);
        }
        return val;
    }

    /**
     * Same fallback rule; getBoolean also accepts the strings "true" and "false" in any case.
     */
    private static boolean getBoolOrDefault(JSONObject jsonObject, String key, boolean defVal) {
        boolean val = defVal;
        try {
            val = jsonObject.getBoolean(key);
            XLog.d(TAG, "Val is " + val);
        } catch (Exception e) {
            XLog.e(TAG, e, "Json was not available for ", key);
        }
        return val;
    }

    static {
        // Loads the native library behind the invokeNative methods when Config is first
        // initialised; if loading fails, the class cannot initialise and none of its methods are
        // usable.
        System.loadLibrary("native-lib");
    }

    /**
     * Read from the top-level content object rather than from one of its sub-sections.
     */
    public static int getMetaId() {
        return Meta.read("metaId", 6969);
    }

    /**
     * Speed values come from content.config.speedtest, and each key falls back separately, so a
     * section that sets only some keys keeps the defaults for the rest.
     */
    public static int getPingTimeout() {
        return Speed.read("ping_timeout", 3000);
    }

    public static int getDownloadThreads() {
        return Speed.read("download_threads", 4);
    }

    public static int getUploadThreads() {
        return Speed.read("upload_threads", 2);
    }

    /**
     * The Bg and Fg getters give background and foreground runs separate durations, 5000 and 10000
     * by default.
     */
    public static int getDownloadDurationBg() {
        return Speed.read("download_duration_bg", 5000);
    }

    public static int getDownloadDurationFg() {
        return Speed.read("download_duration_fg", 10000);
    }

    public static int getUploadDurationBg() {
        return Speed.read("upload_duration_bg", 5000);
    }

    public static int getUploadDurationFg() {
        return Speed.read("upload_duration_fg", 10000);
    }

    public static int getDownloadTimeout() {
        return Speed.read("download_timeout", 5000);
    }

    public static int getUploadTimeout() {
        return Speed.read("upload_timeout", 5000);
    }

    // Speed test variants: 1 selects the foreground durations; a setting above 0 is a thread
    // count that replaces the configured one.

    public static int getDefaultDownloadConfig() {
        return Speed.read("default_download_config", 0);
    }

    public static int getSpeedsDownloadConfig() {
        return Speed.read("speeds_download_config", 0);
    }

    public static int getDefaultUploadConfig() {
        return Speed.read("default_upload_config", 0);
    }

    public static int getSpeedsUploadConfig() {
        return Speed.read("speeds_upload_config", 0);
    }

    public static int getDownloadSetting() {
        return Speed.read("download_setting", 0);
    }

    public static int getUploadSetting() {
        return Speed.read("upload_setting", 0);
    }

    // Background Config

    public static int getTargetDtDeltaInterval() {
        // Background values come from content.config.background, which is an empty object when
        // that section is missing, so every key then takes its default.
        return Background.read("target_dt_delta_interval",
                400);
    }

    /**
     * Each collection speed has a delay and period pair; the defaults run from 1000 and 3000 for
     * the fastest level to 2000 and 40000 for the slower level.
     */
    public static int getCoreDelayFastest() {
        return Background.read("core_delay_fastest",
                1000);
    }

    public static int getCorePeriodFastest() {
        return Background.read("core_period_fastest",
                3000);
    }

    public static int getCoreDelayFaster() {
        return Background.read("core_delay_faster",
                1000);
    }

    public static int getCorePeriodFaster() {
        return Background.read("core_period_faster",
                7500);
    }

    public static int getCoreDelayStandard() {
        return Background.read("core_delay_standard",
                1000);
    }

    public static int getCorePeriodStandard() {
        return Background.read("core_period_standard",
                15000);
    }

    public static int getCoreDelaySlower() {
        return Background.read("core_delay_slower",
                2000);
    }

    public static int getCorePeriodSlower() {
        return Background.read("core_period_slower",
                40000);
    }

    public static int getSpeedCellDelay() {
        // Cell and wifi speed jobs have their own delay and period, read in the same way as the
        // core pairs.
        return Background.read("speed_cell_delay", 86400000);
    }

    public static int getSpeedCellPeriod() {
        return Background.read("speed_cell_period", 432000000);
    }

    public static int getSpeedWifiDelay() {
        return Background.read("speed_wifi_delay", 432000000);
    }

    public static int getSpeedWifiPeriod() {
        return Background.read("speed_wifi_period", 432000000);
    }

    /**
     * The switches default to true, so a missing background section leaves every job enabled.
     */
    public static boolean isCoreEnabled() {
        return Background.readBoolean("core_enabled", true);
    }

    public static boolean isSpeedCellEnabled() {
        return Background.readBoolean("speed_cell_enabled", true);
    }

    public static boolean isSpeedWifiEnabled() {
        return Background.readBoolean("speed_wifi_enabled", true);
    }

    /**
     * Ping settings sit in the speedtest section beside the thread and duration values.
     */
    public static int getNumPings() {
        return Speed.read("num_pings", 5);
    }

    public static int getPingWaitTime() {
        return Speed.read("ping_wait_time", 50);
    }

    public static int getPingMaxDuration() {
        return Speed.read("ping_max_duration", 10000);
    }

    /**
     * Maps the network type to a generation through NetworkTypeUtils and reads that generation's
     * test_config key; for example, a 4G type reads server_selection_latency_threshold_4g and
     * yields 50 when the key is absent. The initial 90 is kept only when the generation matches no
     * case.
     */
    public static int getLatencyThreshold(int networkType) {
        ensureConfigLoaded();
        int threshold = 90;
        NetworkTypeUtils.LatencyGeneration generation = NetworkTypeUtils.getLatencyGeneration(networkType);
        switch (generation) {
            case FOUR_G:
                threshold = TestConfig.read("server_selection_latency_threshold_4g", 50);
                break;
            case THREE_G_P:
                threshold = TestConfig.read("server_selection_latency_threshold_3gp", 80);
                break;
            case THREE_G:
                threshold = TestConfig.read("server_selection_latency_threshold_3g", 95);
                break;
            case TWO_G_P:
                threshold = TestConfig.read("server_selection_latency_threshold_2gp", 415);
                break;
            case TWO_G:
                threshold = TestConfig.read("server_selection_latency_threshold_2g", 415);
                break;
            case UNKNOWN:
                threshold = TestConfig.read("server_selection_latency_threshold", 90);
                break;
        }
        return threshold;
    }

    /**
     * Builds the list probed for latency: latency_servers entries up to a cap of 5 minus the
     * number of download servers, followed by every download server. With the built-in
     * defaultConfigJson (5 latency servers, 3 download servers, max_latency_threshold), that is 2
     * plus 3, so 5 entries. When there are 5 or more download servers, no latency entries are
     * taken but all download servers are still appended. An error part way returns the entries
     * added so far.
     */
    public static List<EndpointConfig> getLatencyServers() {
        ensureConfigLoaded();
        // Download servers are appended, so keep room for them within the limit of 5
        int minDownloadServers = getServerSelectionMethod() == ServerSelectionMethod.MAX_LATENCY_THRESHOLD ?
                getDownloadServers().size() : 0;
        List<EndpointConfig> latencyServers = new ArrayList<>();
        try {
            final JSONArray latencyServersJson = testConfig.getJSONArray("latency_servers");
            final int nbLatencyServers = Math.min(latencyServersJson.length(), 5 - minDownloadServers);
            for (int index = 0; index < nbLatencyServers; index++) {
                latencyServers.add(new EndpointConfig(latencyServersJson.getJSONObject(index)));
            }
            for (EndpointConfig config : getDownloadServers()) {
                latencyServers.add(config);
            }
        } catch (JSONException e) {
            XLog.e(TAG, e);
        } catch (Exception e) {
            XLog.e(TAG, e);
        }
        return latencyServers;
    }

    /**
     * Returns one EndpointConfig per download_servers entry, in order. A missing array gives an
     * empty list, and an error part way keeps the entries already added.
     */
    public static List<EndpointConfig> getDownloadServers() {
        ensureConfigLoaded();

        List<EndpointConfig> downloadServers = new ArrayList<>();

        try {
            final JSONArray downloadServersJson = testConfig.getJSONArray("download_servers");
            for (int index = 0; index < downloadServersJson.length(); index++) {
                downloadServers.add(new EndpointConfig(downloadServersJson.getJSONObject(index)));
            }
        } catch (JSONException e) {
            XLog.e(TAG, e);
        } catch (Exception e) {
            XLog.e(TAG, e);
        }
        return downloadServers;
    }

    /**
     * A non-null serverSelectionMethod field takes precedence. Otherwise test_config's
     * server_selection_method is upper-cased and matched against the enum, so
     * "max_latency_threshold" becomes MAX_LATENCY_THRESHOLD; a missing or unmatched value gives
     * UNKNOWN.
     */
    public static ServerSelectionMethod getServerSelectionMethod() {
        ensureConfigLoaded();
        ServerSelectionMethod serverSelectionMethod;
        if (Config.serverSelectionMethod != null) {
            serverSelectionMethod = Config.serverSelectionMethod;
        } else {
            serverSelectionMethod = ServerSelectionMethod.UNKNOWN;
            try {
                serverSelectionMethod = ServerSelectionMethod.valueOf(
                        testConfig.getString("server_selection_method").toUpperCase()
                );
            } catch (JSONException e) {
                XLog.e(TAG, e);
            } catch (IllegalArgumentException e) {
                XLog.e(TAG, e, "Unknown server selection method");

            } catch (Exception e) {
                XLog.e(TAG, e);
            }
        }
        return serverSelectionMethod;
    }

    /**
     * Supplies the X-CLIENT-ID header value, taken from one of the native methods chosen by the
     * string comparisons.
     */
    public static String getClientId() {
        if ("externalSdk".equals("externalSdk") || "externalSdk".equals("sdk")) {
            return "release".equals("release") ? invokeNative9() : invokeNative10();
        }
        return "release".equals("release") ? invokeNative5() : invokeNative6();
    }

    /**
     * Supplies the X-CLIENT-SECRET header value, chosen in the same way from the native methods.
     */
    public static String getClientSecret() {
        if ("externalSdk".equals("externalSdk") || "externalSdk".equals("sdk")) {
            return "release".equals("release") ? invokeNative11() : invokeNative12();
        }
        return "release".equals("release") ? invokeNative7() : invokeNative8();
    }

    /**
     * Fallback test_config that parseConfig uses; it stays null if its literal fails to parse.
     */
    private static JSONObject defaultConfigJson;

    /**
     * Implemented in native-lib; each of these returns a string.
     */
    private static native String invokeNative5();

    private static native String invokeNative6();

    private static native String invokeNative7();

    private static native String invokeNative8();

    private static native String invokeNative9();

    private static native String invokeNative10();

    private static native String invokeNative11();

    private static native String invokeNative12();

    static {
        // Parses the built-in test_config once, when the class loads. It carries the same keys a
        // remote test_config provides: download, upload and latency server lists, latency
        // thresholds for each generation, and the selection method.
        defaultConfigJson = null;
        try {
            defaultConfigJson = new JSONObject("{\n" +
                    "    \"download_servers\": [\n" +
                    "      {\n" +
                    "        \"endpoint\": \"http://storage.googleapis.com/example-speedtest/data.zip\",\n" +
                    "        \"name\": \"google storage\"\n" +
                    "      },\n" +
                    "      {\n" +
                    "        \"endpoint\": \"http://download-cdn.example/data.zip\",\n" +
                    "        \"name\": \"cloudfront\"\n" +
                    "      },\n" +
                    "      {\n" +
                    "        \"endpoint\": \"http://speedtest-cdn.example/data.zip\",\n" +
                    "        \"name\": \"akamai\"\n" +
                    "      }\n" +
                    "    ],\n" +
                    "    \"upload_servers\": [\n" +
                    "      {\n" +
                    "        \"endpoint\": \"http://upload-cdn.example\",\n" +
                    "        \"name\": \"cloudfront\"\n" +
                    "      }\n" +
                    "    ],\n" +
                    "    \"server_selection_latency_threshold\": 90,\n" +
                    "    \"server_selection_latency_threshold_2gp\": 415,\n" +
                    "    \"server_selection_latency_threshold_3g\": 95,\n" +
                    "    \"server_selection_latency_threshold_3gp\": 80,\n" +
                    "    \"latency_servers\": [\n" +
                    "      {\n" +
                    "        \"id\": 0,\n" +
                    "        \"endpoint\": \"http://google.com\",\n" +
                    "        \"name\": \"google.com\"\n" +
                    "      },\n" +
                    "      {\n" +
                    "        \"id\": 1,\n" +
                    "        \"endpoint\": \"https://www.facebook.com\",\n" +
                    "        \"name\": \"facebook.com\"\n" +
                    "      },\n" +
                    "      {\n" +
                    "        \"id\": 2,\n" +
                    "        \"endpoint\": \"http://storage.googleapis.com/example-speedtest/data.zip\",\n" +
                    "        \"name\": \"google storage\"\n" +
                    "      },\n" +
                    "      {\n" +
                    "        \"id\": 3,\n" +
                    "        \"endpoint\": \"http://download-cdn.example/data.zip\",\n" +
                    "        \"name\": \"cloudfront\"\n" +
                    "      },\n" +
                    "      {\n" +
                    "        \"id\": 4,\n" +
                    "        \"endpoint\": \"http://speedtest-cdn.example/data.zip\",\n" +
                    "        \"name\": \"akamai\"\n" +
                    "      }\n" +
                    "    ],\n" +
                    "    \"server_selection_latency_threshold_4g\": 50,\n" +
                    "    \"server_selection_latency_threshold_2g\": 415,\n" +
                    "    \"server_selection_method\": \"max_latency_threshold\"\n" +
                    "  }" +
                    "}");
        } catch (JSONException e) {
            XLog.e(TAG, e);
        } catch (Exception e) {
            XLog.e(TAG, e);
        }
    }

    /**
     * Holds the name and endpoint of one server entry. "name" is read first, so when it is missing
     * neither field is set; when only "endpoint" is missing, the endpoint stays null.
     */
    public static class EndpointConfig {
        private String name;
        private String endpoint;

        EndpointConfig(JSONObject endpointConfigJson) {
            try {
                name = endpointConfigJson.getString("name");
                endpoint = endpointConfigJson.getString("endpoint");
            } catch (JSONException e) {
                XLog.e(TAG, e);
            } catch (Exception e) {
                XLog.e(TAG, e);
            }
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Meta, Speed, Background and TestConfig each make sure the config is loaded, then read one
     * key from a single section with a default; Meta reads contentConfig itself.
     */
    private static class Meta {
        private static int read(String key, int defaultVal) {
            ensureConfigLoaded();
            return Config.getIntOrDefault(Config.contentConfig, key, defaultVal);
        }
    }

    private static class Speed {
        private static int read(String key, int defaultVal) {
            ensureConfigLoaded();
            return Config.getIntOrDefault(Config.speedTestConfig, key, defaultVal);
        }

    }

    /**
     * The only section that also offers boolean reads.
     */
    private static class Background {
        private static int read(String key, int defaultVal) {
            ensureConfigLoaded();
            return Config.getIntOrDefault(Config.backgroundConfig, key, defaultVal);
        }

        private static boolean readBoolean(String key, boolean defaultVal) {
            ensureConfigLoaded();
            return Config.getBoolOrDefault(Config.backgroundConfig, key, defaultVal);
        }
    }

    private static class TestConfig {
        private static int read(String key, int defaultVal) {
            ensureConfigLoaded();
            return Config.getIntOrDefault(Config.testConfig, key, defaultVal);
        }
    }

    /**
     * UNKNOWN covers a missing or unrecognised method; only MAX_LATENCY_THRESHOLD changes how
     * getLatencyServers sizes its list.
     */
    public enum ServerSelectionMethod {
        MAX_LATENCY_THRESHOLD,
        UNKNOWN
    }

    /**
     * getServerSelectionMethod checks this first; while it is null, the method reads the config
     * instead.
     */
    private static ServerSelectionMethod serverSelectionMethod = null;
}
