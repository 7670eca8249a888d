/*
 * When checkSignificantChange is called, it decides whether the device has both moved far enough
 * and waited long enough since the last reported point. If so, it dispatches
 * SIGNIFICANT_LOCATION_AND_TIME_CHANGE. The last reported position and time are kept in
 * SharedPreferences, so the baseline persists across process restarts, and they are written only
 * when an event fires. start and stop only toggle a static gate, and nothing is registered with
 * the platform.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.EventMonitor;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.Utils;

public class SignificantLocationAndTimeChangeReceiver implements EventMonitor {
    private static SignificantLocationAndTimeChangeReceiver instance;
    private static final String TAG = SignificantLocationAndTimeChangeReceiver.class.getSimpleName();

    private static final String PREF_SIGNIFICANT_CHANGE_LAST_LAT = "pref_significant_change_last_lat";
    private static final String PREF_SIGNIFICANT_CHANGE_LAST_LNG = "pref_significant_change_last_lng";
    private static final String PREF_SIGNIFICANT_CHANGE_LAST_TIME = "pref_significant_change_last_time";
    /**
     * The unit is metres, since Location.distanceBetween reports its result in metres. A move must
     * be strictly greater than this to count.
     */
    private static final double MIN_DISTANCE_FOR_SIGNIFICANT_CHANGE = 30D;
    /**
     * 1000 * 60 * 10 = 600,000 ms. This fits in an int and widens to long in the comparison.
     */
    private static final int TEN_MINUTES_IN_MS = 1000 * 60 * 10;

    private static boolean enabled = false;

    private static class LatLng {
        double latitude, longitude;

        LatLng(Location location) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }

        LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    @SuppressWarnings("NumericCastThatLosesPrecision")
    private static boolean isSignificantLocationChange(LatLng newLocation) {
        // With nothing stored yet, this returns (0, 0), so the first check measures from that
        // point and any position more than 30 m away from it passes.
        LatLng lastLocation = loadLastLocation();

        float[] result = new float[1];
        Location.distanceBetween(newLocation.latitude, newLocation.longitude,
                lastLocation.latitude, lastLocation.longitude, result);
        return result[0] > MIN_DISTANCE_FOR_SIGNIFICANT_CHANGE;
    }

    private static boolean isSignificantTimeChange(long newTime) {
        // Times earlier than the stored one are rejected, so if the clock moves back nothing fires
        // until it passes the stored time again. For example, with 1,000,000 stored, a now of
        // 1,500,000 gives 500,000 < 600,000, so there is no change. A now of 1,600,000 gives
        // exactly 600,000, which counts.
        return newTime >= loadLastTime() && newTime - loadLastTime() >= TEN_MINUTES_IN_MS;
    }

    private static void saveLastLocation(LatLng latLng) {
        if (latLng != null) {
            SharedPreferences.Editor editor = Utils.getSharedPreferences(RaltaTiaNdcSdk.context).edit();
            // The coordinates are stored as floats, so the next distance is measured from the
            // point rounded to float precision.
            editor.putFloat(PREF_SIGNIFICANT_CHANGE_LAST_LAT, (float)latLng.latitude);
            editor.putFloat(PREF_SIGNIFICANT_CHANGE_LAST_LNG, (float)latLng.longitude);
            // commit writes synchronously, so the new baseline is on disk before the event is
            // dispatched.
            editor.commit();
        }
    }

    private static LatLng loadLastLocation() {
        SharedPreferences preferences = Utils.getSharedPreferences(RaltaTiaNdcSdk.context);
        float lat = preferences.getFloat(PREF_SIGNIFICANT_CHANGE_LAST_LAT, 0);
        float lng = preferences.getFloat(PREF_SIGNIFICANT_CHANGE_LAST_LNG, 0);
        return new LatLng(lat, lng);
    }

    private static void saveLastTime(long time) {
        Utils.getSharedPreferences(RaltaTiaNdcSdk.context)
                .edit()
                .putLong(PREF_SIGNIFICANT_CHANGE_LAST_TIME, time)
                .commit();
    }

    private static long loadLastTime() {
        return Utils.getSharedPreferences(RaltaTiaNdcSdk.context)
                .getLong(PREF_SIGNIFICANT_CHANGE_LAST_TIME, 0);
    }

    /**
     * The method is synchronized on the class, so concurrent calls are serialized. One call saves
     * the new baseline before the next reads it, so a single move yields a single event.
     */
    public static synchronized void checkSignificantChange() {
        if (!enabled) {
            return;
        }
        Location location = LocationMeasurementResult.getLastResult();
        // With no cached location, no check is made and the stored baseline is left untouched.
        if (location != null) {
            long newTime = System.currentTimeMillis();
            LatLng newLocation = new LatLng(location);

            // Both conditions must hold. The time test is skipped when the location test fails.
            // Location and time are saved before dispatch, so the next call compares against this
            // point.
            if (isSignificantLocationChange(newLocation) && isSignificantTimeChange(newTime)) {
                saveLastLocation(newLocation);
                saveLastTime(newTime);
                RoutineManager.startRoutineService(ScheduleManager.Event.SIGNIFICANT_LOCATION_AND_TIME_CHANGE, new Intent());
            }
        }
    }

    @Override
    public void start() {
        enabled = true;
    }

    @Override
    public void stop() {
        enabled = false;
    }

    private SignificantLocationAndTimeChangeReceiver() { instance = this; }

    public static SignificantLocationAndTimeChangeReceiver getInstance() {
        if (instance == null) {
            instance = new SignificantLocationAndTimeChangeReceiver();
        }
        return instance;
    }

}
