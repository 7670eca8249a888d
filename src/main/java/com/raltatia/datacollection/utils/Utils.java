package com.raltatia.datacollection.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK keeps its settings in one preferences file.
 */
public final class Utils {
    /**
     * Renaming this leaves the SDK's existing settings behind in the old file.
     */
    public static final String PREFS_NAME = "raltatia_ndc_prefs";

    private Utils() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
