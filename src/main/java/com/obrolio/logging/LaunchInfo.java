package com.obrolio.logging;

import android.content.pm.PackageManager;
import android.os.Build;

import com.obrolio.ObrolioLauncherApplication;

/**
 * One log line about this launch: launcher version, Android SDK level and device model.
 */
public class LaunchInfo {

    public static String describe() {
        String version;
        try {
            ObrolioLauncherApplication app = ObrolioLauncherApplication.getInstance();
            // versionName of this package; the lookup throws only for an unknown package name, and
            // then "unknown" is used.
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        // Format: "launcher <version> | SDK <level> | <manufacturer> <model>".
        return "launcher " + version + " | SDK " + Build.VERSION.SDK_INT + " | " + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
