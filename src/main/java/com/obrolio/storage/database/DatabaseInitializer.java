package com.obrolio.storage.database;

import com.obrolio.logging.Logger;
import com.obrolio.storage.SchemaManager;

/**
 * Creates/opens the launcher database at start.
 */
public class DatabaseInitializer {
    private static final String TAG = "DatabaseInitializer";

    public static void initialize() {
        // Only the opening matters; the returned database is not kept.
        SchemaManager.getDatabase();
        Logger.log(Logger.LogLevel.DATABASE, TAG, "launcher database ready");
    }
}
