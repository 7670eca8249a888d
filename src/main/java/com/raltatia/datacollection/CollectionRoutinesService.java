/*
 * Turns a routine-method request carried by the start intent into a set of routines registered
 * with RoutineManager, or into their removal. onStartCommand reads the CollectionRoutineMethod
 * extra and dispatches to a private static method. Each start method first saves its speed level
 * through Installation and then calls enableDataCollection with that speed's delay and period.
 * enableDataCollection clears every known routine by name and, if Installation.shouldRunNdc
 * allows, rebuilds them from Config flags. The saved level lets
 * START_DATA_COLLECTION_USING_SAVED_PREF restore the last chosen speed.
 */
package com.raltatia.datacollection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.interrupters.Session;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.CoreMeasurementSession;
import com.raltatia.datacollection.measurements.CoreSpeedMeasurement;
import com.raltatia.datacollection.measurements.CoreWifiScanMeasurement;
import com.raltatia.datacollection.measurements.base.EmptyMeasurement;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.routines.CrashCatcher;
import com.raltatia.datacollection.routines.Routine;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.ScheduleByEvent;
import com.raltatia.datacollection.schedules.ScheduleBySession;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.raltatia.datacollection.sending.DailySendingConfig;
import com.raltatia.datacollection.utils.XLog;

/**
 * Turns measurement collection routines on or off, as requested through {@link CollectionRoutines}.
 */

@Expose
public class CollectionRoutinesService extends Service {

    private static final String logTag = CollectionRoutinesService.class.getSimpleName();

    /**
     * Being static final, these Config values are read once at class initialization, so later
     * Config changes do not reach this class until the process restarts.
     */
    private static final int slowerPeriod = Config.getCorePeriodSlower();
    private static final int standardPeriod = Config.getCorePeriodStandard();
    private static final int fasterPeriod = Config.getCorePeriodFaster();
    private static final int fastestPeriod = Config.getCorePeriodFastest();

    /**
     * standardEnd calls the same Config getter as standardPeriod, and it is the value the standard
     * speed passes as its period.
     */
    private static final int slowerStart = Config.getCoreDelaySlower();
    private static final int standardStart = Config.getCoreDelayStandard();
    private static final int standardEnd = Config.getCorePeriodStandard();
    private static final int fasterStart = Config.getCoreDelayFaster();
    private static final int fastestStart = Config.getCoreDelayFastest();

    /**
     * Delay and period of the "speeds" routine, which do not depend on the chosen speed.
     */
    private static final int deviceBootSpeedStart = Config.getSpeedCellDelay();
    private static final int deviceBootSpeedEnd = Config.getSpeedCellPeriod();

    private static final int wifiSpeedStart = Config.getSpeedWifiDelay();
    private static final int wifiSpeedEnd = Config.getSpeedWifiPeriod();

    /**
     * speedLevel is the number stored through Installation.setCollectionSpeed;
     * startDataCollectionUsingSavedPref maps 1 to 4 back to these constants, so the two must
     * change together.
     */
    public enum CollectionSpeed {
        NONE(0),
        SLOWER(1),
        STANDARD(2),
        FASTER(3),
        FASTEST(4);

        public int speedLevel;

        CollectionSpeed(int speedNr) {
            this.speedLevel = speedNr;
        }
    }

    /**
     * Returning null means clients cannot bind; the service is only driven by startService
     * intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * CrashCatcher is obtained before any intent is handled, so it exists before any routine is
     * built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        CrashCatcher.getInstance();
    }

    public enum CollectionRoutineMethod {
        START_SLOWER_DATA_COLLECTION,
        START_STANDARD_DATA_COLLECTION,
        START_FASTER_DATA_COLLECTION,
        START_FASTEST_DATA_COLLECTION,
        START_DATA_COLLECTION_USING_SAVED_PREF,
        TURN_OFF_DATA_COLLECTION
    }

    /**
     * An intent that is null or lacks the "collection_routine_method" extra is ignored, and the
     * existing routines stay as they are.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.hasExtra("collection_routine_method")) {

            // The key and the enum type must match what CollectionRoutines.dispatchRoutineMethod
            // puts into the intent.
            CollectionRoutineMethod routineMethod = (CollectionRoutineMethod) intent.getSerializableExtra("collection_routine_method");

            switch (routineMethod) {

                case START_SLOWER_DATA_COLLECTION: {
                    startSlowerDataCollection();
                    break;
                }

                case START_STANDARD_DATA_COLLECTION: {
                    startStandardDataCollection();
                    break;
                }

                case START_FASTER_DATA_COLLECTION: {
                    startFasterDataCollection();
                    break;
                }

                case START_FASTEST_DATA_COLLECTION: {
                    startFastestDataCollection();
                    break;
                }

                case START_DATA_COLLECTION_USING_SAVED_PREF: {
                    startDataCollectionUsingSavedPref();
                    break;
                }

                case TURN_OFF_DATA_COLLECTION: {
                    turnOffDataCollection();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed.
        // Persistent state lives in Installation and RoutineManager.
        return START_NOT_STICKY;
    }

    /**
     * The level is saved as 0 before removal, so a later saved-preference start finds no speed and
     * adds nothing. If saving throws, removal is skipped and the error is only logged.
     */
    private static void turnOffDataCollection() {
        try {
            Installation.setCollectionSpeed(CollectionSpeed.NONE.speedLevel);
            removeAllRoutines();
        } catch (Exception e) {
            XLog.error(logTag, "error in turnOffDataCollection", e);
        }
    }

    /**
     * Every name added in enableDataCollection appears here, nine in all. A new routine added
     * there needs its name here too, or turning off and changing speed will not remove it.
     */
    private static void removeAllRoutines() {
        RoutineManager.remove("screen_session");
        RoutineManager.remove("power_session");
        RoutineManager.remove("cells");
        RoutineManager.remove("speeds");
        RoutineManager.remove("speeds_wifi");
        RoutineManager.remove("wifi");
        RoutineManager.remove("daily");
        RoutineManager.remove("calls");
        RoutineManager.remove("in_call");
    }

    /**
     * Example: a stored level of 3 calls startFasterDataCollection, which stores 3 again and
     * enables collection with fasterStart and fasterPeriod.
     */
    private static void startDataCollectionUsingSavedPref() {

        switch (Installation.getCollectionSpeed()) {

            case 1: {
                startSlowerDataCollection();
                break;
            }

            case 2: {
                startStandardDataCollection();
                break;
            }

            case 3: {
                startFasterDataCollection();
                break;
            }

            case 4: {
                startFastestDataCollection();
                break;
            }

            // Level 0 (after turning off) or any unknown value starts nothing and, unlike the
            // start methods, removes nothing either.
            default: {
                break;
            }
        }
    }

    /**
     * Saving the level comes before enabling, so the choice is stored even when shouldRunNdc later
     * blocks collection. Any exception is logged, and routines added before it stay registered.
     */
    private static void startSlowerDataCollection() {

        try {
            Installation.setCollectionSpeed(CollectionSpeed.SLOWER.speedLevel);
            enableDataCollection(slowerStart, slowerPeriod);
        } catch (Exception e) {
            XLog.error(logTag, "error in startSlowerDataCollection", e);
        }
    }

    private static void startStandardDataCollection() {

        try {
            Installation.setCollectionSpeed(CollectionSpeed.STANDARD.speedLevel);
            enableDataCollection(standardStart, standardEnd);
        } catch (Exception e) {
            XLog.error(logTag, "error in startStandardDataCollection", e);
        }
    }

    private static void startFasterDataCollection() {

        try {
            Installation.setCollectionSpeed(CollectionSpeed.FASTER.speedLevel);
            enableDataCollection(fasterStart, fasterPeriod);
        } catch (Exception e) {
            XLog.error(logTag, "error in startFasterDataCollection", e);
        }
    }

    private static void startFastestDataCollection() {

        try {
            Installation.setCollectionSpeed(CollectionSpeed.FASTEST.speedLevel);
            enableDataCollection(fastestStart, fastestPeriod);
        } catch (Exception e) {
            XLog.error(logTag, "error in startFastestDataCollection", e);
        }
    }

    /**
     * Both arguments are passed through unchanged as the second and third SchedulePeriodic
     * arguments of the cells and in-call routines: each speed passes its own core delay and
     * period.
     */
    private static void enableDataCollection(int delay, int period) {

        // Clearing first makes a speed change replace the routines instead of adding a second set
        // under the same names.
        removeAllRoutines();
        // When this check fails, the routines stay removed but the saved speed level is kept.
        if (!Installation.shouldRunNdc(RaltaTiaNdcSdk.context)) {
            XLog.d(logTag, "[config] --- Disabling data collection. ---");
        } else {
            XLog.d(logTag, "[config] --- Enabling data collection. ---");

            // The six core routines are added together; only cells and in_call use the
            // speed-specific delay and period.
            if (Config.isCoreEnabled()) {
                addScreenSessionRoutine("screen_session");
                addCallSessionRoutine("calls");
                addPowerSessionRoutine("power_session");
                addCellsRoutine("cells", delay, period);
                addInCallRoutine("in_call", delay, period);
                addWifiRoutine("wifi");
            }

            if (Config.isSpeedCellEnabled()) {
                addSpeedsRoutine("speeds");
            }

            if (Config.isSpeedWifiEnabled()) {
                addSpeedsWifiRoutine("speeds_wifi");
            }

            // The daily routine is added whenever shouldRunNdc passes, whatever the Config flags
            // say.
            addDailyRoutine();
        }
    }

    private static void addDailyRoutine() {

        // The start offset comes from DailySendingConfig for the current wall-clock time.
        long scheduledTime = DailySendingConfig.getSendTimeOffset(System.currentTimeMillis());

        EmptyMeasurement emptyMeasurement = new EmptyMeasurement();
        // Repeats once a day (86400000 ms) from device boot.
        RoutineManager.addRoutine(Routine.getBuilder().setName("daily").setVersion(1)
                .setPeriodicMeasurement(emptyMeasurement, new SchedulePeriodic(
                        ScheduleManager.Event.DEVICE_BOOT,
                        scheduledTime,
                        86400000L))
                .build());
        // This is the file's only RoutineManager.refresh call. It runs after every other
        // addRoutine in enableDataCollection, because the daily routine is added last.
        RoutineManager.refresh();
    }

    /**
     * A fresh CoreMeasurementSession is tied to the session that Session.get returns for
     * SCREEN_ON; the call and power routines below repeat this pattern for CALL_STARTED and
     * POWER_CONNECTED.
     */
    private static void addScreenSessionRoutine(String routineName) {

        CoreMeasurementSession coreMeasurementSession = new CoreMeasurementSession();
        ScheduleBySession startSchedule = ScheduleBySession.getBuilder()
                .setSession(Session.get(ScheduleManager.Event.SCREEN_ON))
                .build();

        RoutineManager.addRoutine(Routine.getBuilder().setName(routineName).setVersion(1)
                .setSessionMeasurementSchedule(coreMeasurementSession, startSchedule)
                .build());
    }

    private static void addCallSessionRoutine(String routineName) {
        CoreMeasurementSession callMeasurementSession = new CoreMeasurementSession();
        ScheduleBySession startSchedule = ScheduleBySession.getBuilder()
                .setSession(Session.get(ScheduleManager.Event.CALL_STARTED))
                .build();
        RoutineManager.addRoutine(Routine.getBuilder().setName(routineName).setVersion(1)
                .setSessionMeasurementSchedule(callMeasurementSession, startSchedule)
                .build());
    }

    private static void addPowerSessionRoutine(String routineName) {

        CoreMeasurementSession coreMeasurementSession = new CoreMeasurementSession();
        ScheduleBySession startSchedule = ScheduleBySession.getBuilder()
                .setSession(Session.get(ScheduleManager.Event.POWER_CONNECTED))
                .build();
        RoutineManager.addRoutine(Routine.getBuilder().setName(routineName).setVersion(1)
                .setSessionMeasurementSchedule(coreMeasurementSession, startSchedule)
                .build());

    }

    /**
     * Periodic core measurement scheduled from SCREEN_ON with the given delay and period, with the
     * SCREEN_OFF session attached as its interrupter.
     */
    private static void addCellsRoutine(String routineName, int delay, int period) {

        CoreMeasurement coreMeasurement = new CoreMeasurement();
        RoutineManager.addRoutine(Routine.getBuilder().setName(routineName).setVersion(1)
                .setPeriodicMeasurement(coreMeasurement, new SchedulePeriodic(
                        ScheduleManager.Event.SCREEN_ON,
                        delay,
                        period))
                .addInterrupter(Session.get(ScheduleManager.Event.SCREEN_OFF))
                .build());
    }

    /**
     * Same measurement type as cells, but scheduled from CALL_STARTED and interrupted by
     * CALL_ENDED, using the same speed-specific delay and period.
     */
    private static void addInCallRoutine(String routineName, int delay, int period) {

        CoreMeasurement coreMeasurement = new CoreMeasurement();
        RoutineManager.addRoutine(Routine.getBuilder().setName(routineName).setVersion(1)
                .setPeriodicMeasurement(coreMeasurement, new SchedulePeriodic(
                        ScheduleManager.Event.CALL_STARTED,
                        delay,
                        period))
                .addInterrupter(Session.get(ScheduleManager.Event.CALL_ENDED))
                .build());
    }

    /**
     * Scheduled from DEVICE_BOOT with fixed cell-speed timing. The schedule also lists SCREEN_ON,
     * CALL_ENDED, HAS_RECENT_LOCATION and WIFI_DISCONNECTED as required events.
     */
    private static void addSpeedsRoutine(String routineName) {

        CoreSpeedMeasurement coreSpeedMeasurement = new CoreSpeedMeasurement();

        RoutineManager.addRoutine(Routine.getBuilder().setName(routineName).setVersion(1)
                .setPeriodicMeasurement(coreSpeedMeasurement, new SchedulePeriodic(
                        ScheduleManager.Event.DEVICE_BOOT,
                        deviceBootSpeedStart,
                        deviceBootSpeedEnd)
                        .addRequiredEvent(ScheduleManager.Event.SCREEN_ON)
                        .addRequiredEvent(ScheduleManager.Event.CALL_ENDED)
                        .addRequiredEvent(ScheduleManager.Event.HAS_RECENT_LOCATION)
                        .addRequiredEvent(ScheduleManager.Event.WIFI_DISCONNECTED)
                )
                .build());
    }

    /**
     * Mirrors the speeds routine with the Wi-Fi delay and period, and requires SCREEN_ON and
     * WIFI_CONNECTED instead.
     */
    private static void addSpeedsWifiRoutine(String routineName) {

        CoreSpeedMeasurement coreSpeedMeasurement = new CoreSpeedMeasurement();

        RoutineManager.addRoutine(Routine.getBuilder().setName(routineName).setVersion(1)
                .setPeriodicMeasurement(coreSpeedMeasurement, new SchedulePeriodic(
                        ScheduleManager.Event.DEVICE_BOOT,
                        wifiSpeedStart,
                        wifiSpeedEnd)
                        .addRequiredEvent(ScheduleManager.Event.SCREEN_ON)
                        .addRequiredEvent(ScheduleManager.Event.WIFI_CONNECTED)
                )
                .build());
    }

    /**
     * Event-driven rather than periodic: a Wi-Fi scan measurement is tied to
     * SIGNIFICANT_LOCATION_AND_TIME_CHANGE, with the SCREEN_OFF session attached as its
     * interrupter.
     */
    private static void addWifiRoutine(String routineName) {

        ScheduleByEvent wifiHotspotLocationSchedule = ScheduleByEvent.getBuilder()
                .addMeasurementEvent(ScheduleManager.Event.SIGNIFICANT_LOCATION_AND_TIME_CHANGE)
                .build();

        RoutineManager.addRoutine(Routine.getBuilder().setName(routineName).setVersion(1)
                .setMeasurementSchedule(new CoreWifiScanMeasurement(), wifiHotspotLocationSchedule)
                .addInterrupter(Session.get(ScheduleManager.Event.SCREEN_OFF))
                .build());
    }
}
