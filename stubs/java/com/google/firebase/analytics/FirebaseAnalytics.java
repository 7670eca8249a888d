/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here): prints
 * each event it is given on standard output instead of sending it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> shown = new TreeMap<>();
        if (params != null)
            for (String key : params.keySet())
                shown.put(key, params.get(key));
        System.out.println("Firebase event " + name + " " + shown);
    }
}
