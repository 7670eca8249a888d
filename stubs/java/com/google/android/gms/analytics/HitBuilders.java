/*
 * Stand-in for Google Analytics v4's HitBuilders (play-services-analytics, not served here): the
 * event and screen-view builders, each building the hit's parameter map.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> map = new LinkedHashMap<>();

        public EventBuilder() {
            map.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            map.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            map.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            map.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("&ev", Long.toString(value));
            return this;
        }

        public EventBuilder set(String name, String value) {
            map.put(name, value);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(map);
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> map = new LinkedHashMap<>();

        public ScreenViewBuilder() {
            map.put("&t", "screenview");
        }

        public ScreenViewBuilder setNewSession() {
            map.put("&sc", "start");
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(map);
        }
    }
}
