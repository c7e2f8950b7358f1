package com.obrolio.storage.couch.tables.references;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tables an app references: one file per table in the app's database folder (beside its
 * configuration.xml), e.g. database/Orders.xml names the table (and database) "Orders".
 */
public class TableReferences {

    public static List<String> getReferencedTables(String appId) {
        List<String> tables = new ArrayList<>();
        File[] files = AppFolders.instance.getDatabaseFolder(new ObrolioApp(appId)).listFiles();
        // listFiles() is null when the folder is missing or no directory; then no tables, and
        // nothing is synchronized.
        if (files == null) {
            return tables;
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // Only the last extension is cut: "Orders.v2.xml" gives "Orders.v2". ".xml" (dot at 0)
            // and names without a dot stay whole.
            String table = dot > 0 ? name.substring(0, dot) : name;
            // Subfolders are skipped, and so is any configuration.<ext> file.
            if (file.isFile() && !table.equals("configuration")) {
                tables.add(table);
            }
        }
        return tables;
    }
}
