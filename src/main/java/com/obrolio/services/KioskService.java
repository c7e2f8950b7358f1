package com.obrolio.services;

import android.content.Context;

import com.obrolio.utils.Preferences;

/**
 * Kiosk mode state: on while the PREF_KEY_KIOSK_MODE preference is set (a remote command sets it).
 */
public class KioskService {

    public static boolean isKioskModeActive(Context context) {
        // Defaults to false, so kiosk mode stays off until the preference has been written.
        return Preferences.getBoolean("PREF_KEY_KIOSK_MODE", false);
    }
}
