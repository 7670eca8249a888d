/*
 * Runs a speed test together with a core measurement, a public IP lookup and a location lookup.
 * The three helpers get a copy of the instruction with saving off. When the speed test completes
 * and the caller's instruction asks for saving, one speed row is built and stored per SIM result.
 * Each row combines the speed result, that SIM's core result and the IP result. Completion
 * listeners and the immediate sender run only in that saving case, while finish listeners always
 * run. A static flag keeps runs from overlapping across instances, and rows that have been sent
 * are deleted and the table reset.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurement;
import com.raltatia.datacollection.measurements.speedtest.TestCompletionListener;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.sending.SendSingleDb;
import com.raltatia.datacollection.sending.SendingConfig;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@Expose
public class CoreSpeedMeasurement extends AbstractFinishListenable implements HasDbTable, HasRequiredListeners, SingleMeasurement {

    private static final String TAG = CoreSpeedMeasurement.class.getSimpleName();
    /**
     * Shared by every instance. It is set at the start of perform and cleared only in onComplete,
     * so a test that never completes blocks every later run that is not manual.
     */
    private static boolean testRunning = false;
    static final String TABLE_NAME = "speed";
    private CoreMeasurement coreMeasurement;
    private SpeedMeasurement speedMeasurement;
    private PublicIpMeasurement publicIpMeasurement;
    private LocationMeasurement locationMeasurement;
    private CoreSpeedMeasurementResult result;
    String selectQuery = "select * from " + TABLE_NAME + " order by " + BaseColumns._ID + " desc limit 3000";
    /**
     * Copy-on-write, so notifyListeners can iterate while listeners are added or removed without a
     * concurrent-modification error.
     */
    private List<TestCompletionListener> completionListeners = new CopyOnWriteArrayList<>();

    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        return new CoreMeasurement().getRequiredListeners();
    }

    @Override
    public Saveable getResult() {
        return result;
    }

    @Override
    @Expose
    public void perform(final MeasurementInstruction instruction) {
        // While a test runs, a routine named "manual" aborts all speed tests and goes on. Any
        // other routine returns without notifying finish listeners.
        if (testRunning) {
            XLog.d(TAG, "Test already running");

            if (instruction.getName().equals("manual")) {
                SpeedMeasurement.abortAll();
            } else {
                return;
            }
        }

        testRunning = true;

        final MeasurementInstruction internalInstruction = new MeasurementInstruction(instruction);
        internalInstruction.setSave(false);

        coreMeasurement = new CoreMeasurement();
        // From API 24 (N) the core measurement runs per SIM; older devices use the single-SIM
        // perform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            coreMeasurement.performMultiSim(internalInstruction, null);
        } else {
            coreMeasurement.perform(internalInstruction);
        }

        publicIpMeasurement = new PublicIpMeasurement();
        publicIpMeasurement.perform(internalInstruction);

        locationMeasurement = new LocationMeasurement();
        locationMeasurement.perform(internalInstruction);

        instruction.setInstructionTime(System.currentTimeMillis());

        // The speed test reports progress to the UI listener carried by the caller's instruction.
        speedMeasurement = new SpeedMeasurement(instruction.getUiListener());

        // Results are saved once the speed test completes
        speedMeasurement.addCompletionListener(new TestCompletionListener() {
            @Override
            public void onComplete() {
                testRunning = false;
                XLog.d(TAG, "onComplete");
                if (instruction.isSave()) {
                    // Stores one row per SIM result. The result field ends up holding the row
                    // built for the last SIM in the map's iteration order.
                    for (Saveable coreResult : coreMeasurement.getResultsBySim().values()) {

                        ((GenericMeasurementResult)coreResult).setName(instruction.getName());

                        LocationMeasurementResult locationResult = (LocationMeasurementResult) locationMeasurement.getResult();

                        // A fresh location replaces the one in the core result only when it exists
                        // and its latitude is not exactly 0.0. Otherwise the core result's own
                        // location is kept.
                        if (locationResult.getLocation() != null && locationResult.getLocation().getLatitude() != 0.0) {
                            XLog.d(TAG, "Replace location with a new value");
                            ((GenericMeasurementResult)coreResult).putSubResult(LocationMeasurementResult.class, locationResult);
                        }

                        result = CoreSpeedMeasurementResult.newBuilder()
                                .addSubResult(speedMeasurement.getResult())
                                .addSubResult(coreResult)
                                .addSubResult(publicIpMeasurement.getResult())
                                .build();

                        XLog.d(TAG, "Saving speed measurement");
                        CoreSpeedDatabase.getInstance().insertSpeed(result);
                    }

                    // completionListeners is notified only when saving is on.
                    notifyListeners();

                    if (SendingConfig.getInstance().isCoreXClass(getMeasurementClass())) {
                        new SendSingleDb.SendSingleDbTask(
                                getMeasurementClass(),
                                CoreSpeedMeasurement.this,
                                (MeasurementDb) getMeasurementDb(),
                                SendSingleDb.SendSchedule.IMMEDIATE
                        ).execute();
                    }
                }

                // Runs on every completion, saved or not, after testRunning has been cleared.
                notifyFinished();
            }
        });

        // The completion listener is registered before the test starts, so onComplete always has
        // its handler.
        speedMeasurement.perform(instruction);
    }

    @Override
    public int getInterval() {
        // Uses the longer of the two intervals: core 60 and speed 300 give 300. Calling this
        // before perform throws, because both fields are still null.
        return Math.max(coreMeasurement.getInterval(), speedMeasurement.getInterval());
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.CORE_X_SPEED;
    }

    @Override
    public Database getMeasurementDb() {
        return CoreSpeedDatabase.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Cursor getRowsCursor() {
        return CoreSpeedDatabase.getInstance().getDatabase().rawQuery(selectQuery, null);
    }

    @Override
    public void onRowsSent(int minId, int maxId) {
        // Deletes the sent inclusive _id range, then has DbUtils reset the table, which the report
        // measurement does not do.
        DbUtils.execSql(CoreSpeedDatabase.getInstance().getDatabase(), "delete from " +
                getTableName() + " where " + BaseColumns._ID + ">=" + minId + " AND " + BaseColumns._ID + "<=" + maxId);
        DbUtils.resetTable(CoreSpeedDatabase.getInstance(), getTableName());
    }

    public void notifyListeners() {
        for (TestCompletionListener listener : completionListeners) {
            listener.onComplete();
        }

    }
}
