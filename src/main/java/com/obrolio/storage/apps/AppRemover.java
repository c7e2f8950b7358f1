package com.obrolio.storage.apps;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Deletes the stored data of sub-apps: the app's document store folder and its user data folder
 * (external cache apps/&lt;appId&gt;/userData, where AppFolders.getUserDataFolder() puts the running
 * app's). The app's own files stay.
 */
public class AppRemover {
    private static final String TAG = AppRemover.class.getName();

    public static void removeAppData(String appId) {
        // deleteQuietly throws nothing: a missing folder or a failed delete goes unnoticed.
        FileUtils.deleteQuietly(StorageManager.getInstance().getFolder(appId));
        File externalCache = ObrolioLauncherApplication.getInstance().getExternalCacheDir();
        // getExternalCacheDir() is null when external storage is unavailable; then only the
        // document store folder is removed.
        if (externalCache != null) {
            FileUtils.deleteQuietly(new File(externalCache, "apps" + File.separator + appId + File.separator + "userData"));
        }
        Logger.log(Logger.LogLevel.DATABASE, TAG, "Removed data of " + appId);
    }

    /**
     * Removes the data of every app in files/apps.
     */
    public static void removeAll() {
        // Only apps still listed in files/apps are reached.
        for (String appId : AppFolders.listAppIds()) {
            removeAppData(appId);
        }
    }
}
