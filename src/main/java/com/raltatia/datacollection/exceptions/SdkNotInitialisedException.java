package com.raltatia.datacollection.exceptions;

/**
 * Thrown by the SDK's entry points when it cannot run, for example when Jackson is missing.
 */
public class SdkNotInitialisedException extends Exception {
    /**
     * The message says why the SDK cannot run. Callers must catch this checked exception.
     */
    public SdkNotInitialisedException(String message) {
        super(message);
    }
}
