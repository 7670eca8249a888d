/*
 * Runs SpeedMeasurement end to end against the local servers started by StubServers. setUp copies
 * the test resource into the app's default_config.json and makes Config parse it again. tearDown
 * deletes that file, reloads Config, puts the static download and upload source back to 0 and
 * clears stubs.ndt.millis, so no test inherits another's settings. measure() starts a full run
 * through MeasurementManager and waits for completion while idling the main looper. settingsDialog
 * builds a SpeedSettingsListener over real widgets so that onClick with BUTTON_POSITIVE writes
 * SpeedMeasurement's static settings. Server choice is also tested directly on
 * CdnDownloadTest.selectServer.
 */
package com.raltatia.datacollection.measurements.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.servers.CdnServer;
import stubs.servers.NdtServer;
import stubs.servers.StubServers;

/**
 * The speed test against the stand-in servers, with the short durations of speed_test_config.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedMeasurementTest {

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        Context app = RuntimeEnvironment.getApplication();
        RaltaTiaNdcSdk.context = app;
        // as on a phone, the TelephonyManager also answers for the default data subscription
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        // getResourceAsStream resolves the name relative to this class's package. Both streams are
        // closed by try-with-resources.
        try (InputStream in = getClass().getResourceAsStream("speed_test_config.json");
             OutputStream out = app.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(in.readAllBytes());
        }
        loadConfig();
    }

    /** Config keeps what it parsed; this reads its file anew, as a refresh would. */
    private static void loadConfig() throws Exception {
        // loadConfig is a private static method, so it is made accessible and invoked with a null
        // receiver.
        Method load = Config.class.getDeclaredMethod("loadConfig");
        load.setAccessible(true);
        load.invoke(null);
    }

    @After
    public void tearDown() throws Exception {
        RuntimeEnvironment.getApplication().deleteFile("default_config.json");
        loadConfig();
        // These are static fields, so a value set by the dialog in one test would otherwise carry
        // into the next.
        SpeedMeasurement.downloadSource = 0;
        SpeedMeasurement.uploadSource = 0;
        System.clearProperty("stubs.ndt.millis");
    }

    private static ContentValues measure() throws Exception {
        SpeedMeasurement speed = new SpeedMeasurement();
        // The completion listener releases the latch once the whole measurement has finished.
        final CountDownLatch done = new CountDownLatch(1);
        speed.addCompletionListener(new TestCompletionListener() {
            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        MeasurementManager.execute(new MeasurementInstruction("speeds_wifi", speed, null, false));
        // The deadline is 30 seconds. Each round waits 20 ms, idles the main looper and fails the
        // test once the deadline has passed.
        long end = System.currentTimeMillis() + 30000;
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            // MLabTest's server lookup ends on the main looper
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("speed test did not complete", System.currentTimeMillis() < end);
        }
        return speed.getResult().saveTo(new ContentValues());
    }

    @Test
    public void cdnPathMeasuresLatencyDownloadAndUpload() throws Exception {
        ContentValues row = measure();

        assertEquals("google.com", row.getAsString("SP_HTTP_LAT_0_NAME"));
        assertTrue(row.getAsFloat("SP_HTTP_LAT_0_MEAN") > 0);
        assertEquals(3, (int) row.getAsInteger("SP_HTTP_LAT_4_NR"));

        long dlSize = row.getAsLong("SP_DL_SIZE");
        assertTrue(dlSize > 0);
        // Speed is bytes times 8 over milliseconds, rounded: for example, 250000 bytes in 1000 ms
        // gives 2000 kbit/s.
        assertEquals(Math.round(dlSize * 8f / row.getAsLong("SP_DL_TIME")), (long) row.getAsLong("SP_DL_SPEED"));
        // two threads, each paced to CdnServer.rate() bytes a second: kbit/s = bytes/ms * 8
        assertTrue(row.getAsLong("SP_DL_SPEED") <= 2 * CdnServer.rate() * 8 / 1000 * 11 / 10);
        // The download thread count is stored as text, so it is compared as the string 2.
        assertEquals("2", row.getAsString("SP_DL_THREADS"));

        // TrafficStats is unsupported here, so the upload is counted at the socket buffers.
        assertEquals(0, (int) row.getAsInteger("SP_UL_MONITOR_TYPE"));
        assertTrue(row.getAsLong("SP_UL_SPEED_BUFF") > 0);
        // The upload host saved in the row must be the one named for upload.
        assertEquals("upload-cdn.example", row.getAsString("SP_UL_HOST"));
    }

    /** The debug dialog with all number fields showing text and both "CDN" radio buttons unchecked. */
    private static SpeedSettingsListener settingsDialog(String text) {
        Context app = RuntimeEnvironment.getApplication();
        SpeedSettingsListener settings = new SpeedSettingsListener();
        // A single EditText is shared by all four number fields, so one setText sets them all. A
        // single unchecked RadioButton stands for both source choices.
        settings.uploadSettingInput = settings.downloadSettingInput = new EditText(app);
        settings.defaultDownloadInput = settings.defaultUploadInput = settings.uploadSettingInput;
        settings.uploadSettingInput.setText(text);
        settings.downloadSourceRadio = settings.uploadSourceRadio = new RadioButton(app);
        // The URL list and the spinner adapter come from the same array, so a spinner position
        // matches the list entry at the same index.
        settings.downloadUrls = Arrays.asList(SpeedMeasurement.DOWNLOAD_URLS);
        settings.downloadUrlSpinner = new Spinner(app);
        settings.downloadUrlSpinner.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_item,
                SpeedMeasurement.DOWNLOAD_URLS));
        return settings;
    }

    @Test
    public void ndtPathMeasuresDownloadAndUpload() throws Exception {
        // Zero in every number field with both CDN radios unchecked makes the following run take
        // the NDT path.
        settingsDialog("0").onClick(null, DialogInterface.BUTTON_POSITIVE);
        System.setProperty("stubs.ndt.millis", "500");
        ContentValues row = measure();

        long dlSize = row.getAsLong("SP_DL_SIZE");
        assertTrue(dlSize > 0);
        assertEquals(Math.round(dlSize * 8f / row.getAsLong("SP_DL_TIME")), (long) row.getAsLong("SP_DL_SPEED"));
        // The download host must be NdtServer.FQDN, which shows the NDT server and not a CDN
        // endpoint was used.
        assertEquals(NdtServer.FQDN, row.getAsString("SP_DL_HOST"));
        long ulSize = row.getAsLong("SP_UL_SIZE");
        assertTrue(ulSize > 0 && row.getAsLong("SP_UL_SPEED") > 0);
    }

    @Test
    public void ndtRunAfterOneThatLostItsConnectionMidSubtestCompletes() throws Exception {
        settingsDialog("0").onClick(null, DialogInterface.BUTTON_POSITIVE);
        System.setProperty("stubs.ndt.millis", "500");
        MLabTest lost = new MLabTest(4);
        final CountDownLatch started = new CountDownLatch(1);
        lost.setTestListener(new GenericTest.TestListener() {
            @Override
            public void onTestStarted(SpeedMeasurementResult result) {
                started.countDown();
            }
            @Override
            public void onTestProgress(SpeedMeasurementResult result) {
            }
            @Override
            public void onTestComplete(SpeedMeasurementResult result) {
            }
            @Override
            public void onTestError(SpeedMeasurementResult result) {
            }
        });
        // The MLabTest runs with a fresh result object. The loop below idles the main looper until
        // onTestStarted releases the latch, or fails after 30 seconds.
        lost.start(new SpeedMeasurementResult());
        long end = System.currentTimeMillis() + 30000;
        while (!started.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("download did not start", System.currentTimeMillis() < end);
        }
        // the control connection drops while the download subtest runs
        lost.webSocket.disconnect();

        // A new full measurement must still complete within measure's deadline and produce both
        // download and upload sizes.
        ContentValues row = measure();
        assertTrue(row.getAsLong("SP_DL_SIZE") > 0 && row.getAsLong("SP_UL_SIZE") > 0);
    }

    @Test
    public void settingsDialogKeepsANumberFieldThatIsEmptyOrNotANumber() {
        // The setting is saved first. Text that is not a number ("fast") and empty text must both
        // leave it unchanged.
        int uploadSetting = SpeedMeasurement.uploadSetting;
        for (String text : new String[]{"fast", ""}) {
            SpeedMeasurement.downloadSource = 0;
            settingsDialog(text).onClick(null, DialogInterface.BUTTON_POSITIVE);
            assertEquals(uploadSetting, SpeedMeasurement.uploadSetting);
            // The rest of the dialog still applies: downloadSource goes from the 0 set just before
            // to 1.
            assertEquals(1, SpeedMeasurement.downloadSource);
        }
    }

    @Test
    public void serverSelectionTakesFirstWithinThresholdElseFastest() {
        // The servers come from the loaded config, which must list at least three for the indexes
        // used below.
        List<Config.EndpointConfig> servers = Config.getDownloadServers();
        SpeedMeasurementResult result = new SpeedMeasurementResult();
        // With 150, 60 and 20 ms and a 90 ms threshold, the first server in list order within the
        // threshold is index 1. It is chosen even though index 2 is faster.
        result.setHttpLatencyResults(latencies(servers, 150, 60, 20));
        assertEquals(servers.get(1).getEndpoint(), CdnDownloadTest.selectServer(servers, result,
                Config.ServerSelectionMethod.MAX_LATENCY_THRESHOLD, 90));

        // With 150, 120 and 100 ms, none is within 90 ms, so the fastest, index 2, is chosen.
        result.setHttpLatencyResults(latencies(servers, 150, 120, 100));
        assertEquals(servers.get(2).getEndpoint(), CdnDownloadTest.selectServer(servers, result,
                Config.ServerSelectionMethod.MAX_LATENCY_THRESHOLD, 90));
    }

    /**
     * One result per given value, paired with the server at the same index by its endpoint URL,
     * each holding that value as its single sample.
     */
    private static List<SpeedMeasurementResult.HttpLatencyTestResult> latencies(List<Config.EndpointConfig> servers,
                                                                              float... ms) {
        List<SpeedMeasurementResult.HttpLatencyTestResult> results = new ArrayList<>();
        for (int i = 0; i < ms.length; i++) {
            SpeedMeasurementResult.HttpLatencyTestResult latency = new SpeedMeasurementResult.HttpLatencyTestResult();
            latency.setUrl(servers.get(i).getEndpoint());
            latency.addSample(ms[i]);
            results.add(latency);
        }
        return results;
    }
}
