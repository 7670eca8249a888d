package com.raltatia.datacollection.stetho;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The release helper: leaves the client as it is and initialises nothing.
 */
public class FakeStethoHelper implements StethoHelper {
    /**
     * Returns the very client it is given, so release builds add nothing to the SDK's HTTP stack.
     */
    @Override
    public OkHttpClient configureClient(OkHttpClient client) {
        return client;
    }

    /**
     * Deliberately empty: release builds start no inspector.
     */
    @Override
    public void initialize(Context context) {
    }
}
