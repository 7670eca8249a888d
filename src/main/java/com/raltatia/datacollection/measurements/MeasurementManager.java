/*
 * Runs measurements described by MeasurementInstruction objects: execute starts a background
 * thread per instruction, prepares a Looper on it, performs the measurement there and keeps the
 * loop running until the measurement reports it has finished, when a one-shot finish listener
 * quits the loop and the thread ends. The MeasurementClass enum maps each measurement name to an
 * implementation class and lazily creates one instance per constant, which every instruction
 * resolved through that constant shares. The enum also implements the measurement interfaces
 * itself by delegating to that instance, so a constant can stand in wherever a measurement is
 * expected. startSession instead drives session measurements directly on the caller's thread, and
 * SessionPoint marks an instruction as the start or end of a session.
 */
package com.raltatia.datacollection.measurements;

import android.os.Looper;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.AppDataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.BatteryMeasurement;
import com.raltatia.datacollection.measurements.base.CallInOutMeasurement;
import com.raltatia.datacollection.measurements.base.CallParametersMeasurement;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurement;
import com.raltatia.datacollection.measurements.base.CellScanMeasurement;
import com.raltatia.datacollection.measurements.base.CurrentWifiMeasurement;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.DeviceOnOffMeasurement;
import com.raltatia.datacollection.measurements.base.HasRecentLocationMeasurement;
import com.raltatia.datacollection.measurements.base.HumidityMeasurement;
import com.raltatia.datacollection.measurements.base.LightMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.OrientationMeasurement;
import com.raltatia.datacollection.measurements.base.PermissionMeasurement;
import com.raltatia.datacollection.measurements.base.PowerConnectedMeasurement;
import com.raltatia.datacollection.measurements.base.PressureMeasurement;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.base.ScreenMeasurement;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurement;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;
import com.raltatia.datacollection.measurements.base.SignificantMotionMeasurementStrategy;
import com.raltatia.datacollection.measurements.base.StepOccurredMeasurementStrat;
import com.raltatia.datacollection.measurements.base.SubscriptionMeasurement;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurement;
import com.raltatia.datacollection.measurements.base.TimeMeasurement;
import com.raltatia.datacollection.measurements.base.WifiConnectedMeasurement;
import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurement;
import com.raltatia.datacollection.measurements.base.WifiScanMeasurement;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurement;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionMeasurement;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.XLog;

/**
 * Entry point of this package. Performs measurements from their instructions, each on its own
 * background thread with a looper that is stopped once the measurement has finished.
 */
public class MeasurementManager {


    public static void execute(final MeasurementInstruction instruction) {
        // Instructions without a measurement, such as copies made by the copy constructor or the
        // empty instruction, start no thread at all.
        final Measurement measurement = instruction.getMeasurement();
        if (measurement != null && measurement != MeasurementClass.EMPTY && measurement != MeasurementClass.DAILY) {

            Runnable measurementTask = new Runnable() {
                @Override
                public void run() {
                    // The Looper is prepared before the measurement runs so that handlers and
                    // callbacks created during perform attach to this thread's message queue.
                    Looper.prepare();

                    runMeasurement(instruction);

                    // Blocks here, dispatching messages, until the finish listener registered in
                    // runMeasurement calls quit; without that call the thread would never end.
                    Looper.loop();
                }
            };
            Thread measurementThread = new Thread(measurementTask);
            // Every measurement thread gets this same name, so threads cannot be told apart by
            // name alone.
            measurementThread.setName("MEASUREMENT_THREAD");
            measurementThread.start();
        }

    }

    /**
     * Runs on the measurement thread between Looper.prepare and Looper.loop. Multi-SIM
     * measurements go through performMultiSim with a null second argument, all others through
     * perform; afterwards the measurement is cast to FinishListenable, so an implementation that
     * does not implement it makes this method throw ClassCastException.
     */
    private static void runMeasurement(final MeasurementInstruction instruction) {

        XLog.d("MeasurementManager", "run name ", instruction.getName());
        XLog.d("MeasurementManager", "run measurement ", instruction.getMeasurement().getMeasurementClass());
        XLog.d("MeasurementManager", "run instruction time ", instruction.getInstructionTime());

        final Measurement measurement;
        // Tests the runtime class of the stored measurement; an enum constant such as
        // MeasurementClass.SPEED has the runtime class MeasurementClass, which is not a
        // MultiSimMeasurement, so it always takes the perform branch and delegates from there.
        if (MultiSimMeasurement.class.isAssignableFrom(instruction.getMeasurement().getClass())) {
            MultiSimMeasurement multiSimMeasurement = (MultiSimMeasurement) instruction.getMeasurement();
            measurement = multiSimMeasurement;
            multiSimMeasurement.performMultiSim(instruction, null);
        } else {
            measurement = instruction.getMeasurement();

            measurement.perform(instruction);
        }

        // Captures the looper prepared on this thread in execute, so the callback quits this
        // thread's loop whichever thread ends up calling it.
        final Looper looper = Looper.myLooper();

        ((FinishListenable) measurement).addFinishListener(new OnFinishListener() {
                                                         // One-shot listener: on the first finish it quits
                                                         // the loop and unregisters itself, so later finishes
                                                         // of the same shared measurement instance no longer
                                                         // reach this thread's ended looper.
                                                         @Override
                                                         public void onFinish() {
                                                             // Guards against quitting the main looper, which
                                                             // would stop the UI thread's message loop if
                                                             // runMeasurement were ever reached from there.
                                                             if (looper != Looper.getMainLooper()) {
                                                                 looper.quit();
                                                             }
                                                             ((FinishListenable) measurement).removeFinishListener(this);
                                                         }
                                                     }
        );
    }

    /**
     * Start a session measurement or session-end a started one.
     */
    public static void startSession(MeasurementInstruction instruction) {
        // Throws ClassCastException when the instruction's measurement is not a
        // SessionMeasurement; unlike execute, the session starts on the caller's thread with no
        // looper thread of its own.
        SessionMeasurement sessionMeasurement = ((SessionMeasurement) instruction.getMeasurement());
        sessionMeasurement.start(instruction);
    }

    /**
     * The possible measurement classes that we're able to execute, each mapped to the
     * implementation class that is instantiated on first use.
     */
    @Expose
    public enum MeasurementClass implements FinishListenable, Measurement, SessionMeasurement, SingleMeasurement {
        @Expose
        EMPTY(null),
        CORE(CoreMeasurement.class),
        CORE_SESSION(CoreMeasurementSession.class),
        CORE_X_REPORT(CoreReportMeasurement.class),
        CORE_X_WIFISCAN(CoreWifiScanMeasurement.class),
        CORE_X_SPEED(CoreSpeedMeasurement.class),
        CALL_IN_OUT(CallInOutMeasurement.class),
        /**
         * Like EMPTY, DAILY has no implementation class: execute skips both, perform does nothing
         * for them and getMeasurement returns null.
         */
        DAILY(null),
        TIME(TimeMeasurement.class),
        DATA_USAGE(DataUsageMeasurement.class),
        APP_DATA_USAGE(AppDataUsageMeasurement.class),
        SIGNAL_STRENGTH(SignalStrengthMeasurement.class),
        CURRENT_CELL_LOC(CellInfoMeasurement.class),
        CURRENT_WIFI(CurrentWifiMeasurement.class),
        PRESSURE(PressureMeasurement.class),
        LIGHT(LightMeasurement.class),
        SIGNIFICANT_MOTION(SignificantMotionMeasurementStrategy.class),
        STEP_OCCURRED(StepOccurredMeasurementStrat.class),
        SCREEN_ON_OFF(ScreenMeasurement.class),
        LOCATION(LocationMeasurement.class),
        UI(UiMeasurement.class),
        WIFI_ON_OFF(WifiOnOffMeasurement.class),
        WIFI_CONNECTED(WifiConnectedMeasurement.class),
        WIFI_SCAN(WifiScanMeasurement.class),
        SERVICE_STATE(ServiceStateMeasurement.class),
        CALL_PARAMETERS(CallParametersMeasurement.class),
        HUMIDITY(HumidityMeasurement.class),
        PERMISSION_MEASUREMENT(PermissionMeasurement.class),
        TEMPERATURE(TemperatureMeasurement.class),
        BATTERY(BatteryMeasurement.class),
        @Expose
        SPEED(SpeedMeasurement.class),
        DEVICE_ON_OFF(DeviceOnOffMeasurement.class),
        CHECK_HAS_RECENT_LOCATION(HasRecentLocationMeasurement.class),
        POWER_ON_OFF(PowerConnectedMeasurement.class),
        CELL_SCAN(CellScanMeasurement.class),
        PUBLIC_IP(PublicIpMeasurement.class),
        SUBSCRIPTION(SubscriptionMeasurement.class),
        ORIENTATION(OrientationMeasurement.class),;

        /**
         * One implementation instance per constant, created on first need and then reused by every
         * instruction and call going through this constant; it stays null for EMPTY and DAILY.
         */
        Measurement measurement;
        /**
         * The same object as measurement under its FinishListenable type; addFinishListener and
         * removeFinishListener use it without instantiating first, so they rely on an earlier call
         * having done so, as perform does before runMeasurement registers its listener.
         */
        FinishListenable finishListenable;

        final Class<? extends Measurement> measurementClass;

        <T extends Measurement> MeasurementClass(Class<T> measurementClass) {
            this.measurementClass = measurementClass;
        }

        // EMPTY and DAILY have no implementation to instantiate
        private boolean ensureInstantiated() {

            if (!(this == EMPTY) && !(this == DAILY)) {
                try {
                    if (measurement == null) {
                        XLog.log("MeasurementManager", "measurementType ", measurementClass);
                        // newInstance needs an accessible no-argument constructor: a private one
                        // raises IllegalAccessException, an abstract class or a missing
                        // constructor InstantiationException, and both are rethrown as
                        // IllegalStateException. The cast on the next line throws
                        // ClassCastException for implementations that are not FinishListenable.
                        measurement = measurementClass.newInstance();
                        finishListenable = (FinishListenable) measurement;
                    }
                } catch (InstantiationException e) {
                    XLog.log("MeasurementManager", e, "checkInstantiated() InstantiationException");
                    throw new IllegalStateException("Could not retrieve measurement");
                } catch (IllegalAccessException e) {
                    XLog.log("MeasurementManager", e, "checkInstantiated() IllegalAccessException");
                    throw new IllegalStateException("Have you made the constructor for this measurement private?");
                }
            }
            // Returns true in every case that does not throw, including EMPTY and DAILY, which
            // leave measurement null.
            return true;


        }

        @Expose
        public Measurement getMeasurement() {
            ensureInstantiated();
            return measurement;
        }

        public Class getImplementationClass() {
            return measurementClass;
        }


        @Override
        public void perform(MeasurementInstruction instruction) {
            // EMPTY and DAILY have no measurement to perform.
            if (!(this == EMPTY) && !(this == DAILY)) {
                ensureInstantiated();
                measurement.perform(instruction);
            }
        }

        @Override
        public int getType() {
            ensureInstantiated();
            return measurement.getType();
        }

        @Override
        public void addFinishListener(OnFinishListener listener) {
            finishListenable.addFinishListener(listener);
        }

        @Override
        public void removeFinishListener(OnFinishListener listener) {
            finishListenable.removeFinishListener(listener);
        }

        @Override
        public void start(MeasurementInstruction instruction) {
            ensureInstantiated();
            SessionMeasurement sessionMeasurement = (SessionMeasurement) measurement;
            sessionMeasurement.start(instruction);
        }

        @Override
        public Saveable getResult() {
            // Does not instantiate: if no earlier call has created the implementation, measurement
            // is null, neither check matches and the exception below is thrown. An implementation
            // that is both a session and a single measurement is treated as a session.
            if (measurement instanceof SessionMeasurement) {
                return ((SessionMeasurement) measurement).getResult();
            } else if (measurement instanceof SingleMeasurement) {
                return ((SingleMeasurement) measurement).getResult();
            } else {
                throw new IllegalStateException("We've tried to receive a single result for something that does not have one (perhaps it is a ScanMeasurement)");
            }
        }

        @Override
        public MeasurementClass getMeasurementClass() {
            // Returns the constant itself, so for example
            // MeasurementClass.UI.getMeasurementClass() is MeasurementClass.UI.
            return this;
        }

        @Override
        public int getInterval() {
            ensureInstantiated();
            // Throws ClassCastException when the implementation is not a SingleMeasurement.
            return ((SingleMeasurement) measurement).getInterval();
        }
    }

    public static enum SessionPoint {
        /**
         * MeasurementInstruction chooses START when its session string is "1" and END for any
         * other non-empty value; each point carries the short suffix returned by getAbbreviation.
         */
        START("_a"), END("_b");
        final String abbreviation;

        SessionPoint(String abbreviation) {
            this.abbreviation = abbreviation;
        }

        public String getAbbreviation() {
            return abbreviation;
        }
    }
}
