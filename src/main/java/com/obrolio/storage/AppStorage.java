package com.obrolio.storage;

import android.os.Handler;
import android.os.Looper;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;
import com.obrolio.storage.apps.AppRemover;
import com.obrolio.utils.AppDownloader;
import com.obrolio.widgets.internal.GnAppManagerAdapter;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Sub-app installs: a package (a zip of the app folder's content, or an unpacked folder) becomes
 * files/apps/&lt;appId&gt;. Packages come from the "system" store (see AppDownloader) or from a zip
 * file. Also removes apps and their data.
 */
public class AppStorage {
    private static final String TAG = AppStorage.class.getName();

    /**
     * Downloads the app's package into the "system" store and installs it. Blocking. Ends the
     * app manager's install progress state of the app.
     */
    public void install(String appId) {
        try {
            AppDownloader.download(new ObrolioApp(appId));
            // With overwrite true, the old app folder is deleted before unpacking. The downloaded
            // package entry stays in the "system" store.
            install(StorageManager.getInstance().getStorage("system").getApp(appId), true, false);
        } finally {
            // Runs on the main thread whether the download or the install returned or threw, so
            // the app always leaves its install progress state.
            new Handler(Looper.getMainLooper()).post(() -> GnAppManagerAdapter.hmAppState.remove(appId));
        }
    }

    /**
     * Installs a "system" store package entry; its name is the app id.
     * @param overwrite   delete the app folder first
     * @param deleteEntry delete the package entry afterwards
     */
    public static void install(AppDirectory appEntry, boolean overwrite, boolean deleteEntry) {
        try {
            // The entry's name is taken as the app id, so it decides which files/apps folder is
            // written.
            installPackage(appEntry, appEntry.getName(), overwrite, deleteEntry);
        } catch (IOException e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Install of " + appEntry.getName() + " failed: " + e.getMessage());
        }
    }

    /**
     * @return true when the "system" store holds a package of the app
     */
    public static boolean isAppStored(String appId) {
        return StorageManager.getInstance().getStorage("system").getApp(appId).exists();
    }

    /**
     * Writes the app's package from the "system" store into zip (a temporary file) and installs
     * it from there.
     * @param overwrite delete the app folder first
     * @param deleteZip delete the zip afterwards
     */
    public static void restoreApp(File zip, String appId, boolean overwrite, boolean deleteZip) throws IOException {
        // The store entry must be a file here, because FileUtils.copyFile refuses a directory. An
        // existing zip is overwritten.
        FileUtils.copyFile(StorageManager.getInstance().getStorage("system").getApp(appId), zip);
        installPackage(zip, appId, overwrite, deleteZip);
    }

    /**
     * Deletes the app folder, and with withData also the app's stored data.
     */
    public static void removeApp(String appId, boolean withData) {
        // deleteQuietly ignores a missing folder and swallows delete errors, so removing an app
        // that is not installed only logs.
        FileUtils.deleteQuietly(AppFolders.getAppFolder(new ObrolioApp(appId)));
        if (withData) {
            AppRemover.removeAppData(appId);
        }
        Logger.log(Logger.LogLevel.INFO, TAG, "Removed app " + appId + (withData ? " and its data" : ""));
    }

    /**
     * Deletes the app folder and the app's data.
     */
    public static void clear(String appId) {
        removeApp(appId, true);
    }

    static void installPackage(File pkg, String appId, boolean overwrite, boolean deletePackage) throws IOException {
        // Checked before anything is deleted, so a missing package never costs the installed
        // folder when overwrite is set.
        if (!pkg.exists()) {
            throw new FileNotFoundException("No package " + pkg.getPath());
        }
        File appFolder = AppFolders.getAppFolder(new ObrolioApp(appId));
        if (overwrite) {
            // Without overwrite the package is merged over the existing folder: same-named files
            // are replaced and other files stay.
            FileUtils.deleteDirectory(appFolder);
        }
        if (pkg.isDirectory()) {
            FileUtils.copyDirectory(pkg, appFolder);
        } else {
            unzip(pkg, appFolder);
        }
        // Reached only after a complete copy or unzip. A failure above leaves the package in place
        // for another try.
        if (deletePackage) {
            FileUtils.forceDelete(pkg);
        }
        Logger.log(Logger.LogLevel.INFO, TAG, "Installed " + appId + " from " + pkg.getPath());
    }

    private static void unzip(File zip, File target) throws IOException {
        // The trailing separator makes the prefix test exact: for a target /x/app, the path
        // /x/app2/f must not pass.
        String targetPath = target.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Canonical paths resolve ".." and symlinks, so an entry such as "../other/f" is
                // refused before it is written. Entries unpacked before it stay.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Entry outside the app folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // copyToFile creates missing parent folders and leaves the zip stream open, so
                    // the loop can continue with the next entry.
                    FileUtils.copyToFile(in, file);
                }
            }
        }
    }
}
