package com.obrolio.services;

import com.obrolio.logging.Logger;

/**
 * Sets up the service registry once per process.
 */
public class ServiceInitializer {
    private static final String TAG = ServiceInitializer.class.getName();
    private static boolean initialized = false;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Creates the ServiceManager singleton; synchronized together with the flag keeps this to
        // one run, even with concurrent callers.
        ServiceManager.getInstance();
        initialized = true;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "initialize()");
    }
}
