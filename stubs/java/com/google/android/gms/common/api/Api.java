/*
 * Stand-in for Google Play services (com.google.android.gms, not served here): only the members
 * the SDK calls. Location comes from Android's own LocationManager.
 */
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient is built for (LocationServices.API).
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
