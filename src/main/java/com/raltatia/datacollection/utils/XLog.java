/*
 * Thin wrappers over android.util.Log, grouped by level: d writes at debug, log at info, warn and
 * w at warning, and e, error, logException and logError at error. The forms that take Object...
 * build their message with join, and the others pass the message straight through.
 */
package com.raltatia.datacollection.utils;

import android.util.Log;

/**
 * The SDK's log: every form writes one line to android.util.Log under the given tag. The Object...
 * parts of a message are joined as they are, so XLog.d(TAG, "count ", 3) logs "count 3".
 */
public final class XLog {

    private XLog() {
    }

    /**
     * A null varargs array, as from d(tag, (Object[]) null), gives an empty message, while a null
     * element inside the array is appended as "null".
     */
    private static String join(Object... parts) {
        if (parts == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static void d(String tag, Object... message) {
        Log.d(tag, join(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * With no message, the line is logged with empty text and followed by the throwable's stack
     * trace.
     */
    public static void e(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void e(String tag, Throwable throwable, Object... message) {
        Log.e(tag, join(message), throwable);
    }

    public static void log(String tag, Object... message) {
        Log.i(tag, join(message));
    }

    /**
     * A throwable passed here is logged at info level, not at error level.
     */
    public static void log(String tag, Throwable throwable, Object... message) {
        Log.i(tag, join(message), throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void error(String tag, Throwable throwable) {
        Log.e(tag, "", throwable);
    }

    public static void logException(String tag, Throwable throwable, Object... message) {
        Log.e(tag, join(message), throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
