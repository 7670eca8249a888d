/*
 * Runs a core measurement and a Wi-Fi scan from one instruction and exposes the scanned rows for
 * upload. perform stamps the instruction time, starts the core measurement, hooks its finish event
 * to this object's own, and then starts the scan, so finishing is reported when the core part
 * ends. The single result comes from the core measurement and the result list from the scan.
 * Upload reads scan rows joined to recent composite rows on TIME, and afterwards the whole scan
 * table is cleared.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;

import com.raltatia.datacollection.measurements.base.WifiScanMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.ScanMeasurement;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;
import java.util.Set;

public class CoreWifiScanMeasurement extends AbstractFinishListenable implements
        HasDbTable, HasRequiredListeners, ScanMeasurement, SingleMeasurement {
    private CoreMeasurement coreMeasurement;


    private WifiScanMeasurement wifiScanMeasurement;

    /**
     * Keeps the 3000 newest composite rows by _id and pairs each with every scan row of exactly
     * the same TIME; getTableName works in a field initializer here because it returns a constant.
     */
    private final String query = "select * from (select * from composite_measurements order by _id desc limit 3000) aaa inner join " + getTableName() + " bbb  on aaa.TIME = bbb.TIME ";

    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        // A new CoreMeasurement answers this, so it works before perform has created
        // coreMeasurement.
        return new CoreMeasurement().getRequiredListeners();
    }

    @Override
    public Saveable getResult() {
        return coreMeasurement.getResult();
    }

    @Override
    public void perform(final MeasurementInstruction instruction) {
        // Stamped before either measurement runs so the composite row and the scan rows share the
        // TIME that the upload query joins on.
        instruction.setInstructionTime(System.currentTimeMillis());
        coreMeasurement = new CoreMeasurement();
        coreMeasurement.perform(instruction);
        coreMeasurement.addFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                notifyFinished();
            }
        });
        wifiScanMeasurement = new WifiScanMeasurement();
        XLog.d("CoreWifiScanMeasurement", "instruction.getTime() ", instruction.getInstructionTime());
        wifiScanMeasurement.perform(instruction);

    }


    @Override
    public int getMaxDuration() {
        // Takes the larger of the core interval and the scan's maximum duration, for example 30000
        // and 10000 give 30000. Both fields are set in perform, so calling this earlier throws
        // NullPointerException.
        return Math.max(coreMeasurement.getInterval(), wifiScanMeasurement.getMaxDuration());
    }

    @Override
    public int getInterval() {
        return getMaxDuration();
    }

    @Override
    public List<Saveable> getResults() {
        return wifiScanMeasurement.getResults();
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.CORE_X_WIFISCAN;
    }

    @Override
    public Database getMeasurementDb() {
        return MeasurementDatabase.getInstance();
    }

    @Override
    public String getTableName() {
        return "wifi_scan";
    }

    @Override
    public Cursor getRowsCursor() {
        return MeasurementDatabase.getInstance().getDatabase().rawQuery(query, null);
    }

    @Override
    public void onRowsSent(int minId, int maxId) {
        // Rows are deleted before the table is reset; both steps ignore the id arguments.
        DbUtils.execSql(MeasurementDatabase.getInstance().getDatabase(), "delete from " + getTableName());
        DbUtils.resetTable(MeasurementDatabase.getInstance(), getTableName());
    }

}
