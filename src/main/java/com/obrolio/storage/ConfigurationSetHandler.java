package com.obrolio.storage;

import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Configuration sets waiting to be applied: &lt;appId&gt;.zip files in
 * AppFolders.getConfigurationSetFolder(), each a zip of an app folder's content. Importing unzips
 * one into files/apps/&lt;appId&gt;; loading imports a waiting set and then deletes it.
 */
public class ConfigurationSetHandler {
    private static final String TAG = ConfigurationSetHandler.class.getName();

    public static boolean configurationSetIsWaiting(String appId) {
        // A set is waiting exactly when <appId>.zip exists in the configuration set folder.
        return zipOf(appId).exists();
    }

    /**
     * @param overwrite delete the app folder first
     * @param deleteZip delete the zip afterwards
     */
    public static void importConfigurationSet(File zip, String appId, boolean overwrite, boolean deleteZip) {
        try {
            // Errors, including a missing zip, are logged rather than thrown. A partly unpacked
            // set is not rolled back.
            AppStorage.installPackage(zip, appId, overwrite, deleteZip);
            Logger.log(Logger.LogLevel.INFO, TAG, "Configuration set of " + appId + " imported");
        } catch (IOException e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Configuration set of " + appId + " not imported: " + e.getMessage());
        }
    }

    /**
     * Imports the app's waiting configuration set, if any, and deletes it.
     * @param overwrite delete the app folder first
     */
    public static void loadConfigurationSet(String appId, boolean overwrite) {
        if (configurationSetIsWaiting(appId)) {
            // deleteZip is false here because the line below deletes the zip in every case, so a
            // set that failed to import is not retried.
            importConfigurationSet(zipOf(appId), appId, overwrite, false);
            deleteConfigurationSet(appId);
        }
    }

    public static void deleteConfigurationSet(String appId) {
        FileUtils.deleteQuietly(zipOf(appId));
    }

    private static File zipOf(String appId) {
        // The app id is used as the file name, e.g. app id "demo" gives demo.zip.
        return AppFolders.instance.getConfigurationSetFolder().getFile(appId + ".zip");
    }
}
