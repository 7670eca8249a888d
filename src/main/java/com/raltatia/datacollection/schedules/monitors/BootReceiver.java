package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.CollectionRoutines;
import com.raltatia.datacollection.CollectionRoutinesService;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.XLog;

/**
 * Declared in the manifest for BOOT_COMPLETED. After a boot no alarm is left, so collection is
 * restarted at the saved speed and DEVICE_BOOT is raised, which refreshes the routines and
 * schedules the periodic ones again. The manifest also lists it for com.raltatia.IS_DATA_COLLECTOR,
 * which only marks this app as a collector for Installation.shouldRunNdc.
 */
public class BootReceiver extends BroadcastReceiver implements EventMonitor, HasManifestReceiver {
    private static BootReceiver instance;
    private static final String TAG = BootReceiver.class.getSimpleName();

    /**
     * The system builds the manifest receiver with this constructor, and it becomes the shared
     * instance.
     */
    public BootReceiver() { instance = this; }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent and every other action, including the collector marker, do nothing.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        XLog.d(TAG, "onReceive");
        // The restart of collection is dispatched first, and DEVICE_BOOT is raised after it.
        CollectionRoutines.dispatchRoutineMethod(
                CollectionRoutinesService.CollectionRoutineMethod.START_DATA_COLLECTION_USING_SAVED_PREF);
        RoutineManager.startRoutineService(ScheduleManager.Event.DEVICE_BOOT, intent);
    }

    /**
     * Every construction, including the system's, replaces the shared instance, so this returns
     * the most recently built receiver.
     */
    public static BootReceiver getInstance() {
        if (instance == null) {
            instance = new BootReceiver();
        }
        return instance;
    }

    /**
     * The manifest receiver stays enabled: a boot must always bring collection back, so starting
     * and stopping the monitor change nothing.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
