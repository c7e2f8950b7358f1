package com.obrolio.storage;

import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Creates the launcher's folders (AppFolders) that are missing.
 */
public class FolderChecker {
    private static final String TAG = "FolderChecker";

    public void checkFolders() {
        // Each folder is tried on its own, so one failing getter does not stop the rest.
        ensure(() -> AppFolders.INSTANCE.getBaseFolder());
        ensure(() -> AppFolders.INSTANCE.getAppsFolder());
        ensure(() -> AppFolders.INSTANCE.getTmpFolder());
        ensure(() -> AppFolders.INSTANCE.getCouchDbFolder());
        ensure(() -> AppFolders.INSTANCE.getDebugFolder());
        ensure(() -> AppFolders.INSTANCE.getCrashReportsFolder());
        ensure(() -> AppFolders.INSTANCE.getCommandFolder());
        ensure(() -> AppFolders.INSTANCE.getMiscFolder());
        ensure(() -> AppFolders.INSTANCE.getApkFolder());
    }

    /**
     * The external folders throw when external storage is unavailable; that folder is then
     * skipped.
     */
    private void ensure(Callable<File> folder) {
        try {
            File file = folder.call();
            // Checked first so that existing folders are not logged. A failed mkdirs is silent.
            if (!file.exists() && file.mkdirs()) {
                Logger.log(Logger.LogLevel.OTHER, TAG, "created " + file);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "folder not available: " + e.getMessage());
        }
    }
}
