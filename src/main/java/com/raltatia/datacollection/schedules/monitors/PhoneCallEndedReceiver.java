/*
 * Handles the call-ended broadcast by recording the disconnect cause and message in the shared
 * CallParametersMeasurementResult, then dispatching CALL_ENDED with the received intent. It
 * registers nothing itself. start and stop only delegate to PhoneStateReceiver, the same object
 * the call-started receiver uses.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.raltatia.datacollection.measurements.base.CallParametersMeasurementResult;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.HasManifestReceiver;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.XLog;

public class PhoneCallEndedReceiver extends BroadcastReceiver implements EventMonitor, HasManifestReceiver {
    private static PhoneCallEndedReceiver instance;
    private static final String TAG = PhoneCallEndedReceiver.class.getSimpleName();

    private PhoneCallEndedReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        XLog.d(TAG, "onReceive");
        String ceCode = null;
        String ceMsg = null;
        // On older platforms or with a null intent, both values stay null and are still passed on.
        // The hasExtra check keeps the code null when no cause was sent, instead of turning the 0
        // default into "0".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent != null) {
            // These extra keys are plain strings, so they need no telecom classes at runtime. The
            // platform puts the cause as an int and the message as a string.
            if (intent.hasExtra("android.telecom.extra.CALL_DISCONNECT_CAUSE"))
                ceCode = String.valueOf(intent.getIntExtra("android.telecom.extra.CALL_DISCONNECT_CAUSE", 0));
            // The message is read whether or not a cause is present, and a missing extra yields
            // null.
            ceMsg = intent.getStringExtra("android.telecom.extra.CALL_DISCONNECT_MESSAGE");
        }

        // The values are stored before dispatch, so they are in place when the routine service is
        // asked to start.
        CallParametersMeasurementResult.getInstance().setCeCodeAndMsg(ceCode, ceMsg);
        RoutineManager.startRoutineService(ScheduleManager.Event.CALL_ENDED, intent);
    }

    public static PhoneCallEndedReceiver getInstance() {
        if (instance == null) {
            instance = new PhoneCallEndedReceiver();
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
