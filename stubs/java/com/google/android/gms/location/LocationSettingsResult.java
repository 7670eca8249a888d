/*
 * Stand-in for Google Play services (com.google.android.gms, not served here): only the members
 * the SDK calls. Location comes from Android's own LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {
    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
