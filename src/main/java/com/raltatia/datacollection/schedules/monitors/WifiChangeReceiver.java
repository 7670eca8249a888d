package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.XLog;

/**
 * The one receiver behind the Wi-Fi monitors (on, off, connected, disconnected). It listens to the
 * Wi-Fi state and network state broadcasts and hands each one to the matching monitor's receiver.
 * Starting or stopping any of those monitors starts or stops this for all of them.
 */
public class WifiChangeReceiver extends BroadcastReceiver {
    private static WifiChangeReceiver instance;
    private static final String TAG = WifiChangeReceiver.class.getSimpleName();
    /**
     * Static, so all four Wi-Fi monitors share one registration flag.
     */
    private static boolean registered;

    private WifiChangeReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as UNKNOWN and matches neither branch. ENABLING and DISABLING
            // are ignored as well.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                WifiOnReceiver.getInstance().onReceive(context, intent);
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                WifiOffReceiver.getInstance().onReceive(context, intent);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A network state broadcast without network info raises nothing.
            if (networkInfo == null) {
                return;
            }
            // CONNECTING and the other in-between states raise neither event.
            if (networkInfo.isConnected()) {
                WifiConnectedReceiver.getInstance().onReceive(context, intent);
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                WifiDisconnectedReceiver.getInstance().onReceive(context, intent);
            }
        }
    }

    public static WifiChangeReceiver getInstance() {
        if (instance == null) {
            instance = new WifiChangeReceiver();
        }
        return instance;
    }

    public void startMonitoring() {
        XLog.d(TAG, "startMonitoring");
        // One registration serves all four Wi-Fi monitors, so a second start does nothing.
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The shared instance is registered, so stopMonitoring unregisters the same object.
            RaltaTiaNdcSdk.context.registerReceiver(getInstance(), intentFilter);
            registered = true;
        }
    }

    /**
     * A single call stops the events of all four Wi-Fi monitors.
     */
    public void stopMonitoring() {
        if (registered) {
            RaltaTiaNdcSdk.context.unregisterReceiver(instance);
            // Dropping the instance makes the next startMonitoring register a new receiver.
            instance = null;
            registered = false;
        }
    }
}
