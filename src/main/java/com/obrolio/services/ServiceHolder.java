package com.obrolio.services;

import android.app.Activity;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.services.android.ObrolioService;

import java.util.Map;

/**
 * Holds the running background service (set by ObrolioService while it runs) and the replication
 * details of the signed-in user.
 */
public class ServiceHolder {
    private static final String TAG = ServiceHolder.class.getName();

    /** The running ObrolioService, null until it is created. */
    public static ObrolioService instance;
    /**
     * Static, so it is shared by all activities for the life of the process; null until assigned.
     */
    public static Map<String, String> replicationDetails;

    public static void startServices() {
        // The service sets instance in its onCreate, which runs later, so instance can still be
        // null right after this returns.
        ObrolioLauncherApplication.startObrolioService();
        Logger.log(Logger.LogLevel.SERVICE, TAG, "startServices()");
    }

    public static void init(Activity activity) {
        // Only logs; the activity is used just for its class name.
        Logger.log(Logger.LogLevel.SERVICE, TAG, "init(): " + activity.getClass().getSimpleName());
    }
}
