package com.obrolio.services.android;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obrolio.logging.Logger;
import com.obrolio.services.ServiceHolder;

/**
 * The launcher's background service. While it runs, ServiceHolder.instance points at it, which is
 * what sync and install code waits for.
 */
public class ObrolioService extends Service {
    private static final String TAG = ObrolioService.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code waiting for ServiceHolder.instance sees the service as soon as it
        // exists.
        ServiceHolder.instance = this;
        Logger.log(Logger.LogLevel.SERVICE, TAG, "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: after the process is killed, the system recreates the service and may pass
        // a null Intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points at this object, so a newer instance set in the
        // meantime stays.
        if (ServiceHolder.instance == this) {
            ServiceHolder.instance = null;
        }
        Logger.log(Logger.LogLevel.SERVICE, TAG, "onDestroy()");
        super.onDestroy();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26 this lists only the caller's own services, so only this app's classes can be
        // found.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
