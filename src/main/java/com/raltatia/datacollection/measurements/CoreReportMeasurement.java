/*
 * Runs a core measurement as a report. The inner CoreMeasurement gets a copy of the instruction
 * with saving turned off. When it finishes and the caller's instruction asks for saving, its
 * result is combined with a report result and the routine name, then inserted into the reports
 * table. If the sending config lists this class, a send task starts at once. Finish listeners are
 * notified either way. For sending, the code reads the newest rows through getRowsCursor and
 * deletes each sent id range in onRowsSent. getResult and getInterval need perform to have run
 * first, since coreMeasurement is null until then.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.ReportMeasurementResult;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.sending.SendSingleDb;
import com.raltatia.datacollection.sending.SendingConfig;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.Set;

public class CoreReportMeasurement extends AbstractFinishListenable implements HasDbTable, HasRequiredListeners, SingleMeasurement {

    private static final String TAG = CoreReportMeasurement.class.getSimpleName();
    static final String TABLE_NAME = "reports";
    private CoreMeasurement coreMeasurement;
    private ReportMeasurementResult reportResult = new ReportMeasurementResult();
    /**
     * Hands at most 3000 rows to the sender, newest _id first.
     */
    String selectQuery = "select * from " + TABLE_NAME + " order by " + BaseColumns._ID + " desc limit 3000";

    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        // A throwaway CoreMeasurement answers this, so the required listeners are known before
        // perform creates the real one.
        return new CoreMeasurement().getRequiredListeners();
    }

    @Override
    public Saveable getResult() {
        return coreMeasurement.getResult();
    }

    @Override
    @Expose
    public void perform(final MeasurementInstruction instruction) {
        // The copy has saving off, so the inner measurement stores nothing of its own. Saving is
        // decided only by the caller's instruction in the finish listener.
        final MeasurementInstruction internalInstruction = new MeasurementInstruction(instruction);
        internalInstruction.setSave(false);

        coreMeasurement = new CoreMeasurement();
        coreMeasurement.perform(internalInstruction);
        // The time is stamped on the caller's instruction, not on the copy handed to the inner
        // measurement.
        instruction.setInstructionTime(System.currentTimeMillis());

        coreMeasurement.addFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                if (instruction.isSave()) {

                    // The builder keys its parts by class. The report result and the core result
                    // therefore sit side by side unless both are the same class.
                    CoreReportMeasurementResult result =
                            CoreReportMeasurementResult.builder()
                                    .addSaveable(reportResult)
                                    .addSaveable(coreMeasurement.getResult())
                                    .setName(instruction.getName())
                                    .build();

                    CoreReportDatabase.getInstance().insertReport(result);

                    // Immediate sending happens only for classes that SendingConfig marks. Other
                    // classes wait for whatever sends this table on a schedule.
                    if (SendingConfig.getInstance().isCoreXClass(getMeasurementClass()))
                        new SendSingleDb.SendSingleDbTask(getMeasurementClass(), CoreReportMeasurement.this, (MeasurementDb) getMeasurementDb(), SendSingleDb.SendSchedule.IMMEDIATE).execute();
                }

                // Runs whether or not the result was saved, so finish listeners fire on every
                // completed run.
                notifyFinished();
            }
        });
    }

    @Override
    public int getInterval() {
        return coreMeasurement.getInterval();
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.CORE_X_REPORT;
    }

    @Override
    public Database getMeasurementDb() {
        return CoreReportDatabase.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Cursor getRowsCursor() {
        return CoreReportDatabase.getInstance().getDatabase().rawQuery(selectQuery, null);
    }

    @Override
    public void onRowsSent(int minId, int maxId) {
        // Both bounds are inclusive: minId 5 and maxId 9 delete rows 5 through 9.
        DbUtils.execSql(CoreReportDatabase.getInstance().getDatabase(), "delete from " +
                getTableName() + " where " + BaseColumns._ID + ">=" + minId + " AND " + BaseColumns._ID + "<=" + maxId);
    }
}
