/*
 * Stand-in for the maker's storage library setting StorageConfig: holds the database folder that
 * LayoutActivity sets from the configuration.
 */
package com.enaikoon.ag.storage.api.config;

public final class StorageConfig {
    private static String dbFolder;

    private StorageConfig() {
    }

    public static String getDbFolder() {
        return dbFolder;
    }

    public static void setDbFolder(String dbFolder) {
        StorageConfig.dbFolder = dbFolder;
    }
}
