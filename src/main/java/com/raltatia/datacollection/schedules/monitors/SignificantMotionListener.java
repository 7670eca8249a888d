/*
 * Dispatches SIGNIFICANT_MOTION using the platform's significant-motion trigger sensor. start
 * looks the sensor up and arms the listener if the device has one. stop cancels the listener only
 * if start managed to arm it.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.XLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SignificantMotionListener implements EventMonitor {
  private static SignificantMotionListener instance;

  private static final String TAG = SignificantMotionListener.class.getSimpleName();
  private SensorManager sensorManager;
  private Sensor motionSensor;
  private boolean listening;

  /**
   * A trigger sensor disables itself after it fires once, and this listener does not re-arm it, so
   * each start yields at most one SIGNIFICANT_MOTION event.
   */
  private TriggerEventListener triggerListener = new TriggerEventListener() {

    @Override
    public void onTrigger(TriggerEvent event) {
      RoutineManager.startRoutineService(ScheduleManager.Event.SIGNIFICANT_MOTION, new Intent());
    }
  };

  private SignificantMotionListener() {
  }

  public static SignificantMotionListener getInstance() {
    if (instance == null) {
      instance = new SignificantMotionListener();
    }
    return instance;
  }

  @Override public void start() {
    // The system service is fetched once and reused on later starts.
    if (sensorManager == null) {
      sensorManager = (SensorManager) RaltaTiaNdcSdk.context.getSystemService(Context.SENSOR_SERVICE);
    }

    // The sensor is looked up on each start. It is null on devices without the sensor, and in that
    // case nothing is armed for this start.
    motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    if (motionSensor != null) {
      sensorManager.requestTriggerSensor(triggerListener, motionSensor);
      listening = true;
    } else {
      XLog.d(TAG, "unable to run SignificantMotion sensor - not supported");
    }
  }

  @Override public void stop() {
    if (listening) {
      sensorManager.cancelTriggerSensor(triggerListener, motionSensor);
    }
  }
}
