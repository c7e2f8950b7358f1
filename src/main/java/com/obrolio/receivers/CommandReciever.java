/*
 * Handles boot and media-mount broadcasts. Each broadcast may launch the configured boot app, but
 * the hourly update alarm starts only once both a boot and mounted storage have been seen. The two
 * static flags carry that state across separate broadcasts and are cleared together once both are
 * set. The static receiver field lets startUpdateAlarm skip creating a second alarm, and
 * WatchDogUpgrade is started on every broadcast.
 */
package com.obrolio.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.storage.AppStorage;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.Preferences;

public class CommandReciever extends BroadcastReceiver {
    private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    private static final String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    private static final String TAG = CommandReciever.class.getName();
    private static boolean bootCompleted = false;
    private static boolean mediaMounted = false;
    private static UpdateAppAlarmReceiver updateAppAlarmReceiver = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(Logger.LogLevel.OTHER, TAG, "onReceive(): " + intent.getAction());
        if (intent != null && intent.getAction() != null && intent.getAction().equals(BOOT_COMPLETED)) {
            bootCompleted = true;
            Logger.log(Logger.LogLevel.OTHER, TAG, "onReceive(): BOOT_COMPLETED");
            // Blocks the receiver for up to about 15 seconds while waiting for external storage.
            // When storage is already ready at boot, both flags get set in this one broadcast.
            if (isSDCardMounted()) {
                mediaMounted = true;
                Logger.log(Logger.LogLevel.OTHER, TAG, "onReceive(): MEDIA_MOUNTED");
            }
        } else if (intent != null && MEDIA_MOUNTED.equals(intent.getAction())) {
            // Storage that mounts after the boot broadcast stopped waiting still sets the flag.
            mediaMounted = true;
        }
        // Runs before the flags are cleared, so on the boot broadcast bootCompleted is still true
        // and the launch step inside is reached. Until a mount is also seen, bootCompleted stays
        // true, and later broadcasts reach that step as well.
        startAppOnBoot(context);
        if (mediaMounted && bootCompleted) {
            Logger.log(Logger.LogLevel.OTHER, TAG, "onReceive(): MEDIA_MOUNTED|BOOT_COMPLETED");
            mediaMounted = false;
            bootCompleted = false;
            startUpdateAlarm(context);
        }
        WatchDogUpgrade.start();
    }

    /**
     * The "$none" default means no boot app is configured. Otherwise the app folder is installed
     * from the system folder if it is absent. After boot, this package's own launch intent is
     * started with the app name and the current process id as extras.
     */
    private void startAppOnBoot(Context context) {
        StorageManager.init(context);
        String strAppName = Preferences.getString("PREF_KEY_BOOT_APP", "$none");
        if (strAppName.equalsIgnoreCase("$none")) {
            return;
        }
        ObrolioApp obrolioApp = new ObrolioApp(strAppName);
        if (!AppFolders.instance.getAppFolder(obrolioApp).exists()) {
            AppStorage.install(StorageManager.getInstance().getFolder("system").getChild(strAppName), false, false);
        }
        if (bootCompleted) {
            PackageManager manager = context.getPackageManager();
            try {
                Intent launchIntent = manager.getLaunchIntentForPackage("com.obrolio");
                if (launchIntent == null) {
                    // A missing launch intent is routed into the same catch as an unknown package,
                    // so it is only printed.
                    throw new PackageManager.NameNotFoundException();
                }
                launchIntent.addCategory("android.intent.category.LAUNCHER");
                launchIntent.putExtra("android.intent.extra.TEXT", Preferences.getString("PREF_KEY_BOOT_APP", "$none"));
                launchIntent.putExtra("appName", Preferences.getString("PREF_KEY_BOOT_APP", "$none"));
                launchIntent.putExtra("appProcessId", android.os.Process.myPid());
                context.startActivity(launchIntent);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls once per second. If storage is still not "mounted" after the 15th sleep, or the wait
     * is interrupted, it returns false.
     */
    private boolean isSDCardMounted() {
        String extStorageState = Environment.getExternalStorageState();
        int i = 0;
        while (!extStorageState.equals("mounted")) {
            try {
                Thread.sleep(1000L);
                extStorageState = Environment.getExternalStorageState();
                i++;
            } catch (InterruptedException e) {
                return false;
            }
            if (i >= 15) {
                return false;
            }
        }
        return true;
    }

    public static void startUpdateAlarm(Context context) {
        // Both conditions must hold to skip: a registered alarm and a receiver created in this
        // process. After a process restart the field is null, so a new receiver is made even when
        // the alarm already exists.
        if (isAlarmStarted(context) && updateAppAlarmReceiver != null) {
            return;
        }
        updateAppAlarmReceiver = new UpdateAppAlarmReceiver();
        // 3600000 ms is one hour.
        updateAppAlarmReceiver.SetAlarm(3600000L);
        updateAppAlarmReceiver.executeUpdate();
    }

    private static boolean isAlarmStarted(Context context) {
        try {
            // FLAG_NO_CREATE: only looks up an already registered alarm
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateAppAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
            return pIntent != null;
        } catch (Exception e) {
            return false;
        }
    }
}
