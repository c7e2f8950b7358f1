package com.obrolio.services;

import android.app.Activity;
import android.content.Intent;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;
import com.obrolio.services.android.ObrolioService;

import java.util.Map;

/**
 * Holds the running background service (set by ObrolioService while it runs), the replication
 * details of the signed-in user and the activity the services work for.
 */
public class ServiceHolder {
    private static final String TAG = ServiceHolder.class.getName();

    /** The running ObrolioService, null until it is created. */
    public static ObrolioService instance;
    public static Map<String, String> replicationDetails;

    private static Activity activity;

    public static void startServices() {
        ObrolioLauncherApplication context = ObrolioLauncherApplication.getInstance();
        context.startService(new Intent(context, ObrolioService.class));
        Logger.log(Logger.LogLevel.SERVICE, TAG, "startServices()");
    }

    public static void init(Activity activity) {
        ServiceHolder.activity = activity;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "init(): " + activity.getClass().getSimpleName());
    }
}
