/*
 * Combines six wrapped measurements into one result for UI listeners. Each perform forwards the
 * instruction to every wrapped measurement, records the performing instance and reschedules a
 * single delayed refresh on a Handler. When the refresh runs it gathers the non-null sub-results
 * into one result named after the latest instruction, sends it to every registered listener, then
 * fires the finish notification of each instance that performed since the previous refresh. The
 * wrapped measurements, instruction, result, pending performers and listeners are all static, so
 * every instance shares them.
 */
package com.raltatia.datacollection.measurements;

import android.os.Handler;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurement;
import com.raltatia.datacollection.measurements.base.CurrentWifiMeasurement;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurement;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;
import com.raltatia.datacollection.measurements.base.SubscriptionMeasurement;
import com.raltatia.datacollection.measurements.base.WifiConnectedMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.OnMeasurementListener;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.XLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The measurement to provide the data that a UI wants. It's a wrapper around other
 * measurements, collecting their results after a delay and passing them on to its listeners.
 */
@Expose
public class UiMeasurement extends AbstractFinishListenable implements HasRequiredListeners, SingleMeasurement {

    /**
     * Created once at class load and shared by all instances; it must stay declared above
     * refreshInterval, whose initializer iterates over it.
     */
    private static final SingleMeasurement[] measurements = new SingleMeasurement[]{
            new SignalStrengthMeasurement(),
            new CellInfoMeasurement(),
            new CurrentWifiMeasurement(),
            new WifiConnectedMeasurement(),
            new ServiceStateMeasurement(),
            new SubscriptionMeasurement()
    };
    private static GenericMeasurementResult result;
    /**
     * Every instance that performed since the last refresh; the refresh notifies each of them.
     */
    private static Set<UiMeasurement> pendingPerformers = new CopyOnWriteArraySet<>();
    private static MeasurementInstruction instruction;

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class and
     * throws if that thread has none; refresh then always runs on that thread.
     */
    private static Handler handler = new Handler();
    private static Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Computed once at class load, from the largest getInterval of the wrapped measurements; later
     * changes to their intervals do not move it.
     */
    private static long refreshInterval = computeRefreshInterval();
    /**
     * Package-visible and copy-on-write, so listeners added or removed during a notification do
     * not disturb the loop in progress; adding the same listener twice keeps a single entry.
     */
    static Set<OnMeasurementListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void perform(MeasurementInstruction i) {
        UiMeasurement.instruction = i;
        for (SingleMeasurement measurement : measurements) {
            measurement.perform(i);
        }

        // A pending refresh is replaced, so repeated performs inside the interval refresh once.
        pendingPerformers.add(this);
        handler.removeCallbacks(refreshTask);
        // Example: with a 5000 ms interval, performs at 0 ms and 3000 ms give one refresh at 8000
        // ms; if both came from one instance it is notified once, because the set holds it once.
        handler.postDelayed(refreshTask, refreshInterval);
    }

    private static void refresh() {
        if (instruction == null) {
            throw new IllegalStateException("Was perform not called?");
        }

        GenericMeasurementResult.Builder builder = CoreMeasurementResult.newBuilder();
        for (SingleMeasurement measurement : measurements) {
            // Wrapped measurements that have no result yet are left out of the combined result
            // rather than added as null.
            if (measurement.getResult() != null) {
                builder.addSubResult(measurement.getResult());
            }
        }

        // The name comes from the most recent instruction performed by any instance, since
        // instruction is shared.
        result = builder.setName(instruction.getName()).build();
        UiMeasurement.notifyListeners();
        // Each performer is removed before its finish notification; the copy-on-write set lets the
        // loop remove entries while walking a snapshot, and a perform arriving meanwhile stays
        // pending for the next refresh.
        for (UiMeasurement performer : pendingPerformers) {
            pendingPerformers.remove(performer);
            performer.notifyFinished();
        }
    }

    @Override
    public Saveable getResult() {
        // Reading the result also fires this instance's finish notification; before the first
        // refresh the shared result is null.
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.UI;
    }

    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        // Collected into a HashSet, so a monitor required by several wrapped measurements appears
        // once when the instances compare equal.
        Set<ContinuousMonitor> monitors = new HashSet<>();
        for (SingleMeasurement measurement : measurements) {
            if (measurement instanceof HasRequiredListeners) {
                monitors.addAll(((HasRequiredListeners) measurement).getRequiredListeners());
            }
        }

        XLog.d("UiMeasurement", "Nr required listeners ", monitors.size());

        return monitors;
    }

    @Override
    public int getInterval() {
        // Returns the refresh interval; -1 only when there are no wrapped measurements.
        return UiMeasurement.computeRefreshInterval();
    }

    private static int computeRefreshInterval() {
        // Starting from -1 and keeping the maximum, wrapped intervals of 1000, 5000 and 2000 would
        // give 5000.
        int interval = -1;
        for (SingleMeasurement measurement : measurements) {
            interval = Math.max(interval, measurement.getInterval());
        }

        return interval;
    }

    private static void notifyListeners() {
        for (OnMeasurementListener l : listeners) {
            // Every listener receives the same shared result object, built by the refresh that
            // just ran.
            l.onMeasurement(result);
        }
    }

    @Expose
    public static void addListener(OnMeasurementListener listener) {
        listeners.add(listener);
    }

    @Expose
    public static void removeListener(OnMeasurementListener l) {
        listeners.remove(l);
    }
}
