/*
 * Runs a recent-location measurement on demand and routes the outcome to exactly one of two event
 * monitors: a HAS_RECENT_LOCATION result goes to HasLocationMonitor.fire, and any other result
 * goes to LacksLocationMonitor.fire. The static monitoring flag gates the check, and start and
 * stop switch it. Both of those monitors call start and stop here, so stopping either one turns
 * the check off for both.
 */
package com.raltatia.datacollection.schedules.monitors;

import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.base.HasRecentLocationMeasurement;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class CheckHasLocationMonitor implements EventMonitor {
    private static CheckHasLocationMonitor instance;

    private static final String TAG = CheckHasLocationMonitor.class.getSimpleName();
    private static boolean monitoring = false;

    public void checkLocation() {
        if (!monitoring) {
            return;
        }
        HasRecentLocationMeasurement locationMeasurement = new HasRecentLocationMeasurement();
        locationMeasurement.perform(MeasurementInstruction.empty());

        // Any event other than HAS_RECENT_LOCATION, including none at all, counts as lacking a
        // location.
        if (locationMeasurement.getResult().getEvent() == ScheduleManager.Event.HAS_RECENT_LOCATION) {
            HasLocationMonitor.fire();
        } else {
            LacksLocationMonitor.fire();
        }
    }

    @Override
    public void start() {
        monitoring = true;
    }

    @Override
    public void stop() {
        monitoring = false;
    }

    public CheckHasLocationMonitor() { instance = this; }

    public static CheckHasLocationMonitor getInstance() {
        if (instance == null) {
            instance = new CheckHasLocationMonitor();
        }
        return instance;
    }
}
