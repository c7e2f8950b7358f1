package com.obrolio.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obrolio.logging.Logger;
import com.obrolio.utils.Preferences;

/**
 * Home screen while kiosk mode is on (a HOME activity, enabled only in kiosk mode): the home key
 * returns to the launcher, and to the app that was running when one is set.
 */
public class KioskActivity extends Activity {

    private static final String TAG = KioskActivity.class.getName();

    /**
     * The field is static, so it lasts only as long as the process. A new process starts with
     * null.
     */
    private static String kioskAppId = null;

    /**
     * The app the home key returns to; null clears it (the launcher's start screen then).
     */
    public static void setKioskAppId(String appId) {
        kioskAppId = appId;
    }

    public static void enableKiosk(Activity activity) {
        setKioskEnabled(activity, true);
    }

    public static void disableKiosk(Activity activity) {
        setKioskEnabled(activity, false);
    }

    private static void setKioskEnabled(Activity activity, boolean enabled) {
        Preferences.putBoolean("PREF_KEY_KIOSK_MODE", enabled);
        // Enabling the component is what makes it available as a home screen. DONT_KILL_APP keeps
        // the running process alive through the change.
        activity.getPackageManager().setComponentEnabledSetting(
                new ComponentName(activity, KioskActivity.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        Logger.log(Logger.LogLevel.ACTIVITY, TAG, "kiosk mode " + (enabled ? "enabled" : "disabled"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, StartActivity.class);
        if (kioskAppId != null) {
            // The launch action is used only when an app is set. Otherwise StartActivity gets a
            // plain intent.
            intent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
            intent.putExtra(Intent.EXTRA_TEXT, kioskAppId);
        }
        startActivity(intent);
        // Finished at once, so this screen does not stay in the back stack.
        finish();
    }
}
