package com.raltatia.datacollection.measurements.continuous;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurement;
import com.raltatia.datacollection.utils.MultiSimUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for service state changes and passes them to the ServiceStateMeasurement.
 */
public class ServiceStateMonitor implements ContinuousMonitor {
  /**
   * Listeners are kept per telephony manager so stop() can remove exactly the ones start() added.
   */
  private static final String logTag = ServiceStateMonitor.class.getSimpleName();

  private static ServiceStateMonitor instance;

  /**
   * Replaced on every start(); stop() only unregisters managers in the current list.
   */
  private static List<TelephonyManager> telephonyManagers;
  private static Map<TelephonyManager, PhoneStateListener> listeners;

  static {
    listeners = new HashMap<>();
  }

  private ServiceStateMonitor() {
    // hide constructor
  }

  public static ServiceStateMonitor getInstance() {
    if (instance == null) {
      instance = new ServiceStateMonitor();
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
      TelephonyManager telMan = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(
          Context.TELEPHONY_SERVICE);
      telephonyManagers.add(telMan);
    }

    registerListeners(telephonyManagers);
  }

  /**
   * Based on the telephonyManager, create listeners for events of ServiceState change
   * and put those listeners in the private field "listeners" so we can remove them later
   *
   * @param telephonyManagers The (possibly multiple) telephony managers on the current device
   */
  private void registerListeners(List<TelephonyManager> telephonyManagers) {
    for (TelephonyManager telephonyManager : telephonyManagers) {
      PhoneStateListener listener = createListener(telephonyManager);
      // LISTEN_SERVICE_STATE makes onServiceStateChanged fire for this manager.
      telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
      listeners.put(telephonyManager, listener);
    }
  }

  /**
   * A PhoneStateListener is the callback for some particular telephony manager.
   */
  private PhoneStateListener createListener(final TelephonyManager telephonyManager) {
    // The listener captures its manager so each update is attributed to the right SIM.
    return new PhoneStateListener() {
      @Override
      public void onServiceStateChanged(ServiceState ss) {
        ServiceStateMeasurement.updateState(ss, telephonyManager);
      }
    };
  }

  /**
   * Unregisters by passing LISTEN_NONE; the map entries are kept, so a later start() overwrites
   * them.
   */
  @Override
  public void stop() {
    if (telephonyManagers != null) {
      for (TelephonyManager telephonyManager : telephonyManagers) {
        PhoneStateListener listener = listeners.get(telephonyManager);
        if (listener != null) {
          telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
      }
    }
  }
}
