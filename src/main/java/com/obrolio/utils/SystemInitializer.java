package com.obrolio.utils;

import android.os.StrictMode;

import com.obrolio.logging.Logger;

/**
 * Process-wide set-up after the splash screen, done once: file:// URIs may be handed to other
 * apps (photos, APKs, attachments), so the VM policy does not flag them.
 */
public class SystemInitializer {
    private static final String TAG = SystemInitializer.class.getName();
    private static boolean initialized = false;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        initialized = true;
        Logger.log(Logger.LogLevel.OTHER, TAG, "initialize()");
    }
}
