/*
 * Starts platform wifi scans, guarded by the CHANGE_WIFI_STATE permission, and turns the scan
 * results into saveable rows. perform records the scan start time with CurrentWifiMeasurement and
 * starts a scan. When the instruction asks to save, it posts a delayed task that calls getResults
 * and inserts the rows through MeasurementDatabase. wifiManager is static and set only in perform,
 * so getResults needs perform to have run first. startScanThrottled is a separate static entry
 * point that keeps its own lastScanTime to drop requests that come too close together.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.ScanMeasurement;
import com.raltatia.datacollection.utils.PermissionUtils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts a wifi scan and, when asked to save, reads the results after getMaxDuration() milliseconds
 * and stores one row per access point.
 */
public class WifiScanMeasurement extends AbstractFinishListenable implements ScanMeasurement {

  private static final String logTag = WifiScanMeasurement.class.getSimpleName();
  private static WifiManager wifiManager;
  private MeasurementInstruction instruction;

  /**
   * Time in milliseconds of the last scan started through startScanThrottled; perform does not
   * update it.
   */
  private static long lastScanTime = 0;

  public static void startScanThrottled(WifiManager wifiMgr) {
    int perm = ContextCompat.checkSelfPermission(RaltaTiaNdcSdk.context,
        android.Manifest.permission.CHANGE_WIFI_STATE);
    if (perm == PackageManager.PERMISSION_GRANTED){
      if (wifiMgr != null) {
        long curtime = System.currentTimeMillis();
        // Scans requested less than 300 ms after the last one are skipped
        if (curtime - lastScanTime > 300) {
          CurrentWifiMeasurement.storeLastScanTime(System.currentTimeMillis());
          wifiMgr.startScan();
          lastScanTime = curtime;
        }
      }
    }
  }

  @Override
  public void perform(MeasurementInstruction instruction) {
    Context context = RaltaTiaNdcSdk.context;
    int perm = ContextCompat.checkSelfPermission(context,
        android.Manifest.permission.CHANGE_WIFI_STATE);
    if (perm == PackageManager.PERMISSION_GRANTED) {
      this.instruction = instruction;
      wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

      CurrentWifiMeasurement.storeLastScanTime(System.currentTimeMillis());
      wifiManager.startScan();

      if (instruction.isSave()) {
        // Read and store the results once the scan delay has passed
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            List<Saveable> results = getResults();
            MeasurementDatabase.getInstance().insertWifiScans(results);
          }
        }, getMaxDuration());
      }
    }
  }

  public List<Saveable> getResults() {
    List<Saveable> results = new CopyOnWriteArrayList<>();
    List<ScanResult> scanResults = null;

    // Results are read only when PermissionUtils allows it. A SecurityException is logged and
    // handled as if no results came back.
    if (PermissionUtils.hasPermission()) {
      try {
        scanResults = wifiManager.getScanResults();
      } catch (SecurityException se) {
        XLog.e(logTag, se,
            "retrieveScanResult() SecurityException - this should not happen.");
        scanResults = null;
      }
    }

    // notifyFinished runs whenever the platform returned a list, even an empty one. When the list
    // is null, no listener is notified.
    if (scanResults != null) {
      for (ScanResult result : scanResults) {
        results.add(new SingleWifiScanMeasurementResult(instruction, result));
      }
      notifyFinished();
    }

    return results;
  }

  @Override
  public int getMaxDuration() {
    // Also serves as the delay, in milliseconds, before perform reads and saves the results.
    return 1000;
  }

  @Override
  public MeasurementManager.MeasurementClass getMeasurementClass() {
    return MeasurementManager.MeasurementClass.WIFI_SCAN;
  }
}
