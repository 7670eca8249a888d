package com.raltatia.datacollection.stetho;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * Debug hook: a debug build may inspect the SDK's HTTP traffic and databases; BuildConfig picks
 * the implementation.
 */
public interface StethoHelper {
    /**
     * Callers must use the returned client, which may differ from the one passed in.
     */
    OkHttpClient configureClient(OkHttpClient client);

    /**
     * Called once with a context before inspection can work.
     */
    void initialize(Context context);
}
