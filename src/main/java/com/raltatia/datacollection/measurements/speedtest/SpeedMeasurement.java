/*
 * Runs one speed measurement as a queue of tests. startMeasurement builds the queue of latency,
 * download and upload tests, with the static source flags choosing MLab or CDN tests, starts the
 * latency test and returns the result object the tests fill in. Each test reports through the
 * TestListener callbacks: onTestStarted and onTestComplete step the State enum forward, record
 * network changes and start the next queued test, and after the last one the UI listener sees
 * JUST_COMPLETED before finish and completion listeners are notified. abortAll raises a static
 * counter that makes earlier runs ignore later callbacks.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.NetworkTypeUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/***
 * Speed measurement consists of three steps. First latency is measured, then download and upload throughput. This
 * class acts as the controller for those tests and takes care of switching between them and relaying updates
 * to a {@link TestUIListener}
 */
public class SpeedMeasurement extends AbstractFinishListenable implements GenericTest.TestListener, SingleMeasurement {
    private static final String logTag = SpeedMeasurement.class.getSimpleName();

    private static Context appContext = RaltaTiaNdcSdk.context;

    static String downloadUrl = "http://files-a.example/data.zip";
    /**
     * 1 selects MLabTest in startMeasurement and any other value selects the CDN test;
     * SpeedSettingsListener writes 0 or 1.
     */
    static int downloadSource = 0;
    static int uploadSource = 0;

    /**
     * Read once when the class loads. A "speeds" instruction uses the speeds* values and any other
     * name the default* ones; the settings dialog changes only the default* ones.
     */
    static int defaultDownloadConfig = Config.getDefaultDownloadConfig();
    private static int speedsDownloadConfig = Config.getSpeedsDownloadConfig();
    static int defaultUploadConfig = Config.getDefaultUploadConfig();
    private static int speedsUploadConfig = Config.getSpeedsUploadConfig();

    static int downloadSetting = Config.getDownloadSetting();
    static int uploadSetting = Config.getUploadSetting();

    public static final String[] DOWNLOAD_URLS = new String[]{"http://files-a.example/data.zip", "http://files-b.example/data.zip", "http://files-c.example/data.zip"};
    /**
     * Queue of tests still to start: startMeasurement appends three and each is removed from the
     * head as it starts.
     */
    private ArrayList<GenericTest> tests;
    private SpeedMeasurementResult result;
    /**
     * Volatile because startMeasurement and onTestProgress touch it without the lock that guards
     * the other transitions.
     */
    private volatile State state = State.NOT_STARTED;
    /**
     * abortAll() counts up the static total, so it affects every run started before it. A run is
     * aborted once the total differs from the count it saw at its start.
     */
    private static volatile int abortCount = 0;
    private volatile int abortCountAtStart;
    /**
     * A no-op default, so callbacks never need a null check; the second constructor keeps it when
     * passed null.
     */
    private TestUIListener uiListener = new TestUIListener() {
        @Override
        public void onTestResult(SpeedMeasurementResult speedResult, State state) {
        }
    };

    /**
     * Copy-on-write, so notifyCompletionListeners iterates a snapshot even while listeners are
     * being added.
     */
    private List<TestCompletionListener> completionListeners;

    public SpeedMeasurement() {
        tests = new ArrayList<>();
        completionListeners = new CopyOnWriteArrayList<>();
    }

    public SpeedMeasurement(TestUIListener uiListener) {
        this();
        if (uiListener != null) {
            this.uiListener = uiListener;
        }
    }

    public SpeedMeasurementResult startMeasurement(MeasurementInstruction instruction) {
        // Snapshot of the abort total; any abortAll() after this point makes the guards below drop
        // this run's further events.
        abortCountAtStart = abortCount;
        // The errored flags live on the enum constants, which every instance shares, so each run
        // starts by clearing all of them.
        State.clearErrors();
        state = State.NOT_STARTED;
        int downloadConfig = instruction.getName().equals("speeds") ? speedsDownloadConfig : defaultDownloadConfig;
        int uploadConfig = instruction.getName().equals("speeds") ? speedsUploadConfig : defaultUploadConfig;

        // Arguments are the server list, the timeout and the ping count for each endpoint.
        ParallelHttpLatencyTest httpLatencyTest = new ParallelHttpLatencyTest(Config.getLatencyServers(),
                Config.getPingMaxDuration(), Config.getNumPings());
        httpLatencyTest.setTestListener(this);
        tests.add(httpLatencyTest);

        if (downloadSource == 1) {
            MLabTest download = new MLabTest(4);
            download.setTestListener(this);
            tests.add(download);
        } else {
            CdnDownloadTest download = new CdnDownloadTest(downloadConfig, null, downloadSetting);
            download.setTestListener(this);
            tests.add(download);
        }

        if (uploadSource == 1) {
            MLabTest upload = new MLabTest(2);
            upload.setTestListener(this);
            tests.add(upload);
        } else {
            CdnUploadTest upload = new CdnUploadTest(uploadConfig, Config.getUploadServerUrl(), uploadSetting);
            upload.setTestListener(this);
            tests.add(upload);
        }
        // The network types captured here are the baseline that recordNetworkType compares
        // against.
        result = new SpeedMeasurementResult(ConnectionInfo.getActiveNetworkType(), ConnectionInfo.getNetworkType());
        // Latency runs first, and the queue holds download then upload. state is set to
        // PING_RUNNING only after start returns, which overwrites whatever onTestStarted set
        // meanwhile.
        tests.remove(0).start(result);
        state = State.PING_RUNNING;
        return result;
    }

    @Override
    public synchronized void onTestComplete(SpeedMeasurementResult result) {
        // A stale run stops here, before the state moves or another test starts.
        if (abortCount != abortCountAtStart) {
            return;
        }
        // Normal path: latency completes in PING_RUNNING and gives DL_PREPARING, download
        // completes in DL_RUNNING and gives UL_PREPARING, upload completes in UL_RUNNING and gives
        // JUST_COMPLETED. If download completes while still in DL_PREPARING or DL_STARTED, next()
        // lands on DL_STARTED or DL_RUNNING and the check below moves it to UL_PREPARING.
        state = state.next();
        if (state == State.DL_STARTED || state == State.DL_RUNNING) {
            state = State.UL_PREPARING;
        }
        // A completion arriving after JUST_COMPLETED steps to ALREADY_COMPLETED, where next() then
        // stays, so repeated completions are ignored.
        if (state == State.ALREADY_COMPLETED) {
            XLog.w(logTag, "ALREADY_COMPLETED - will return");
            return;
        }
        XLog.d(logTag, "Test complete new status ", state);


        // Each boundary records the network for the sub-test that just ended and for the one about
        // to start.
        if (state == State.DL_PREPARING) {
            recordNetworkType(SpeedMeasurementResult.SubTestType.LATENCY);
            recordNetworkType(SpeedMeasurementResult.SubTestType.DOWNLOAD);
        } else if (state == State.UL_PREPARING) {
            recordNetworkType(SpeedMeasurementResult.SubTestType.DOWNLOAD);
            recordNetworkType(SpeedMeasurementResult.SubTestType.UPLOAD);
        }

        if (tests.size() > 0) {
            GenericTest nextTest = tests.remove(0);
            // If start() reports onTestStarted on this same thread, the reentrant lock lets it
            // advance the state before the UI listener is called with it.
            nextTest.start(result);
            uiListener.onTestResult(result, state);
        } else {
            if (state != State.ALREADY_COMPLETED) {
                state = State.JUST_COMPLETED;
            }
            recordNetworkType(SpeedMeasurementResult.SubTestType.UPLOAD);
            uiListener.onTestResult(result, state);
            onAllTestsCompleted();
        }

    }

    @Override
    public synchronized void onTestStarted(SpeedMeasurementResult result) {
        state = state.next();
        if (state == State.DL_PREPARING || state == State.UL_PREPARING) {
            state = state.next();
        }
        XLog.d(logTag, "Test started new status ", state);
        uiListener.onTestResult(result, state);
        state = state.next();
        XLog.d(logTag, "Test started new status ", state);
    }

    @Override
    public void onTestProgress(SpeedMeasurementResult result) {
        // On abort the queue is cleared and the state reset, so this run cannot start another
        // test.
        if (abortCount != abortCountAtStart) {
            reset();
            return;
        }
        // Progress arriving after the final report is not passed on.
        if (state != State.JUST_COMPLETED) {
            uiListener.onTestResult(result, state);
        }
    }

    @Override
    public synchronized void onTestError(SpeedMeasurementResult result) {
        XLog.d(logTag, "onTestError status ", state);
        // Flags the current enum constant, which every instance shares, until the next
        // clearErrors().
        state.markError();
        switch (state) {
            // A latency error ends the whole measurement: listeners are notified and the queue is
            // cleared, so download and upload never start.
            case PING_RUNNING:
                uiListener.onTestResult(result, state);
                onTestEnd();
                reset();
                break;
            default:
                uiListener.onTestResult(result, state);
                // onTestComplete still applies its abort guard and its state step after the error
                // has been reported.
                onTestComplete(result);
                break;
        }
        // upload and download errors are handled by transitioning to next test
    }

    public static synchronized void abortAll() {
        // Static and synchronized on the class, so concurrent increments are not lost.
        abortCount++;
    }

    private void reset() {
        tests.clear();
        state = State.NOT_STARTED;
    }

    private void onAllTestsCompleted() {
        // An aborted run never reports finish, so its listeners are not called.
        if (abortCount != abortCountAtStart) {
            return;
        }
        XLog.d(logTag, "onAllTestsCompleted");
        onTestEnd();
    }

    private void onTestEnd() {
        XLog.d(logTag, "onTestEnd");
        // The base class's finish listeners are told first, then the completion listeners.
        notifyFinished();
        notifyCompletionListeners();
    }

    @Override
    public void perform(MeasurementInstruction measurementInstruction) {
        startMeasurement(measurementInstruction);
    }

    @Override
    public int getInterval() {
        return 20000;
    }

    @Override
    public Saveable getResult() {
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.SPEED;
    }

    /**
     * next() follows declaration order, so reordering or inserting constants changes every
     * transition.
     */
    public enum State {
        NOT_STARTED,
        PRE_TEST_RUNNING,
        PING_RUNNING,
        DL_PREPARING,
        DL_STARTED,
        DL_RUNNING,
        UL_PREPARING,
        UL_STARTED,
        UL_RUNNING,
        JUST_COMPLETED,
        ALREADY_COMPLETED;

        private static State[] allStates = values();
        boolean errored = false; // set when a test failed in this state

        State next() {
            // Clamped at the last constant: ALREADY_COMPLETED has ordinal 10, and min(11, 10) = 10
            // returns itself.
            return allStates[Math.min(this.ordinal() + 1, allStates.length - 1)];
        }

        public void markError() {
            this.errored = true;
        }

        public static void clearErrors() {
            for (State state : allStates) {
                state.errored = false;
            }
        }
    }

    /**
     * Compares the live network with the types saved when result was created. A changed connection
     * type gives 9. An unchanged mobile connection is scored by its generation at start and now,
     * with 3.5G counted as 3G: the same generation gives 2, 3 or 4 for 2G, 3G or 4G; 2G and 3G
     * give 5, 3G and 4G give 6, 2G and 4G give 7; a current generation outside these gives 8.
     * Example: start on 3.5G and now on 4G gives 6. A non-mobile connection, or a start generation
     * outside these, records nothing.
     */
    public void recordNetworkType(SpeedMeasurementResult.SubTestType testType) {
        int networkConnectionType = ConnectionInfo.getActiveNetworkType();
        int networkType = ConnectionInfo.getNetworkType();

        if (result.getNetworkConnectionType() != networkConnectionType) {
            result.updateMaxUnreliable(9, testType); // the network connection type changed during test
        } else if (networkConnectionType == ConnectivityManager.TYPE_MOBILE) {
            NetworkTypeUtils.Generation previousGeneration = NetworkTypeUtils.getGeneration(result.getNetworkType());
            NetworkTypeUtils.Generation nextGeneration = NetworkTypeUtils.getGeneration(networkType);

            if (previousGeneration == NetworkTypeUtils.Generation.TWO_G) {
                if (nextGeneration == NetworkTypeUtils.Generation.TWO_G) {
                    result.updateMaxUnreliable(2, testType); // 2G -> 2G
                } else if (nextGeneration == NetworkTypeUtils.Generation.THREE_G || nextGeneration == NetworkTypeUtils.Generation.THREE_POINT5_G) {
                    result.updateMaxUnreliable(5, testType); // 2G -> 3G
                } else if (nextGeneration == NetworkTypeUtils.Generation.FOUR_G) {
                    result.updateMaxUnreliable(7, testType); // 2G -> 4G
                } else {
                    result.updateMaxUnreliable(8, testType); // 2G -> unknown
                }
            } else if (previousGeneration == NetworkTypeUtils.Generation.THREE_G || previousGeneration == NetworkTypeUtils.Generation.THREE_POINT5_G) {
                if (nextGeneration == NetworkTypeUtils.Generation.TWO_G) {
                    result.updateMaxUnreliable(5, testType); // 3G -> 2G
                } else if (nextGeneration == NetworkTypeUtils.Generation.THREE_G || nextGeneration == NetworkTypeUtils.Generation.THREE_POINT5_G) {
                    result.updateMaxUnreliable(3, testType); // 3G -> 3G
                } else if (nextGeneration == NetworkTypeUtils.Generation.FOUR_G) {
                    result.updateMaxUnreliable(6, testType); // 3G -> 4G
                } else {
                    result.updateMaxUnreliable(8, testType); // 3G -> unknown
                }
            } else if (previousGeneration == NetworkTypeUtils.Generation.FOUR_G) {
                if (nextGeneration == NetworkTypeUtils.Generation.TWO_G) {
                    result.updateMaxUnreliable(7, testType); // 4G -> 2G
                } else if (nextGeneration == NetworkTypeUtils.Generation.THREE_G || nextGeneration == NetworkTypeUtils.Generation.THREE_POINT5_G) {
                    result.updateMaxUnreliable(6, testType); // 4G -> 3G
                } else if (nextGeneration == NetworkTypeUtils.Generation.FOUR_G) {
                    result.updateMaxUnreliable(4, testType); // 4G -> 4G
                } else {
                    result.updateMaxUnreliable(8, testType); // 4G -> unknown
                }
            }
        }
    }

    public void addCompletionListener(TestCompletionListener listener) {
        completionListeners.add(listener);
    }

    public void notifyCompletionListeners() {
        for (TestCompletionListener listener : completionListeners) {
            listener.onComplete();
        }
    }

    /**
     * Caches the system managers in static fields on first use; every getter calls initManagers,
     * which reads RaltaTiaNdcSdk.context.
     */
    public static class ConnectionInfo {

        private static TelephonyManager telephonyManager;
        private static ConnectivityManager connectivityManager;

        private static void initManagers() {
            telephonyManager = getTelephonyManager();

            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) RaltaTiaNdcSdk.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        }

        static int getNetworkType() {
            initManagers();
            return telephonyManager.getNetworkType();
        }

        static int getActiveNetworkType() {
            initManagers();

            // -1 when there is no active network; against a baseline taken while connected, this
            // counts as a connection-type change.
            int connectionType = -1;

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                connectionType = activeNetworkInfo.getType();
            }

            return connectionType;
        }

        private static TelephonyManager getTelephonyManager() {
            if (telephonyManager != null) {
                return telephonyManager;
            }

            // On API 24 and later the manager is bound to the default data subscription; because
            // it is cached statically, the subscription seen at first use is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                telephonyManager = createSubscriptionTelephonyManager();
            } else {
                telephonyManager = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            return telephonyManager;
        }

        @TargetApi(Build.VERSION_CODES.N)
        private static TelephonyManager createSubscriptionTelephonyManager() {
            TelephonyManager telephonyManager =
                    (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SERVICE);

            int dataSubscription = SubscriptionManager.getDefaultDataSubscriptionId();

            return telephonyManager.createForSubscriptionId(dataSubscription);
        }
    }
}
