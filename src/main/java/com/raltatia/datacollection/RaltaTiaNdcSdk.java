/*
 * Public entry points of the SDK. They store the application Context in a shared static field,
 * start the collection service, check that the Jackson library is on the classpath and switch data
 * collection between speed levels. onCreate or initProcess must run before anything that reads
 * context, such as Config's telephony lookups and file access. The class also owns one lazily
 * built OkHttpClient that Config's requests share.
 */
package com.raltatia.datacollection;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonFactory;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;
import com.raltatia.datacollection.utils.Utils;
import com.raltatia.datacollection.utils.XLog;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class RaltaTiaNdcSdk {

    /**
     * Set by initProcess and onCreate; it stays null until one of them runs.
     */
    public static Context context;

    private static OkHttpClient httpClient;

    /**
     * Builds the client on the first call with 20-second connect and read timeouts, then passes it
     * through stethoHelper. The method is synchronized, so concurrent first calls get the same
     * instance.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();

            httpClient = httpClient.newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            httpClient = BuildConfig.stethoHelper.configureClient(httpClient);
        }

        return httpClient;
    }

    @Expose
    public static void initProcess(Context context) {
        // The context is stored before the service starts, so code the service runs can already
        // read it.
        RaltaTiaNdcSdk.context = context;
        context.startService(new Intent(context, CollectionRoutinesService.class));
    }

    @Expose
    public static void onCreate(Context context) throws SdkNotInitialisedException {
        // The Jackson check comes first, so a missing dependency throws before any state is
        // stored.
        if (!isJacksonPresent()) {
            System.out.println("Example SDK not initialised properly. Jackson library not present. Have you included it in Gradle?");
            throw new SdkNotInitialisedException("Example SDK not initialised properly. Jackson library not present. Have you included it in Gradle?");
        }
        RaltaTiaNdcSdk.context = context;
        BuildConfig.stethoHelper.initialize(RaltaTiaNdcSdk.context);
        try {
            // First-use errors are logged so that onCreate still completes.
            provisionallyRunFirstUse();
        } catch (Exception e) {
            XLog.e("RaltaTiaNdcSdk", "error in provisionallyRunFirstUse", e);
        }
    }


    private final static String TAG = "RaltaTiaNdcSdk";

    /**
     * Creating a JsonFactory throws NoClassDefFoundError when Jackson is absent; this catches it
     * and returns false.
     */
    private static boolean isJacksonPresent() {
        boolean willDeserialise = false;

        try {
            JsonFactory jsonFactory = new JsonFactory();
            willDeserialise = true;
        } catch (NoClassDefFoundError e) {
            XLog.e(TAG, e);
        } catch (Exception e) {
            XLog.e(TAG, e);
        }

        return willDeserialise;
    }

    /**
     * Cached first-use flag, read from preferences only while it is still null.
     */
    private static Boolean firstUse = null;

    /**
     * On the first run the preference is set to false before the refresh starts, so later
     * processes skip this early refresh; apply() writes it asynchronously.
     */
    private static void provisionallyRunFirstUse() {
        if (firstUse == null) {
            firstUse = Utils.getSharedPreferences(context).getBoolean("ndc_first_use", true);
        }
        if (firstUse) {
            Utils.getSharedPreferences(context).edit().putBoolean("ndc_first_use", false).apply();
            Config.refreshConfigAsync();
        }
    }

    @Expose
    public static void startDataCollection(CollectionRoutinesService.CollectionSpeed collectionSpeed)
            throws SdkNotInitialisedException {

        if (!isJacksonPresent()) {
            System.out.println("Example SDK not initialised properly. Jackson library not present. Have you included it in Gradle?");
            throw new SdkNotInitialisedException("Example SDK not initialised properly. Jackson library not present. Have you included it in Gradle?");
        }

        // NONE turns collection off, and every other value starts the matching collection routine.
        switch (collectionSpeed) {
            case NONE:
                CollectionRoutines.turnOffDataCollection();
                break;
            case STANDARD:
                CollectionRoutines.startStandardDataCollection();
                break;
            case FASTEST:
                CollectionRoutines.startFastestDataCollection();
                break;
            case FASTER:
                CollectionRoutines.startFasterDataCollection();
                break;
            case SLOWER:
                CollectionRoutines.startSlowerDataCollection();
                break;
        }
    }

    @Expose
    public static void startDataCollection() throws SdkNotInitialisedException {
        startDataCollection(
                CollectionRoutinesService.CollectionSpeed.STANDARD
        );
    }

    @Expose
    public static void stopDataCollection() throws SdkNotInitialisedException {
        startDataCollection(
                CollectionRoutinesService.CollectionSpeed.NONE
        );
    }

    @Expose
    public static String getSdkVersionFull() {
        return getSdkVersionCode() + "(" +  getSdkClientCode() + ")";
    }

    @Expose
    public static int getSdkVersionCode() {
        return BuildConfig.versionCode;
    }

    @Expose
    public static String getSdkClientCode() {
        return "AIR";
    }

}
