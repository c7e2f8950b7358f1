package com.obrolio.utils.crypto;

import com.obrolio.logging.Logger;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;

/**
 * One-time crypto set-up at the start of the launcher: checks that the digests the launcher
 * uses are available and logs the security providers.
 */
public class CoreInitializer {
    private static final String TAG = CoreInitializer.class.getName();
    private static boolean initialized = false;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        StringBuilder providers = new StringBuilder();
        for (Provider provider : Security.getProviders()) {
            providers.append(provider.getName()).append(' ');
        }
        try {
            MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "SHA-1 not available: " + e.getMessage());
        }
        initialized = true;
        Logger.log(Logger.LogLevel.INFO, TAG, "security providers: " + providers.toString().trim());
    }
}
