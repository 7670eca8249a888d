/*
 * Turns a call-started broadcast into a CALL_STARTED routine dispatch and passes the received
 * intent through unchanged. It keeps no state of its own. start and stop hand monitoring to
 * PhoneStateReceiver, so each start or stop here reaches the same object that the call-ended
 * receiver drives.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.XLog;

public class PhoneCallStartedReceiver extends BroadcastReceiver implements EventMonitor, HasManifestReceiver {
    private static PhoneCallStartedReceiver instance;
    private static final String TAG = PhoneCallStartedReceiver.class.getSimpleName();

    /**
     * The constructor is private, so in code getInstance is the only way to build one. It creates
     * the singleton lazily on the first call.
     */
    private PhoneCallStartedReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        XLog.d(TAG, "onReceive");
        RoutineManager.startRoutineService(ScheduleManager.Event.CALL_STARTED, intent);
    }

    public static PhoneCallStartedReceiver getInstance() {
        if (instance == null) {
            instance = new PhoneCallStartedReceiver();
        }
        return instance;
    }

    @Override
    public void start() {
        XLog.d(TAG, "startMonitoring");
        PhoneStateReceiver.getInstance().startMonitoring();
    }

    @Override
    public void stop() {
        PhoneStateReceiver.getInstance().stopMonitoring();
    }

}
