/*
 * Stand-in for Google Analytics v4's Tracker (play-services-analytics, not served here): prints each
 * hit it is given on standard output instead of sending it.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("&tid", trackingId);
        if (screenName != null)
            hit.put("&cd", screenName);
        hit.putAll(params);
        System.out.println("GA hit " + hit);
    }
}
