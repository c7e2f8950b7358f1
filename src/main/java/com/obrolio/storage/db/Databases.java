package com.obrolio.storage.db;

import com.obrolio.storage.SchemaManager;

/**
 * Closes the open databases.
 */
public class Databases {

    public static void closeAll() {
        // Closes only SchemaManager's database.
        SchemaManager.close();
    }
}
