package com.obrolio.storage;

import android.content.Context;
import android.content.Intent;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;
import com.obrolio.storage.couch.tables.references.TableReferences;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Opens the document databases (one folder each in the couch folder) and keeps them open by name.
 */
public class CouchDb {

    private static final String TAG = CouchDb.class.getName();
    private static final String DB_RESET_FINISHED = "com.obrolio.DB_RESET_FINISHED";

    /**
     * Guarded by this. Exactly one Database object per name, shared by all callers.
     */
    private final Map<String, Database> databases = new HashMap<>();

    public CouchDb() {
    }

    public synchronized Database getDatabase(String name) {
        Database database = databases.get(name);
        if (database == null) {
            // Opened on first request, so names that are never asked for cost nothing.
            database = new Database(AppFolders.instance.getCouchDbFolder().child(name));
            databases.put(name, database);
        }
        return database;
    }

    /**
     * The document with this id, or null if the database has none.
     */
    public Document getDocument(Database database, String id) {
        return database.getDocument(id);
    }

    /**
     * Deletes the app databases (the open ones and the tables every installed app references) and
     * opens them again empty, then broadcasts DB_RESET_FINISHED. The launcher's own "system"
     * database (commands, app packages) stays.
     */
    public void reinitialize() {
        synchronized (this) {
            // This is a copy because the loop removes from databases. The set drops names that are
            // both open and referenced.
            Set<String> names = new LinkedHashSet<>(databases.keySet());
            for (String appId : AppFolders.instance.listAppIds()) {
                names.addAll(TableReferences.getReferencedTables(appId));
            }
            // "system" is kept even when an app references a table of that name.
            names.remove("system");
            for (String name : names) {
                // getDatabase first opens a referenced table that is not open yet, so its folder
                // is deleted too. Removing it and then calling getDatabase opens a fresh, empty
                // object.
                getDatabase(name).delete();
                databases.remove(name);
                getDatabase(name);
                Logger.log(Logger.LogLevel.DATABASE, TAG, "database reset: " + name);
            }
        }
        // Sent outside the lock. setPackage limits delivery to this app's receivers.
        Context context = StorageManager.getInstance().getContext();
        Intent intent = new Intent(DB_RESET_FINISHED);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
