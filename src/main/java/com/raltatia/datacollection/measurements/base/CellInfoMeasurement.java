/*
 * Reads TelephonyManager.getAllCellInfo into CellInfoMeasurementResult objects, for the default
 * manager through perform or for each given SIM manager through performMultiSim. Both paths share
 * loadCellInfo and need location permission and API level 17 or above. The default manager and the
 * per-SIM map are static, getResult falls back to that map when perform has not run, and both
 * getters call notifyFinished.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.MultiSimMeasurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.PermissionUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellInfoMeasurement extends AbstractFinishListenable implements MultiSimMeasurement, SingleMeasurement {

    private final static String TAG = CellInfoMeasurement.class.getSimpleName();

    private CellInfoMeasurementResult result;

    /**
     * Static, so per-SIM results are shared by all instances and last until the next
     * performMultiSim call.
     */
    private static Map<TelephonyManager, Saveable> resultsByManager = new HashMap<>();
    private static TelephonyManager telephonyManager;

    @Override
    public void perform(MeasurementInstruction ins) {
        XLog.d(TAG, "perform()");

        // getTelephonyManager must run here first, because the next step reads the static field
        // directly and it stays null until this call sets it.
        result = new CellInfoMeasurementResult(getTelephonyManager());

        // SDK_INT above JELLY_BEAN means at least JELLY_BEAN_MR1, the level named on loadCellInfo;
        // on older devices the result stays empty.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
            loadCellInfo(telephonyManager, result);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean loadCellInfo(TelephonyManager telephonyManager, CellInfoMeasurementResult result) {

        boolean hasResults = false;
        // Without location permission nothing is queried and false is returned.
        if (PermissionUtils.hasLocationPermission()) {
            List<CellInfo> array = null;
            try {
                // The parameter shadows the static field, so multi-SIM calls query each SIM's own
                // manager.
                array = telephonyManager.getAllCellInfo();
            } catch (SecurityException e) {
                XLog.logException(TAG, e, "didSetAllCellInfo() SecurityException - this should not happen.");
            }
            // A null or empty list counts as no result and leaves the passed result unchanged.
            if (array != null && array.size() > 0)
                hasResults = true;

            if (array != null && array.size() > 0) {
                result.updateFromCellInfo(array);
            }
        }
        return hasResults;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.CURRENT_CELL_LOC;
    }

    @Override
    public int getInterval() {
        return 0;
    }

    private boolean hasResults(){
        return !(resultsByManager == null || resultsByManager.isEmpty());
    }

    private TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager =
                    (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService
                            (Context
                                    .TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    @Override
    public Saveable getResult() {

        // Only when perform has not set result: takes the default manager's entry from the last
        // performMultiSim, which is null if that manager was not in the list.
        if (result == null && hasResults()){
            result = (CellInfoMeasurementResult) resultsByManager.get(getTelephonyManager());
        }

        notifyFinished();
        return result;

    }

    @Override
    public void performMultiSim(MeasurementInstruction instruction, List<TelephonyManager> telephonyManagerList) {

        // Clearing first drops entries for managers absent from this call.
        resultsByManager.clear();

        for (TelephonyManager telephonyManager : telephonyManagerList) {

            CellInfoMeasurementResult
                    measurementResult = new CellInfoMeasurementResult(telephonyManager);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) loadCellInfo
                    (telephonyManager, measurementResult);

            resultsByManager.put(telephonyManager, measurementResult);
        }
    }

    @Override
    public Map<TelephonyManager, Saveable> getResultsBySim() {
        notifyFinished();
        // Returns the static map itself, so a later performMultiSim changes what callers hold.
        return resultsByManager;
    }
}
