package com.obrolio.storage;

import com.obrolio.io.AppDirectory;

/**
 * Installs a "system" store package into files/apps/&lt;app&gt;; the same job as
 * AppStorage.install(AppDirectory, boolean, boolean).
 */
public class AppImporter {

    /**
     * @param overwrite   delete the app folder first
     * @param deleteEntry delete the package entry afterwards
     */
    public static void importApp(AppDirectory appEntry, boolean overwrite, boolean deleteEntry) {
        // AppStorage.install logs an IOException instead of throwing it, so a failed import is not
        // reported to the caller.
        AppStorage.install(appEntry, overwrite, deleteEntry);
    }
}
