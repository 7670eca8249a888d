/*
 * Dispatches HAS_RECENT_LOCATION to RoutineManager, at most once, when CheckHasLocationMonitor
 * reports a recent location. start and stop set the enabled gate and also switch the shared
 * location check on or off.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class HasLocationMonitor implements EventMonitor {
    private static HasLocationMonitor instance;

    private static final String TAG = HasLocationMonitor.class.getSimpleName();
    private static boolean fired = false;
    private static boolean enabled = false;

    public static void fire() {
        // fired is set before dispatch and nothing here clears it, so after the first event later
        // calls return early, even across stop and start. Calls made before start are dropped
        // without setting it.
        if (fired || !enabled) {
            return;
        }
        fired = true;
        RoutineManager.startRoutineService(ScheduleManager.Event.HAS_RECENT_LOCATION, new Intent());
    }

    @Override
    public void start() {
        enabled = true;
        CheckHasLocationMonitor.getInstance().start();
    }

    @Override
    public void stop() {
        enabled = false;
        CheckHasLocationMonitor.getInstance().stop();
    }

    public HasLocationMonitor() { instance = this; }

    public static HasLocationMonitor getInstance() {
        if (instance == null) {
            instance = new HasLocationMonitor();
        }
        return instance;
    }
}
