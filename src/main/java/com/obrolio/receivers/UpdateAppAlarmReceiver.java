package com.obrolio.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.storage.AppImporter;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AppDownloader;
import com.obrolio.utils.StringsXmlReader;

/**
 * Periodic update check: a repeating alarm to this receiver; each alarm (and executeUpdate) updates
 * the installed zip apps of the logged-in user whose backend version is newer, then checks the
 * launcher itself (WatchDogUpgrade).
 */
public class UpdateAppAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = UpdateAppAlarmReceiver.class.getName();

    /**
     * The user handed over at login; the update checks the user as last fetched
     * (StorageManager.getUser).
     */
    public static AgUserAndroid agUserAndroid;

    public UpdateAppAlarmReceiver() {
    }

    /**
     * Sets the repeating alarm (interval in ms), first after one interval.
     */
    public void SetAlarm(long interval) {
        Context context = ObrolioLauncherApplication.getInstance();
        // Request code 0 and the same Intent give a matching PendingIntent, so calling this again
        // replaces the earlier alarm instead of adding one. FLAG_IMMUTABLE is required on newer
        // targets.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, UpdateAppAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device. Repeating alarms are inexact on current Android. With an
        // interval of 3600000 the first check comes about an hour after the call.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
        Logger.log(Logger.LogLevel.OTHER, TAG, "update alarm every " + interval + " ms");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread; executeUpdate moves the work to the executor.
        executeUpdate();
    }

    /**
     * In the background: downloads and imports every installed zip app of the user whose backend
     * version is higher than its settings' app_version, then checks the launcher.
     */
    public void executeUpdate() {
        // Read on the calling thread; the background task works on this snapshot.
        final AgUserAndroid user = StorageManager.getUser();
        ObrolioLauncherApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // With no user or no applications only the launcher check runs.
                if (user != null && user.getApplications() != null) {
                    for (AgAppAndroid app : user.getApplications()) {
                        // APK apps are skipped; only zip apps are updated here.
                        if (!app.isApk() && isNewer(app)) {
                            Logger.log(Logger.LogLevel.OTHER, TAG, "updating " + app.getName() + " to " + app.getVersion());
                            AppDownloader.download(app);
                            // Re-reads the app from the "system" storage after the download, so
                            // the import sees what was just fetched.
                            AppImporter.importApp(StorageManager.getInstance().getStorage("system").getApp(app.getName()), true, false);
                        }
                    }
                }
                WatchDogUpgrade.checkForUpgrade();
            }
        });
    }

    /**
     * Versions compare as decimal numbers ("2.1" is newer than "2.0"); an app that is not
     * installed or has no readable version is not updated.
     */
    private static boolean isNewer(AgAppAndroid app) {
        ObrolioApp obrolioApp = new ObrolioApp(app.getName());
        // An app that is not installed is never installed by this check.
        if (!AppFolders.instance.getAppFolder(obrolioApp).exists()) {
            return false;
        }
        try {
            String installed = StringsXmlReader.readValue(AppFolders.instance.getSettingsFolder(obrolioApp).getFile("common.xml"), "app_version");
            // Compared as doubles, "2.10" equals "2.1" and is older than "2.9". A missing or
            // non-numeric version throws, which counts as not newer.
            return Double.parseDouble(app.getVersion()) > Double.parseDouble(installed);
        } catch (Exception e) {
            return false;
        }
    }
}
