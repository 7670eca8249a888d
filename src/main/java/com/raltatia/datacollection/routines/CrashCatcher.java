package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.utils.XLog;

public class CrashCatcher {

  private static CrashCatcher instance = null;

  /**
   * Building the instance replaces the process-wide default uncaught-exception handler, overriding
   * any handler installed earlier.
   */
  public static CrashCatcher getInstance() {
    if (instance == null) {
      instance = new CrashCatcher();
    }
    return instance;
  }

  private CrashCatcher() {
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override public void uncaughtException(Thread t, Throwable e) {
        // Uncaught exceptions are only logged here, not rethrown.
        XLog.logException("CrashCatcher", e);
      }
    });
  }
}
