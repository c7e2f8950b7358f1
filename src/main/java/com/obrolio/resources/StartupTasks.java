package com.obrolio.resources;

import android.content.res.AssetManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resource start-up: copies the bundled `$defaultApp` out of the APK assets on first start,
 * (re)loads what Localizer caches and selects the app whose resources Localizer reads.
 */
public class StartupTasks {
    private static final String TAG = "StartupTasks";
    private static final String DEFAULT_APP = "$defaultApp";

    private static final StartupTasks instance = new StartupTasks();

    public static StartupTasks getInstance() {
        return instance;
    }

    /**
     * Selects the app whose resources Localizer reads first; null resets to the running app.
     */
    public void setAppId(String appId) {
        // Null resets to the running app.
        Localizer.getInstance().setAppId(appId);
        // Reload so the cached resources come from the newly selected app.
        Localizer.getInstance().reload();
    }

    /**
     * Copies assets/$defaultApp to files/apps/$defaultApp when that folder does not exist yet.
     */
    public void prepareResources() {
        File target = AppFolders.INSTANCE.getAppFolder(new ObrolioApp(DEFAULT_APP));
        // Only the folder's existence is checked, so changed assets in the APK are not copied over
        // an existing folder.
        if (target.exists()) {
            return;
        }
        try {
            copyAssets(ObrolioLauncherApplication.getInstance().getAssets(), DEFAULT_APP, target);
            Logger.log(Logger.LogLevel.INFO, TAG, "default app copied to " + target);
        } catch (IOException e) {
            // A failed copy is logged and start-up goes on; the copy is tried again on the next
            // start only if the folder still does not exist.
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "cannot copy the default app: " + e);
        }
    }

    public void loadResources() {
        Localizer.getInstance().reload();
    }

    /**
     * The style of that name in the given app only; null if missing.
     */
    public GnStyle getAppStyle(String appId, String styleName) {
        // No fallback to another app.
        return Localizer.getInstance().getStyle(new ObrolioApp(appId), styleName);
    }

    /**
     * An asset path with entries is a folder, one without is a file.
     */
    private void copyAssets(AssetManager assets, String path, File target) throws IOException {
        // list() gives an empty array for a file. An empty asset folder looks the same, and
        // opening it throws IOException.
        String[] entries = assets.list(path);
        if (entries == null || entries.length == 0) {
            try (InputStream in = assets.open(path)) {
                FileUtils.copyInputStreamToFile(in, target);
            }
            return;
        }
        target.mkdirs();
        for (String entry : entries) {
            // Asset paths always use "/": "$defaultApp/x" goes to target/x.
            copyAssets(assets, path + "/" + entry, new File(target, entry));
        }
    }
}
