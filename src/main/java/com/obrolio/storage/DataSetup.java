package com.obrolio.storage;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;

import java.io.File;

/**
 * Data set-up after storage initialisation: the launcher's folders, and an app's database folder.
 */
public class DataSetup {
    private static final String TAG = "DataSetup";

    public static void prepare() {
        // Folders that cannot be obtained are logged and skipped by FolderChecker, so this call
        // goes on for them.
        StorageManager.getInstance().getFolderChecker().checkFolders();
        Logger.log(Logger.LogLevel.DATABASE, TAG, "data prepared");
    }

    /**
     * Creates the app's database folder when missing.
     */
    public static void prepare(String appId) {
        File databaseFolder = AppFolders.INSTANCE.getDatabaseFolder(new ObrolioApp(appId));
        // mkdirs also creates missing parents. Its result is not checked, so a failure shows up
        // only when the folder is used.
        if (!databaseFolder.exists()) {
            databaseFolder.mkdirs();
        }
        Logger.log(Logger.LogLevel.DATABASE, TAG, "data prepared for " + appId);
    }
}
