package com.obrolio.services.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.update.DownloadOtaManager;

/**
 * Self-upgrade of a launcher installed from the obrolio OTA repository (isGoogleRepo false; the
 * Play Store updates the other builds): checks the backend for a newer launcher APK, downloads it
 * and starts its installer (DownloadOtaManager), on the current activity.
 */
public class WatchDogUpgrade {

    private static final String TAG = WatchDogUpgrade.class.getName();
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final long CHECK_INTERVAL_MS = 60 * 60 * 1000L;

    private static Handler handler;

    /**
     * Starts the hourly check (once per process).
     */
    public static synchronized void start() {
        // A non-null handler means the loop is already scheduled; being synchronized keeps it to a
        // single loop.
        if (handler != null) {
            return;
        }
        // Main looper, so checkForUpgrade runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // The first check comes one interval after start, not immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForUpgrade();
                // Rescheduled after every check, including checks skipped for lack of an OTA
                // activity, so the loop runs for the life of the process.
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }, CHECK_INTERVAL_MS);
        Logger.log(Logger.LogLevel.OTHER, TAG, "upgrade watchdog started");
    }

    /**
     * Downloads a newer launcher APK in the background; its installer starts when it is there.
     */
    public static void checkForUpgrade() {
        Activity activity = getOtaActivity();
        if (activity != null) {
            DownloadOtaManager.INSTANCE.check(activity);
        }
    }

    /**
     * Installs the downloaded newer launcher APK, or first downloads it when there is none.
     */
    public static void startUpgrade() {
        Activity activity = getOtaActivity();
        // Without an activity nothing happens, neither install nor download.
        if (activity != null && !DownloadOtaManager.INSTANCE.startUpdateDialog(activity)) {
            DownloadOtaManager.INSTANCE.check(activity);
        }
    }

    /**
     * The current activity of an OTA launcher; null for a Play Store launcher or without activity.
     */
    private static Activity getOtaActivity() {
        // A missing preference defaults to true, so a device counts as a Play Store install until
        // isGoogleRepo is stored as false.
        if (Preferences.getBoolean("isGoogleRepo", true)) {
            return null;
        }
        // Can be null when no activity is current; both callers then skip.
        return StorageManager.getInstance().getActivity();
    }
}
