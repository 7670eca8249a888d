package com.raltatia.datacollection.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK keeps its settings in one preferences file; the callers name it under four constants,
 * all the same file.
 */
public final class Utils {
    public static final String PREFS_NAME = "raltatia_ndc_prefs";
    public static final String SHARED_PREFS_NAME = PREFS_NAME;
    public static final String SHARED_PREFERENCES_NAME = PREFS_NAME;
    public static final String PREFERENCES_NAME = PREFS_NAME;

    private Utils() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return getSharedPreferences(context);
    }
}
