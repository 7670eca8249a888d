package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.XLog;

/**
 * The one receiver behind the call monitors. It listens to the phone state broadcast: going off
 * hook starts a call, and going back to idle after that ends it. A call that rings and is never
 * answered starts and ends nothing.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private static PhoneStateReceiver instance;
    private static final String TAG = PhoneStateReceiver.class.getSimpleName();
    private static boolean registered;
    /**
     * Static, so the call state survives stopMonitoring, which drops the instance. A call still in
     * progress when monitoring stops counts as in call on the next start.
     */
    private static boolean inCall;

    private PhoneStateReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        XLog.d(TAG, "onReceive ", state);
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Repeated OFFHOOK broadcasts during one call start it only once.
            if (!inCall) {
                inCall = true;
                // The same intent is passed on, so the call monitors get the phone state extras.
                PhoneCallStartedReceiver.getInstance().onReceive(context, intent);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (inCall) {
                inCall = false;
                PhoneCallEndedReceiver.getInstance().onReceive(context, intent);
            }
        }
    }

    public static PhoneStateReceiver getInstance() {
        if (instance == null) {
            instance = new PhoneStateReceiver();
        }
        return instance;
    }

    public void startMonitoring() {
        XLog.d(TAG, "startMonitoring");
        // Shared by the call-started and call-ended monitors, so a second start does nothing.
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // The shared instance is registered rather than this, so stopMonitoring unregisters
            // the same object.
            RaltaTiaNdcSdk.context.registerReceiver(getInstance(), intentFilter);
            registered = true;
        }
    }

    public void stopMonitoring() {
        if (registered) {
            // Dropping the instance makes the next startMonitoring register a new receiver.
            RaltaTiaNdcSdk.context.unregisterReceiver(instance);
            instance = null;
            registered = false;
        }
    }
}
