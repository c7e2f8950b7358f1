package com.obrolio.storage;

import android.content.Context;

import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;

import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The running app's database configuration (database/configuration.xml). The file names the
 * database folder in a `<dbFolder>` element, e.g.
 * `<configuration><dbFolder>/path/to/db</dbFolder></configuration>`; without it the couch
 * database folder (AppFolders.getCouchDbFolder) is used.
 */
public class ConfigurationStore {
    private static final String TAG = "ConfigurationStore";

    /**
     * Static: it holds until reset() or until a later load finds a dbFolder element.
     */
    private static String dbFolder;

    public static void reset() {
        dbFolder = null;
    }

    public static void load(Context context, File file) {
        // A missing file keeps the previous dbFolder. Call reset() first to fall back to the couch
        // folder.
        if (!file.exists()) {
            return;
        }
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("dbFolder");
            // Only the first dbFolder element counts. A file without one keeps the previous value.
            if (nodes.getLength() > 0) {
                dbFolder = nodes.item(0).getTextContent().trim();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "cannot read " + file + ": " + e);
        }
    }

    public static String getDbFolder() {
        // An empty or whitespace-only element counts as unset, since load trimmed it.
        if (dbFolder == null || dbFolder.isEmpty()) {
            return AppFolders.INSTANCE.getCouchDbFolder().getAbsolutePath();
        }
        return dbFolder;
    }
}
