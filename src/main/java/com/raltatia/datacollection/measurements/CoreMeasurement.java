/*
 * Runs a fixed set of sensor, radio and device sub-measurements together. It waits for the slowest
 * one's interval, then gathers their results into one composite, which may be saved to the
 * composite table and is pushed to static measurement listeners and then to finish listeners.
 * perform or performMultiSim starts every sub-measurement and posts a delayed finish step, and
 * that step reads the sub-results, so a perform call must come first. Static lastTimestamp and
 * lastRoutineName, shared by all instances, keep a reading whose time and routine name repeat the
 * last saved one from being saved again. For upload, getRowsCursor reads rows and onRowsSent folds
 * the sent rows into aggregates before deleting them.
 */
package com.raltatia.datacollection.measurements;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.AppDataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.BatteryMeasurement;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurement;
import com.raltatia.datacollection.measurements.base.CurrentWifiMeasurement;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.HumidityMeasurement;
import com.raltatia.datacollection.measurements.base.LightMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.OrientationMeasurement;
import com.raltatia.datacollection.measurements.base.PermissionMeasurement;
import com.raltatia.datacollection.measurements.base.PressureMeasurement;
import com.raltatia.datacollection.measurements.base.ScreenMeasurement;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurement;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;
import com.raltatia.datacollection.measurements.base.SignificantMotionMeasurementStrategy;
import com.raltatia.datacollection.measurements.base.StepOccurredMeasurementStrat;
import com.raltatia.datacollection.measurements.base.SubscriptionMeasurement;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurement;
import com.raltatia.datacollection.measurements.base.TimeMeasurement;
import com.raltatia.datacollection.measurements.base.TimeMeasurementResult;
import com.raltatia.datacollection.measurements.base.WifiConnectedMeasurement;
import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.OnMeasurementListener;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.MultiSimUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Expose
public class CoreMeasurement extends AbstractFinishListenable implements MultiSimMeasurement,
        SingleMeasurement, HasDbTable, HasRequiredListeners {

    private MeasurementInstruction instruction;
    private GenericMeasurementResult result;
    private Map<TelephonyManager, Saveable> resultsBySim;

    /**
     * Every perform starts all of these sub-measurements. The finish steps walk them in this
     * order, and getInterval takes the largest interval among them.
     */
    private final SingleMeasurement measurements[] = new SingleMeasurement[]{
            new LocationMeasurement(),
            new ScreenMeasurement(),
            new TimeMeasurement(),
            new SignalStrengthMeasurement(),
            new PressureMeasurement(),
            new LightMeasurement(),
            new TemperatureMeasurement(),
            new HumidityMeasurement(),
            new CellInfoMeasurement(),
            new CurrentWifiMeasurement(),
            new WifiConnectedMeasurement(),
            new ServiceStateMeasurement(),
            new BatteryMeasurement(),
            new OrientationMeasurement(),
            new SignificantMotionMeasurementStrategy(),
            new StepOccurredMeasurementStrat(),
            new SubscriptionMeasurement(),
            new WifiOnOffMeasurement(),
            new DataUsageMeasurement(),
            new PermissionMeasurement(),
            new AppDataUsageMeasurement()
    };

    /**
     * These two fields describe the last reading that passed the duplicate check and, being
     * static, span every CoreMeasurement instance. A reading is a repeat only when both its time
     * and its routine name match them.
     */
    private static String lastRoutineName = "";
    private static long lastTimestamp = 0; // To be able to check for duplicates
    /**
     * Static, so these listeners receive composites from any instance. The copy-on-write set
     * allows a listener to remove itself inside onMeasurement, which CoreMeasurementSession's
     * one-shot listener does.
     */
    private static Set<OnMeasurementListener> measurementListeners = new CopyOnWriteArraySet<>();
    private static final String TAG = CoreMeasurement.class.getSimpleName();

    private String query;

    public CoreMeasurement() {
        // Upload reads the newest 3000 rows first, in descending _id order.
        query = "select * from " + getTableName() + " order by _id desc limit 3000";
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        this.instruction = instruction;
        for (SingleMeasurement measurement : measurements) {
            measurement.perform(instruction);
        }

        // A Handler made this way binds to the calling thread's Looper, so perform must run on a
        // thread that has one. The finish step then runs on that thread after getInterval
        // milliseconds.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishMeasurement();
            }
        }, getInterval());
    }

    private void finishMeasurement() {
        // finishMeasurement depends on the instruction stored by perform for its name and its save
        // flag.
        if (instruction == null) {
            throw new IllegalStateException("Was perform not called?");
        }
        GenericMeasurementResult.Builder builder = CoreMeasurementResult.newBuilder();
        for (SingleMeasurement measurement : measurements) {
            // A sub-measurement with no result is left out of the composite rather than stored as
            // null.
            if (measurement.getResult() != null) {
                builder.addSubResult(measurement.getResult());
            }
        }
        result = builder.setName(instruction.getName()).build();

        if (instruction.isSave()) {
            // The time sub-result supplies the timestamp that duplicate detection compares with
            // the last saved reading.
            long timestamp = ((TimeMeasurementResult) result.getSubResult(TimeMeasurementResult.class)).getTime();

            // Check for duplication and make sure readings aren't too close together in time
            boolean sufficientTime = timestamp != lastTimestamp || !instruction.getName().equals(lastRoutineName);
            // For example, a "calls" reading at time 1000 that follows a saved "calls" reading at
            // 1000 is skipped. A "wifi" reading at 1000, or a "calls" reading at 1001, is saved,
            // because only exact equality of both values counts as a repeat.
            if (!sufficientTime) {
                XLog.d(TAG, "Insufficient time between readings");
            } else {
                XLog.d(TAG, "OK: sufficient time!");
            }

            if (sufficientTime) {
                // The last-reading state advances only when a row is saved. Readings with isSave
                // false never touch it.
                lastTimestamp = timestamp;
                lastRoutineName = instruction.getName();

                MeasurementDatabase.getInstance().insertComposite(result);
            }
        }

        // Measurement listeners and then finish listeners fire whether or not the reading was
        // saved.
        notifyListeners();

        notifyFinished();
    }

    // region multiSim measurements

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void performMultiSim(MeasurementInstruction instruction, List<TelephonyManager> phones) {
        // The telephony managers are refreshed here. The finish step reads the list again without
        // refreshing, so it uses this same list.
        MultiSimUtils.refreshTelephonyManagers();
        List<TelephonyManager> telephonyManagers = MultiSimUtils.getTelephonyManagers();

        this.instruction = instruction;
        for (SingleMeasurement measurement : measurements) {
            // Sub-measurements that support several SIMs measure every telephony manager. The
            // others take one reading that is shared by all SIMs.
            if (MultiSimMeasurement.class.isAssignableFrom(measurement.getClass())) {
                ((MultiSimMeasurement) measurement).performMultiSim(instruction, telephonyManagers);
            } else {
                measurement.perform(instruction);
            }
        }

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishMultiSimMeasurement();
            }
        }, getInterval());
    }

    /**
     * Builds one SIM's composite. Multi-SIM sub-measurements give their entry for this phone, and
     * single ones give the same shared result for every phone. Absent entries are dropped.
     */
    private GenericMeasurementResult collectResult(TelephonyManager phone) {
        GenericMeasurementResult.Builder builder = CoreMeasurementResult.newBuilder();

        builder.setName(instruction.getName());
        for (SingleMeasurement measurement : measurements) {
            Saveable subResult;
            if (MultiSimMeasurement.class.isAssignableFrom(measurement.getClass())) {
                subResult = ((MultiSimMeasurement) measurement).getResultsBySim().get(phone);
            } else {
                subResult = measurement.getResult();
            }
            if (subResult != null) {
                builder.addSubResult(subResult);
            }
        }
        return builder.build();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void finishMultiSimMeasurement() {
        if (instruction == null) {
            throw new IllegalStateException("Was perform not called?");
        }

        resultsBySim = new HashMap<>();
        List<TelephonyManager> telephonyManagers = MultiSimUtils.getTelephonyManagers();
        // The first SIM's composite supplies the one timestamp used for duplicate detection across
        // the whole multi-SIM reading. An empty manager list makes get(0) throw
        // IndexOutOfBoundsException.
        GenericMeasurementResult firstResult = collectResult(telephonyManagers.get(0));
        long timestamp = ((TimeMeasurementResult) firstResult.getSubResult(TimeMeasurementResult.class)).getTime();

        // Check for duplication and make sure readings aren't too close together in time
        boolean sufficientTime = timestamp != lastTimestamp || !instruction.getName().equals(lastRoutineName);
        if (!sufficientTime) {
            XLog.d(TAG, "Insufficient time between readings");
        } else {
            XLog.d(TAG, "OK: sufficient time!");
        }

        // Unlike the single-SIM path, the last-reading state advances here even when the reading
        // is a repeat or isSave is false.
        lastTimestamp = timestamp;
        lastRoutineName = instruction.getName();

        // the first SIM's result becomes the default result
        boolean defaultSet = false;
        for (TelephonyManager phone : telephonyManagers) {
            GenericMeasurementResult simResult = collectResult(phone);
            resultsBySim.put(phone, simResult);
            // Each SIM gets its own row, so one reading saves as many rows as there are SIMs; as on
            // the single-SIM path, a duplicate reading is not saved but listeners still fire.
            if(instruction.isSave() && sufficientTime) {
                MeasurementDatabase.getInstance().insertComposite(simResult);
            }
            if(!defaultSet) {
                defaultSet = true;
                result = simResult;
            }
        }
        // Measurement listeners receive only the default result, which is the first SIM's
        // composite. The per-SIM composites stay available through getResultsBySim.
        notifyListeners();
        notifyFinished();
    }

    @Override
    public Map<TelephonyManager, Saveable> getResultsBySim() {
        // Until a multi-SIM finish has run, this builds and caches a one-entry map. Its key is the
        // default telephony manager from the SDK context, and its value is the current result,
        // which is still null if no measurement has finished.
        if (resultsBySim == null) {
            resultsBySim = new HashMap<>();
            TelephonyManager telephonyManager = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SERVICE);
            resultsBySim.put(telephonyManager, result);
        }
        return resultsBySim;
    }

    // endregion multiSim measurements

    @Override
    public Saveable getResult() {
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.CORE;
    }

    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        XLog.d(TAG, "getRequiredListeners");
        Set<ContinuousMonitor> requiredListeners = new HashSet<>();
        for (SingleMeasurement measurement : measurements) {
            if (measurement instanceof HasRequiredListeners) {
                XLog.d(TAG, "HasRequiredListeners");
                requiredListeners.addAll(((HasRequiredListeners) measurement).getRequiredListeners());
            }
        }
        XLog.d(TAG, "Nr required listeners ", requiredListeners.size());
        return requiredListeners;
    }

    @Override
    public int getInterval() {

        // The finish delay is the longest sub-measurement interval. For example, intervals of
        // 1000, 5000 and 2000 give 5000, so even the slowest sub-measurement gets its full time.
        int v = -1;
        for (SingleMeasurement measurement : measurements) {
            v = Math.max(v, measurement.getInterval());
        }
        return v;
    }

    @Override
    public Database getMeasurementDb() {
        return MeasurementDatabase.getInstance();
    }

    @Override
    public String getTableName() {
        return "composite_measurements";
    }

    @Override
    public Cursor getRowsCursor() {
        // Runs the newest-3000 query built in the constructor. The caller owns the returned Cursor
        // and must close it.
        return MeasurementDatabase.getInstance().getDatabase().rawQuery(query, null);
    }

    @Override
    public void onRowsSent(int first, int last) {
        // Aggregate tables are updated for the sent id range first, and then the rows with ids
        // from first to last inclusive are deleted.
        MeasurementDatabase.getInstance().updateAggregateDbs(MeasurementDatabase.getInstance().getDatabase(), first, last);
        DbUtils.execSql(MeasurementDatabase.getInstance().getDatabase(), "delete from " + getTableName()
                + " where _id<=" + last + " and _id>=" + first);
    }

    private void notifyListeners() {
        for (OnMeasurementListener listener : measurementListeners) {
            // Every listener gets the same default composite object.
            listener.onMeasurement(result);
        }
    }

    @Expose
    public static void addListener(OnMeasurementListener listener) {
        // Set semantics make a second registration of the same listener a no-op.
        measurementListeners.add(listener);
    }

    @Expose
    public static void removeListener(OnMeasurementListener onMeasurementListener) {
        measurementListeners.remove(onMeasurementListener);
    }
}
