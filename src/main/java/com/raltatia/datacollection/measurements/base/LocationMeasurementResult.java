/*
 * Holds one location fix with its context: the system location toggle, the settings status, the
 * mock flag and the fix's age. It writes them out three ways: as ContentValues columns named by
 * SaveableField, the same columns with a session-point suffix, and strings in shared preferences.
 * loadFromPreferences turns those strings back into a Location. getFieldValue maps each
 * SaveableField to its value and is used by all three writers. The static lastResult keeps the
 * most recent fix passed to setLocation across all instances.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SessionSaveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.Utils;
import com.raltatia.datacollection.utils.XLog;

import java.util.List;

public class LocationMeasurementResult implements Saveable, SessionSaveable {
    /**
     * Null until setLocation is called.
     */
    private Location location;
    private boolean locationEnabled;

    // this should be valid by default, so if it is invalid then
    // we can track that as an error case
    private Boolean locationSettingsSatisfied;
    /**
     * Null until set from the device setting or from the fix; saved as null in that case.
     */
    private Boolean mockingEnabled;
    /**
     * Static and shared by every instance: the last Location handed to setLocation, including ones
     * rebuilt from preferences.
     */
    private static Location lastResult;
    /**
     * Milliseconds between the fix time and the insertion time, clamped into int range; negative
     * if the fix's time is later than the insertion time.
     */
    protected long locationAgeMs;

    public Location getLocation() {
        return location;
    }

    @Expose
    public static Location getLastResult() {
        return lastResult;
    }

    public void setSettingsStatus(Status status) {
        // Any other status code leaves the previous value, so the flag stays null until one of
        // these three codes arrives.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                locationSettingsSatisfied = true;

                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed
                // by showing the user
                // a dialog.
                locationSettingsSatisfied = false;

                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no
                // way to fix the
                // settings.

                locationSettingsSatisfied = false;

                break;
        }
    }

    public void setLocationEnabled(boolean enabled) {
        this.locationEnabled = enabled;
    }

    public boolean isLocationSettingsSatisfied() {
        if (locationSettingsSatisfied == null) {
            // no status received, assume settings are ok
            return true;
        } else {
            return locationSettingsSatisfied;
        }
    }

    public void setMockingEnabled(boolean enabled) {
        this.mockingEnabled = enabled;
    }

    @Override
    public ContentValues saveTo(ContentValues cv) {

        for (SaveableField field : SaveableField.values()) {
            // putValue is called for every SaveableField, including those whose value is null.
            DbUtils.putValue(cv, field.getName(), getFieldValue(field));
        }

        return cv;
    }

    @Override
    public ContentValues saveTo(ContentValues cv, MeasurementManager.SessionPoint sp) {
        for (SaveableField field : SaveableField.values()) {
            // Appends the session point's abbreviation to each column name, so each session point
            // gets its own set of columns.
            DbUtils.putValue(cv, field.getName() + sp.getAbbreviation(), getFieldValue(field));
        }
        return cv;
    }

    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * Each constant carries its value type and the schema version at which the column appears;
     * DbUtils receives them with the old and new versions when building statements.
     */
    public static enum SaveableField implements DbField {
        LOC_ACCURACY(3000000, Float.class),
        LOC_AGE(3000000, Integer.class),
        ALTITUDE(3000000, Float.class),
        LOC_BEARING(3000000, Float.class),
        LOC_SPEED(3000000, Float.class),
        LATITUDE(3000000, Double.class),
        LONGITUDE(3000000, Double.class),
        LOC_PROVIDER(3000000, String.class),
        LOC_SAT(3000000, Integer.class),
        LOC_ENABLED(3008000, Boolean.class),
        LOC_MOCKING_ENABLED(3009000, Boolean.class)
        ;

        final int versionNumber;
        final Class type;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return versionNumber;
        }

        SaveableField(int value, Class type) {
            this.type = type;
            this.versionNumber = value;
        }
    }

    public static List<String> getColumnNames(int newVersion, int oldVersion, String outputTable,
                                              DbUtils.AddSuffixes addSuffixes) {
        // Passes every field with both schema versions to DbUtils, which builds the statements for
        // outputTable.
        return DbUtils.getUpgradeStatements(newVersion, oldVersion, outputTable, SaveableField.values(),
                addSuffixes);
    }

    public static String getColumnNames(DbUtils.AddSuffixes addSuffixes) {
        return DbUtils.getColumnDefinitions(SaveableField.values(), addSuffixes);
    }

    public void setLocation(Location loadedLocation, long insertionTime) {
        location = loadedLocation;
        // Requires a non-null fix. With insertionTime 10000 and fix time 4000 the age is 6000; the
        // min and max clamp a difference of 3000000000 down to Integer.MAX_VALUE.
        locationAgeMs = Math.min(
                Integer.MAX_VALUE,
                insertionTime - loadedLocation.getTime());
        locationAgeMs = Math.max(
                Integer.MIN_VALUE,
                locationAgeMs
        );

        // check if overflown
        if (insertionTime > loadedLocation.getTime()){
            if (locationAgeMs == Integer.MIN_VALUE){
                locationAgeMs = Integer.MAX_VALUE;
            }
        }

        // check if inverted, overflow happended
        if (insertionTime < loadedLocation.getTime()){
            if (locationAgeMs == Integer.MAX_VALUE){
                locationAgeMs = Integer.MIN_VALUE;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On API 18+ the fix's own mock flag replaces any value set earlier, such as the
            // device setting.
            mockingEnabled = loadedLocation.isFromMockProvider();
        }

        // This fix becomes the cache for every later measurement.
        lastResult = loadedLocation;
    }

    protected Object getFieldValue(DbField dbField) {
        Object result = null;
        SaveableField field = (SaveableField) dbField;

        // LOC_ENABLED is reported even without a fix; every other field is null when location is
        // null.
        if (field == SaveableField.LOC_ENABLED) {
            result = locationEnabled;

        } else if (location != null) {
            switch (field) {
                case LOC_ACCURACY: {
                    // Optional attributes are null unless the fix carries them, so a missing value
                    // is not written as 0.
                    result = location.hasAccuracy() ? location.getAccuracy() : null;
                    break;
                }
                case LOC_AGE: {
                    result = locationAgeMs;
                    break;
                }
                case ALTITUDE: {
                    result = location.hasAltitude() ? location.getAltitude() : null;
                    break;
                }
                case LOC_SPEED: {
                    result = location.hasSpeed() ? location.getSpeed() : null;
                    break;
                }
                case LOC_BEARING: {
                    result = location.hasBearing() ? location.getBearing() : null;
                    break;
                }
                case LATITUDE: {
                    result = location.getLatitude();
                    break;
                }
                case LONGITUDE: {
                    result = location.getLongitude();
                    break;
                }
                case LOC_PROVIDER: {
                    result = location.getProvider();
                    break;
                }
                case LOC_SAT: {
                    final Bundle extras = location.getExtras();
                    if (extras != null) {
                        // Gives -1 when the extras lack the "satellites" key, and null when there
                        // are no extras.
                        result = extras.getInt("satellites", -1);
                    }
                    break;
                }
                case LOC_MOCKING_ENABLED: {
                    result = this.mockingEnabled;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return result;
    }

    public void saveToPreferences() {
        final SharedPreferences prefs = RaltaTiaNdcSdk.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        for (SaveableField sf: LocationMeasurementResult.SaveableField.values()){
            // Each value is stored as its string form, so a null becomes the text "null", which
            // the loader maps back to "0".
            editor.putString(sf.name(), "" + getFieldValue(sf));
        }

        // LOC_TIME is not a SaveableField; it keeps the fix's original time so the loaded fix's
        // age can be recomputed, and it is "0" without a location.
        editor.putString("LOC_TIME", location == null ? "0" : "" + location.getTime());
        // Same key as the loop's LOC_MOCKING_ENABLED entry, written later so it wins; it stores
        // the raw flag even when there is no fix and the loop wrote null.
        editor.putString("LOC_MOCKING_ENABLED", "" + mockingEnabled);

        // saves the values asynchronously
        editor.apply();
    }

    public static LocationMeasurementResult loadFromPreferences() {
        SharedPreferences prefs = RaltaTiaNdcSdk.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);

        // transforms the saved location into a valid instance
        LocationMeasurementResult loadedResult = new LocationMeasurementResult();
        Location loadedLoc = new Location("saved");

        // Empty or "null" accuracy becomes 0.0, and an unparsable string is logged and replaced by
        // 0.0.
        String tempAccuracy = prefs.getString(SaveableField.LOC_ACCURACY.name(), "0.0");
        if (tempAccuracy.isEmpty() || tempAccuracy.equals("null")){
            tempAccuracy = "0.0";
        }

        try {
            loadedLoc.setAccuracy(Float.parseFloat(tempAccuracy));
        } catch (NumberFormatException e){
            XLog.error("LocationMeasurementResult", e);
            loadedLoc.setAccuracy(0.0f);
        }

        // These parses have no catch, so a stored value that is not a number throws
        // NumberFormatException out of this method.
        loadedLoc.setTime(Long.parseLong(prefs.getString("LOC_TIME", "0")));
        // Missing or "null" entries become 0 through getPreferenceValue, so a result saved without
        // a fix loads at latitude 0, longitude 0, time 0.
        loadedLoc.setAltitude(Double.parseDouble(
                getPreferenceValue(prefs, LocationMeasurementResult.
                        SaveableField.ALTITUDE.name())));
        loadedLoc.setSpeed(Float.parseFloat(
                getPreferenceValue(prefs, SaveableField.LOC_SPEED.name())));
        loadedLoc.setBearing(Float.parseFloat(
                getPreferenceValue(prefs, SaveableField.LOC_BEARING.name())));
        loadedLoc.setLongitude(Double.parseDouble(
                getPreferenceValue(prefs, LocationMeasurementResult.
                        SaveableField.LONGITUDE.name())));
        loadedLoc.setLatitude(Double.parseDouble(
                getPreferenceValue(prefs, LocationMeasurementResult.
                        SaveableField.LATITUDE.name())));
        loadedLoc.setProvider("saved");


        // parseBoolean turns the "0" fallback into false.
        loadedResult.setMockingEnabled(Boolean.parseBoolean(getPreferenceValue(prefs,
                SaveableField.LOC_MOCKING_ENABLED.name())));

        // Age is recomputed against now: a fix saved with time 1000 and loaded at 61000 gets age
        // 60000. On API 18+ setLocation also replaces the mock flag just loaded, and lastResult
        // becomes this rebuilt fix.
        loadedResult.setLocation(loadedLoc, System.currentTimeMillis());
        return loadedResult;
    }

    private static String getPreferenceValue(SharedPreferences pref, String key) {
        // A missing key and the literal "null" both give "0"; an empty string is returned
        // unchanged.
        String tempValue = pref.getString(key, "0");
        if (tempValue.equals("null")) {
            tempValue = "0";
        }

        return tempValue;
    }
}
