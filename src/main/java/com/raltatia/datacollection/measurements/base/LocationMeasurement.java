/*
 * Collects one location reading for the measurement framework. perform() first reuses the static
 * last fix kept by LocationMeasurementResult. If that fix is missing or more than two seconds old,
 * it connects the shared Google Play services client, and onConnected asks for the fused last
 * location. When that location is older than maxLocationAgeMs, a single fresh update is requested
 * as well. Fixes, the settings status and the system location toggle arrive asynchronously into
 * the instance's result. getResult() must follow perform() and returns whatever has landed by
 * then, or the copy persisted in preferences when no location arrived.
 */
package com.raltatia.datacollection.measurements.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.schedules.monitors.CheckHasLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.SignificantLocationAndTimeChangeReceiver;
import com.raltatia.datacollection.utils.XLog;

public class LocationMeasurement extends AbstractFinishListenable
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SingleMeasurement {

    private static final String logTag = LocationMeasurement.class.getSimpleName();

    /**
     * Shared by all instances; rebuilt while it is not connected, so its connection callbacks are
     * bound to the instance that built it last.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Wall-clock time of the last save to preferences; static, so the 10-second throttle spans
     * every instance.
     */
    private static long lastThrottleTime = 0L;

    /**
     * Created afresh by each perform(); the client, the settings check and the update listener
     * write into whichever object this field holds when they fire.
     */
    private LocationMeasurementResult result;

    // The maximum age of last location is ms, i.e. returns last location if
    // not older than this value
    private long maxLocationAgeMs = 5000L;

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {

        // From API 23 (above LOLLIPOP_MR1) the permission is granted at runtime; without it no
        // client is built and the run ends with only the seeded or saved location.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                RaltaTiaNdcSdk.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            XLog.d(logTag, "COULD NOT buildGoogleApiClient. ACCESS_FINE_LOCATION permission not granted");
            return;
        }

        XLog.d(logTag, "buildGoogleApiClient");
        // A client that is not connected (failed, still connecting or dropped) is replaced by one
        // built here, so onConnected fires on this instance.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            XLog.d(logTag, "running buildGoogleApiClient");
            // connect() is asynchronous, so the location request happens later in onConnected on
            // this instance.
            mGoogleApiClient = new GoogleApiClient.Builder(RaltaTiaNdcSdk.context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();

        } else if (mGoogleApiClient.isConnected()) {
            XLog.d(logTag, "onApiClientAvailable");
            // An already connected client fires no onConnected, so the request is made directly
            // here.
            requestLastLocation();
        }
    }

    /**
     * Check if mock location is enabled
     *
     * @return true if mock location is enabled, false otherwise. Returns null
     * if there is exception thrown.
     */
    @SuppressWarnings("deprecation")
    public static Boolean isMockLocationEnabled() {
        Boolean isMockLocation = null;
        try {
            // Any value other than the string "0" counts as enabled; if reading or comparing
            // throws, for example when getString returns null, the method returns null.
            isMockLocation = !android.provider.Settings.Secure.getString(
                    RaltaTiaNdcSdk.context.getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION)
                    .equals("0");
        } catch (Exception e) {
        }

        return isMockLocation;
    }

    @Override
    public void perform(MeasurementInstruction instruction) {
        XLog.d(logTag, "perform() this: ", hashCode());

        result = new LocationMeasurementResult();
        Boolean mockLocationEnabled = isMockLocationEnabled();
        // A null from the settings read leaves mockingEnabled unset in the result.
        if (mockLocationEnabled != null) {
            result.setMockingEnabled(mockLocationEnabled);
        }
        boolean needsUpdate = false;

        long now = System.currentTimeMillis();

        // The static fix may come from any earlier measurement; its age is measured against now.
        if (LocationMeasurementResult.getLastResult() != null) {

            long lastFixTime = LocationMeasurementResult.getLastResult().getTime();

            // Seeding here means getResult has a location even if the refresh below never
            // completes; on API 18+ setLocation also replaces the mocking flag with the fix's own
            // mock-provider flag.
            result.setLocation(LocationMeasurementResult.getLastResult(), now);

            // If the last fix was older than two seconds.
            if (now - lastFixTime > 2000) {
                needsUpdate = true;
            }
        } else {
            needsUpdate = true;
        }

        if (needsUpdate) {
            buildGoogleApiClient();
            XLog.d(logTag, "Will update");
        } else {
            XLog.d(logTag, "We have a very recent location fix, no need to update");
        }
    }

    /**
     * Returns true at most once per 10 s window and restarts the window when it does: with
     * lastThrottleTime at 0 the first call passes, and a call 9 s after it returns false.
     */
    private static boolean isUpdateThrottleExpired() {
        long now = System.currentTimeMillis();
        if (now > lastThrottleTime + 10000L) {
            lastThrottleTime = now;
            return true;
        }

        return false;
    }

    @Override
    public Saveable getResult() {

        // if no results, restore from saved results
        if (result.getLocation() == null) {
            result = LocationMeasurementResult.loadFromPreferences();

        } else if (isUpdateThrottleExpired()){
            // only save to permanent storage if throttle is expired
            result.saveToPreferences();
        }
        // The location monitors re-check only after the result is settled; the receiver's
        // getInstance() value is discarded before its static check runs.
        CheckHasLocationMonitor.getInstance().checkLocation();
        SignificantLocationAndTimeChangeReceiver.getInstance();
        SignificantLocationAndTimeChangeReceiver.checkSignificantChange();
        notifyFinished();
        return result;
    }

    @Override
    public MeasurementManager.MeasurementClass getMeasurementClass() {
        return MeasurementManager.MeasurementClass.LOCATION;
    }

    @Override
    public int getInterval() {
        return 1000;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        XLog.d(logTag, "onConnected");

        // Reached only on an instance that built a shared client.
        requestLastLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is only logged; the client stays unconnected, so the next perform
        // that needs an update builds a new one.
        XLog.error(logTag, "onConnectionFailed " + connectionResult);
    }

    private void requestLocationSettings(GoogleApiClient googleApiClient) {

        final LocationSettingsRequest locationSettingsRequest = createLocationSettingsRequest();

        // The check is asynchronous, so its status may land after requestLocationUpdates has read
        // isLocationSettingsSatisfied, which then reports true by default.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, locationSettingsRequest);

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                handleResult(locationSettingsResult);
            }

            public void handleResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                // Uses the outer field, not the callback parameter of the same name, so the status
                // goes to whichever result the measurement holds when the callback fires.
                LocationMeasurement.this.result.setSettingsStatus(status);
            }
        });
    }

    private void requestLastLocation() {
        // This runs both from onConnected and from buildGoogleApiClient, so it repeats the runtime
        // permission check before using the fused API.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                RaltaTiaNdcSdk.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            XLog.d(logTag, "ACCESS_FINE_LOCATION permission not granted");
            return;
        }

        // The settings check is started before the last location is read, ahead of
        // requestLocationUpdates reading its status.
        requestLocationSettings(mGoogleApiClient);

        result.setLocationEnabled(isLocationEnabled(RaltaTiaNdcSdk.context));

        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        XLog.d(logTag, "mLastLocation ", mLastLocation);

        // updateLocation ignores null, so a missing last location keeps the fix seeded in perform.
        updateLocation(mLastLocation);

        // With maxLocationAgeMs at 5000, a fix taken exactly 5000 ms ago still counts as stale
        // (the test uses <=) and a single update is requested; one taken 4999 ms ago is kept.
        if (mLastLocation == null ||
                mLastLocation.getTime() + maxLocationAgeMs <= System.currentTimeMillis()) {
            XLog.d(logTag, "requestSingleUpdate");
            requestLocationUpdates();

        } else {
            XLog.d(logTag, "mLastLocation.getTime() ", mLastLocation.getTime(), "now ", System.currentTimeMillis());
        }
    }

    private void updateLocation(Location location) {
        if (location != null) {
            XLog.d(logTag, "Location returned ", location);
            // Stamping with the current time makes the age how old the fix is on arrival;
            // setLocation also replaces the static last result.
            result.setLocation(location, System.currentTimeMillis());
        }
    }

    protected LocationRequest createBalancedPowerRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Interval and fastest interval of 0 with one update ask for a single fix as soon as one
        // is available; the request ends after that fix.
        locationRequest.setInterval(0);
        locationRequest.setNumUpdates(1);
        locationRequest.setFastestInterval(0);

        // sacrifices accuracy for a more power efficient solution
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    protected LocationRequest createHighAccuracyRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Same single-fix shape as the balanced request; only the priority differs.
        locationRequest.setInterval(0);
        locationRequest.setNumUpdates(1);
        locationRequest.setFastestInterval(0);

        // sacrifices battery life for a potentially more accurate location
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    protected LocationSettingsRequest createLocationSettingsRequest() {
        // The settings check is made against the balanced request, so SUCCESS means the device
        // settings can serve that priority.
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(createBalancedPowerRequest());

        return builder.build();
    }

    protected void requestLocationUpdates() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                RaltaTiaNdcSdk.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            XLog.d(logTag, "ACCESS_FINE_LOCATION permission not granted");
            return;
        }

        // Falls back to high accuracy only when the settings were reported unsatisfied; each fix
        // reaching the listener goes through updateLocation into the current result.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient,
                result.isLocationSettingsSatisfied() ?
                        createBalancedPowerRequest() :
                        createHighAccuracyRequest(),
                new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        XLog.d(logTag, "onLocationChanged listener");
                        updateLocation(location);
                    }
                });
    }

    /**
     * Identifies if the location is enabled or not.
     *
     * @param context the context used to read the settings
     * @return true if its enabled, false otherwise
     */
    public static boolean isLocationEnabled(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // From KitKat, any LOCATION_MODE other than LOCATION_MODE_OFF counts as enabled;
                // if the setting is missing, the exception is logged and the method falls through
                // to return false.
                return android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE) !=
                        android.provider.Settings.Secure.LOCATION_MODE_OFF;

            } catch (android.provider.Settings.SettingNotFoundException e) {
                XLog.error(logTag, "isLocationEnabled", e);
            }
        } else {
            //noinspection deprecation
            try {
                // Before KitKat, a non-empty list of allowed providers means enabled, and null or
                // empty means disabled.
                String locationProvidersAllowed = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                return !TextUtils.isEmpty(locationProvidersAllowed);

            } catch (Exception e) {
                XLog.error(logTag, "Failed to read location enabled settings");
                // assume enabled when the setting cannot be read
                return true;
            }
        }

        return false;
    }
}
