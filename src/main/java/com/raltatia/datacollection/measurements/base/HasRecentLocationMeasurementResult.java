/*
 * A result that adds no columns when saved and turns the age of the last known location into a
 * schedule event.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.location.Location;
import android.text.format.DateUtils;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class HasRecentLocationMeasurementResult implements Saveable {

  private Boolean enabled = true;

  @Override public ContentValues saveTo(ContentValues values) {
    return values;
  }

  @Override public ScheduleManager.Event getEvent() {
    // A fix taken at time T still counts as recent at T plus 600000 milliseconds and lacks recency
    // one millisecond later. A null location always means the recent location is lacking.
    Location lastResult = LocationMeasurementResult.getLastResult();
    // A location counts as recent for ten minutes
    if (lastResult == null ||
        System.currentTimeMillis() > lastResult.getTime() + 10 * DateUtils.MINUTE_IN_MILLIS) {
      return ScheduleManager.Event.LACKS_RECENT_LOCATION;
    }
    return ScheduleManager.Event.HAS_RECENT_LOCATION;
  }
}
