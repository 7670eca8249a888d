/*
 * Records a session measurement. At the start point it takes a core composite reading and inserts
 * it as a new session row. At the end point it takes another reading, adds call parameters and
 * updates that session. Each perform runs a fresh CoreMeasurement without saving and registers a
 * static CoreMeasurement listener, which handles the next composite reported by any instance and
 * then removes itself. For the "calls" routine, an end reading whose service state is out of
 * service or emergency only is also reported to static call-drop listeners.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;
import android.telephony.ServiceState;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.CallParametersMeasurement;
import com.raltatia.datacollection.measurements.base.CallParametersMeasurementResult;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurementResult;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.OnMeasurementListener;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionMeasurement;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CoreMeasurementSession extends AbstractFinishListenable implements SessionMeasurement,
        HasRequiredListeners, HasDbTable {
    private static final String TAG = CoreMeasurementSession.class.getSimpleName();

    /**
     * Static, so call drops from every session instance go to the same listeners.
     */
    static Set<OnMeasurementListener> callDropListeners = new CopyOnWriteArraySet<>();

    /**
     * Upload reads the newest 1500 rows, in descending _id order.
     */
    String uploadQuery = "select * from " + this.getTableName() +
            " order by _id desc limit 1500";

    @Override
    public void perform(final MeasurementInstruction instruction) {
        if (!instruction.hasSession()) {
            throw new IllegalArgumentException("Session MeasurementInstruction required, but you " +
                    "have me a non-session measurement");
        }
        CoreMeasurement core = new CoreMeasurement();
        // Turning off saving on the caller's instruction object keeps the core composite out of
        // the composite table. The composite is stored only through the session database calls
        // below.
        instruction.setSave(false);
        core.perform(instruction);

        // core.perform only posts its finish step, so this listener, registered right after on the
        // same thread, is in place before that composite is delivered. It takes the first
        // composite any instance reports.
        CoreMeasurement.addListener(new OnMeasurementListener() {
            @Override
            public void onMeasurementResults(List<Saveable> savables) {
            }

            @Override
            public void onMeasurement(Saveable savable) {
                GenericMeasurementResult compositeResult = (GenericMeasurementResult) savable;
                compositeResult.setName(instruction.getName());
                // Any session point other than START is handled as an end point.
                if (instruction.getSessionPoint() == MeasurementManager.SessionPoint.START) {
                    XLog.d(TAG, "insertStartValue");
                    CoreMeasurementSessionDatabase.getInstance().insertSession(compositeResult);
                } else {
                    XLog.d(TAG, "insertEndValue");
                    // Call parameters are measured only at the end point and stored together with
                    // the end composite by updateSession.
                    CallParametersMeasurement callParametersMeasurement = new CallParametersMeasurement();
                    callParametersMeasurement.perform(instruction);
                    CallParametersMeasurementResult result = (CallParametersMeasurementResult)
                            callParametersMeasurement.getResult();
                    CoreMeasurementSessionDatabase.getInstance().updateSession(compositeResult, result);

                    // Drop detection runs only when the routine name is exactly "calls".
                    boolean isCallRoutine = instruction.getName().equals("calls");
                    if (isCallRoutine) {
                        XLog.d(TAG, "Call ended");
                        ServiceStateMeasurementResult serviceStateResult = (ServiceStateMeasurementResult)
                                compositeResult.getSubResult(ServiceStateMeasurementResult.class);
                        try {
                            // A missing service-state sub-result or field value throws
                            // NullPointerException while being read or unboxed. The catch then
                            // skips the drop check, and the session still finishes.
                            int state = (int) serviceStateResult.getFieldValue(ServiceStateMeasurementResult.SaveableField.SS_STATE);
                            if (state == ServiceState.STATE_OUT_OF_SERVICE || state == ServiceState.STATE_EMERGENCY_ONLY) {
                                XLog.d(TAG, "Call probably dropped");
                                notifyCallDrop(compositeResult);
                            }
                        } catch (NullPointerException e) {
                            XLog.e(TAG, e, "Service state probably null");
                        }
                    } else {
                        XLog.d(TAG, "Wasn't due to call");
                    }
                    // Finish listeners fire only after an end point. A start point finishes
                    // nothing.
                    CoreMeasurementSession.this.notifyFinished();
                }
                // Removing itself after one composite makes the listener one-shot. The
                // copy-on-write set allows this during notification.
                CoreMeasurement.removeListener(this);
            }
        });
    }

    @Override
    public int getInterval() {
        // Uses a fresh CoreMeasurement's interval, which is its longest sub-measurement interval.
        return new CoreMeasurement().getInterval();
    }

    @Override
    public Saveable getResult() {
        // No result is kept here, because composites go straight to the session database through
        // the listener.
        return null;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.CORE_SESSION;
    }

    @Override
    public void start(MeasurementInstruction instruction) {
        CoreMeasurementSessionDatabase.getInstance().markSessionInterrupted(instruction);
    }

    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        return new CoreMeasurement().getRequiredListeners();
    }

    @Override
    public Database getMeasurementDb() {
        return CoreMeasurementSessionDatabase.getInstance();
    }

    @Override
    public String getTableName() {
        return "composite_measurement_sessions";
    }

    @Override
    public Cursor getRowsCursor() {
        XLog.d(TAG, "getDataForUpload");
        return CoreMeasurementSessionDatabase.getInstance().getDatabase().rawQuery(uploadQuery, null);
    }

    @Override
    public void onRowsSent(int firstId, int lastId) {
        XLog.d(TAG, "onMeasurementsUploaded");
        // Deletes ids from firstId to lastId inclusive. Unlike CoreMeasurement, no aggregate
        // tables are updated first.
        DbUtils.execSql(
                CoreMeasurementSessionDatabase.getInstance().getDatabase(),
                "delete from " + getTableName() + " where _id>=" + firstId + " AND _id<=" + lastId);
    }

    private void notifyCallDrop(GenericMeasurementResult compositeResult) {
        // Each call-drop listener receives the end composite, not the call-parameter result.
        for (OnMeasurementListener listener : callDropListeners) {
            listener.onMeasurement(compositeResult);
        }
    }

    @Expose
    public static void addCallDropListener(OnMeasurementListener listener) {
        callDropListeners.add(listener);
    }

    @Expose
    public static void removeCallDropListener(OnMeasurementListener onMeasurementListener) {
        callDropListeners.remove(onMeasurementListener);
    }
}
