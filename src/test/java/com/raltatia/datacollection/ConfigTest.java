/*
 * Tests how Config fetches the remote configuration. setUp starts StubServers, points the
 * stubs.config property at a temporary file, zeroes Config's last fetch time by reflection and
 * loads a base config. serve writes that base into the file with a chosen metaId and standard core
 * period, and awaitMetaId polls until the asynchronous refresh has taken effect. The tests cover
 * the hourly fetch limit, the fallback to the bundled config and the format of the location in the
 * query.
 */
package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.SystemClock;

import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;

import okhttp3.HttpUrl;

import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private File served;
    private JSONObject config;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        RaltaTiaNdcSdk.context = RuntimeEnvironment.getApplication();
        // This sets SystemClock's wall time from the host's current time, the base that the
        // 60-minute advances below add to.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // lastFetchTime is static and lasts across tests in one JVM; zeroing it lets the first
        // refreshConfigAsync of each test fetch.
        Field lastFetch = Config.class.getDeclaredField("lastFetchTime");
        lastFetch.setAccessible(true);
        lastFetch.setLong(null, 0);
        served = File.createTempFile("config", ".json");
        // The tests write the config they expect to be fetched into this file.
        System.setProperty("stubs.config", served.getPath());
        // The path is resolved against the working directory, so the tests must run from the
        // project root.
        config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servers/config.json")), StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.config");
    }

    @Test
    public void refreshFetchesTheServedConfigAtMostHourly() throws Exception {
        serve(111, 11000);
        Config.refreshConfigAsync();
        awaitMetaId(111);
        assertEquals(11000, Config.getCorePeriodStandard());

        serve(222, 22000);
        Config.refreshConfigAsync();
        // Within the hour the second refresh must not fetch: metaId stays 111 although the file
        // now holds 222.
        assertEquals(111, Config.getMetaId());
        // After 60 minutes the next refresh fetches again and picks up 222 and 22000.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(60));
        Config.refreshConfigAsync();
        awaitMetaId(222);
        assertEquals(22000, Config.getCorePeriodStandard());
    }

    @Test
    public void anInvalidServedConfigFallsBackToTheBundledOne() throws Exception {
        JSONObject bundled = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/default_config.json")), StandardCharsets.UTF_8));
        serve(333, 33000);
        Config.refreshConfigAsync();
        awaitMetaId(333);
        // A content object with none of the expected fields is served, which Config must reject.
        Files.write(served.toPath(), "{\"content\":{}}".getBytes(StandardCharsets.UTF_8));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(60));
        Config.refreshConfigAsync();
        // The expected metaId is read from the bundled file itself, so the test follows whatever
        // value that file holds.
        awaitMetaId(bundled.getJSONObject("content").getInt("metaId"));
    }

    @Test
    public void theConfigQuerySendsTheLocationWithADotInAnyLocale() {
        Locale locale = Locale.getDefault();
        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.4);
        // This stores the position that buildConfigUrl is expected to put into the query.
        new LocationMeasurementResult().setLocation(location, System.currentTimeMillis());
        // In the German locale decimals are written with a comma (52,52), but the query must still
        // carry 52.52.
        Locale.setDefault(Locale.GERMANY);
        try {
            HttpUrl url = Config.buildConfigUrl();
            assertEquals("52.52", url.queryParameter("lat"));
            assertEquals("13.4", url.queryParameter("lng"));
        } finally {
            // The default locale is restored even on failure, so later tests keep theirs.
            Locale.setDefault(locale);
        }
    }

    private void serve(int metaId, int corePeriodStandard) throws Exception {
        // Only metaId and content.config.background.core_period_standard change; the rest of the
        // base config is served as loaded.
        config.getJSONObject("content").put("metaId", metaId).getJSONObject("config").getJSONObject("background")
                .put("core_period_standard", corePeriodStandard);
        Files.write(served.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void awaitMetaId(int metaId) throws InterruptedException {
        // The loop polls up to 200 times, 50 ms apart, so about 10 s pass before the final
        // assertion fails.
        for (int i = 0; i < 200 && Config.getMetaId() != metaId; i++) {
            Thread.sleep(50);
        }
        assertEquals(metaId, Config.getMetaId());
    }
}
