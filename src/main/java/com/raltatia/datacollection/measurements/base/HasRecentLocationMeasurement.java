/*
 * A single measurement whose perform creates a new HasRecentLocationMeasurementResult and logs the
 * call. That result's event depends on how old the last known location is. getResult notifies
 * finish listeners before returning the result, and returns null if perform has not run. The
 * interval is zero.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.utils.XLog;

public class HasRecentLocationMeasurement extends AbstractFinishListenable
    implements SingleMeasurement {

  private static final String TAG = HasRecentLocationMeasurement.class.getSimpleName();

  private HasRecentLocationMeasurementResult result;

  @Override public void perform(MeasurementInstruction mi) {
    // Recency is not checked here but in the result's getEvent, so it is judged when the event is
    // read, not when perform runs.
    result = new HasRecentLocationMeasurementResult();
    XLog.d(TAG, "perform()");
  }

  @Override public Saveable getResult() {
    notifyFinished();
    return result;
  }

  @Override public MeasurementManager.MeasurementClass getMeasurementClass() {
    return MeasurementManager.MeasurementClass.CHECK_HAS_RECENT_LOCATION;
  }

  @Override public int getInterval() {
    return 0;
  }
}
