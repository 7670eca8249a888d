/*
 * Stand-in for Google Play services (com.google.android.gms, not served here): only the members
 * the SDK calls. Location comes from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * The fused provider hands on to LocationManager: the last fix is the newest of the enabled
 * providers' last known fixes, and updates come from the GPS and network providers (high accuracy
 * asks GPS first, balanced asks the network first), on the main looper.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static List<String> providersFor(LocationManager manager, int priority) {
        List<String> order = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            order.add(LocationManager.GPS_PROVIDER);
            order.add(LocationManager.NETWORK_PROVIDER);
        } else {
            order.add(LocationManager.NETWORK_PROVIDER);
            order.add(LocationManager.GPS_PROVIDER);
        }
        List<String> enabled = new ArrayList<>();
        for (String provider : order) {
            if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                enabled.add(provider);
            }
        }
        return enabled;
    }

    public static final class FusedLocationProviderApi {
        FusedLocationProviderApi() {
        }

        @SuppressLint("MissingPermission")
        public Location getLastLocation(GoogleApiClient client) {
            // This stub answers whether or not the client has connected, whereas Play services
            // throws IllegalStateException for a client that is not connected yet.
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : providersFor(manager, LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        /**
         * Listens on every enabled provider, in the request's order, until getNumUpdates() fixes have
         * been handed on.
         */
        @SuppressLint("MissingPermission")
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                                            final LocationListener listener) {
            final LocationManager manager = locationManager(client);
            List<String> providers = providersFor(manager, request.getPriority());
            if (providers.isEmpty()) {
                return new PendingResult<>(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
            }
            android.location.LocationListener relay = new android.location.LocationListener() {
                private int delivered;

                @Override
                public void onLocationChanged(Location location) {
                    if (delivered >= request.getNumUpdates()) {
                        return;
                    }
                    delivered++;
                    if (delivered >= request.getNumUpdates()) {
                        manager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : providers) {
                // The request's fastest interval is dropped here, so this stub does not limit
                // fixes to that rate as the fused provider does.
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, relay, Looper.getMainLooper());
            }
            return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
        }
    }

    public static final class SettingsApi {
        SettingsApi() {
        }

        /**
         * SUCCESS when every request can be served by an enabled provider (high accuracy needs
         * GPS), RESOLUTION_REQUIRED when the user could turn a provider on, and
         * SETTINGS_CHANGE_UNAVAILABLE when the device has no such provider.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            int code = LocationSettingsStatusCodes.SUCCESS;
            for (LocationRequest locationRequest : request.getLocationRequests()) {
                boolean high = locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
                List<String> needed = new ArrayList<>();
                needed.add(LocationManager.GPS_PROVIDER);
                if (!high) {
                    needed.add(LocationManager.NETWORK_PROVIDER);
                }
                boolean enabled = false;
                boolean exists = false;
                for (String provider : needed) {
                    if (manager.getAllProviders().contains(provider)) {
                        exists = true;
                        enabled |= manager.isProviderEnabled(provider);
                    }
                }
                if (!exists) {
                    code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
                } else if (!enabled && code == LocationSettingsStatusCodes.SUCCESS) {
                    code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
                }
            }
            return new PendingResult<>(new LocationSettingsResult(new Status(code)));
        }
    }
}
