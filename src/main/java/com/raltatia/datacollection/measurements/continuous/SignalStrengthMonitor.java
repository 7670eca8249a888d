package com.raltatia.datacollection.measurements.continuous;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;
import com.raltatia.datacollection.utils.MultiSimUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for signal strength events and passes them to the SignalStrengthMeasurement
 */
public class SignalStrengthMonitor implements ContinuousMonitor {
  private static final String logTag = SignalStrengthMonitor.class.getSimpleName();

  private static SignalStrengthMonitor instance;

  /**
   * One listener per telephony manager, kept so stop() can unregister them.
   */
  private Map<TelephonyManager, PhoneStateListener> listeners;
  private List<TelephonyManager> telephonyManagers;

  /**
   * Only set on devices below API 24.
   */
  private static TelephonyManager telephonyManager;

  private SignalStrengthMonitor() {
    listeners = new HashMap<>();
  }

  public static SignalStrengthMonitor getInstance() {
    if (instance == null) {
      instance = new SignalStrengthMonitor();
    }

    return instance;
  }

  /**
   * From API 24 one manager per SIM is listened to; before that only the default one.
   */
  @Override
  public void start() {
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      telephonyManagers = MultiSimUtils.getTelephonyManagers();
    } else {
      // Below API 24 only the default telephony manager is used
      telephonyManagers = new ArrayList<>();
      telephonyManager = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(
          Context.TELEPHONY_SERVICE);
      telephonyManagers.add(telephonyManager);
    }

    registerListeners(telephonyManagers);
  }

  /**
   * Based on the telephonyManager, create listeners for events of SignalStrength change
   * and put those listeners in the private field "listeners" so we can remove them later
   *
   * @param telephonyManagers The (possibly multiple) telephony managers on the current device
   */
  private void registerListeners(List<TelephonyManager> telephonyManagers) {
    for (TelephonyManager telephonyManager : telephonyManagers) {
      PhoneStateListener listener = createListener(telephonyManager);
      // LISTEN_SIGNAL_STRENGTHS makes onSignalStrengthsChanged fire for this manager.
      telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
      // these listeners are removed again in stop()
      listeners.put(telephonyManager, listener);
    }
  }

  /**
   * A PhoneStateListener is the callback for some particular telephony manager.
   */
  private PhoneStateListener createListener(final TelephonyManager telephonyManager) {
    // The listener captures its manager so each strength update is attributed to the right SIM.
    return new PhoneStateListener() {
      @Override
      public void onSignalStrengthsChanged(SignalStrength ss) {
        SignalStrengthMeasurement.updateStrength(ss, telephonyManager);
      }
    };
  }

  /**
   * Passing LISTEN_NONE unregisters the listener; the map entries are left in place.
   */
  @Override
  public void stop() {
    if (telephonyManagers != null) {
      for (TelephonyManager telephonyManager : telephonyManagers) {
        // Remove all the listeners
        PhoneStateListener listener = listeners.get(telephonyManager);
        if (listener != null) {
          telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
      }
    }
  }
}
