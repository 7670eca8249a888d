/*
 * Stand-in for Google Play services (com.google.android.gms, not served here): only the members
 * the SDK calls. Location comes from Android's own LocationManager.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is already known; the callback is delivered on the main looper, as Play services
 * does.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /**
     * Never throws; Play services' await() does on the main thread.
     */
    public R await() {
        return result;
    }
}
