package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.utils.XLog;

public class CrashCatcher {

  private static CrashCatcher instance = null;

  /**
   * Building the instance replaces the process-wide default uncaught-exception handler; the one
   * installed earlier is kept and still called.
   */
  public static CrashCatcher getInstance() {
    if (instance == null) {
      instance = new CrashCatcher();
    }
    return instance;
  }

  private CrashCatcher() {
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override public void uncaughtException(Thread t, Throwable e) {
        // Uncaught exceptions are logged here, then passed on to the earlier handler, which on a
        // phone ends the process.
        XLog.logException("CrashCatcher", e);
        if (previous != null) previous.uncaughtException(t, e);
      }
    });
  }
}
