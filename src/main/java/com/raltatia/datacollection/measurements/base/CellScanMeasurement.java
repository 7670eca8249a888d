/*
 * Runs a one-shot scan of the cells the telephony service reports and wraps each in a
 * SingleCellScanMeasurementResult. perform replaces the result list, fills it when location
 * permission is granted, hands it to every registered listener, and stores it through
 * MeasurementDatabase when the instruction asks for saving. The results, the telephony manager and
 * the listeners are static, so all instances share them and each perform discards the previous
 * results.
 */
package com.raltatia.datacollection.measurements.base;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.OnMeasurementListener;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.ScanMeasurement;
import com.raltatia.datacollection.utils.PermissionUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class CellScanMeasurement extends AbstractFinishListenable implements ScanMeasurement {
    private static final String TAG = CellScanMeasurement.class.getSimpleName();
    private static List<Saveable> results;
    private static TelephonyManager telephonyManager;
    /**
     * A copy-on-write set lets listeners be added or removed while notifyListeners is iterating.
     */
    static Set<OnMeasurementListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void perform(MeasurementInstruction mi) {
        XLog.d(TAG, "perform()");
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        telephonyManager = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService("phone");
        String networkOperator = telephonyManager.getNetworkOperator();
        String simOperator = telephonyManager.getSimOperator();
        // Fall back to the SIM operator when the network operator is too short to hold an MCC/MNC
        if (networkOperator.length() < 4) {
            networkOperator = simOperator;
        }
        // A fresh list is created before the permission check, so listeners receive an empty list
        // when permission is missing rather than the previous scan.
        results = new CopyOnWriteArrayList<>();
        if (PermissionUtils.hasLocationPermission()) {
            try {
                collectCells(mi, networkOperator);
            } catch (SecurityException e) {
                XLog.logException(TAG, e, "retrieveScanResult() SecurityException - this should not happen.");
            }
        }
        notifyListeners();
        if (mi.isSave()) {
            // getResults also calls notifyFinished, so finish listeners are notified on this path
            // only when saving.
            MeasurementDatabase.getInstance().insertCellScans(getResults());
        }
    }

    private void collectCells(MeasurementInstruction mi, String networkOperator) {
        // Below API 23 the neighbouring-cell API is used; from API 23 getAllCellInfo is used.
        // Either list may be null, which simply adds no results.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            List<NeighboringCellInfo> neighboringCellInfoList = telephonyManager.getNeighboringCellInfo();
            if (neighboringCellInfoList != null) {
                for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfoList) {
                    results.add(new SingleCellScanMeasurementResult(mi, neighboringCellInfo, networkOperator));
                }
            }
        } else {
            List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
            if (allCellInfo != null) {
                for (CellInfo cellInfo : allCellInfo) {
                    results.add(new SingleCellScanMeasurementResult(mi, cellInfo, networkOperator));
                }
            }
        }
    }

    public List<Saveable> getResults() {
        // Notifies finish listeners on every call, not only the first.
        notifyFinished();
        return results;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.CELL_SCAN;
    }

    @Override
    public int getMaxDuration() {
        return 0;
    }

    private void notifyListeners() {
        for (OnMeasurementListener onMeasurementListener : listeners) {
            onMeasurementListener.onMeasurementResults(results);
        }
    }

    @Expose
    public static void addListener(OnMeasurementListener onMeasurementListener) {
        listeners.add(onMeasurementListener);
    }

    @Expose
    public static void removeListener(OnMeasurementListener onMeasurementListener) {
        listeners.remove(onMeasurementListener);
    }
}
