package com.obrolio.storage.local;

import android.database.sqlite.SQLiteDatabase;

import com.obrolio.logging.Logger;
import com.obrolio.storage.SchemaManager;

/**
 * Local SQLite store of the running app (the launcher database).
 */
public class LocalStore {
    private static final String TAG = "LocalStore";

    /**
     * Created eagerly and holds no state.
     */
    private static final LocalStore instance = new LocalStore();

    public static LocalStore getInstance() {
        return instance;
    }

    public void open() {
        // The handle is used only for its path in the log and is not kept.
        SQLiteDatabase database = SchemaManager.getDatabase();
        Logger.log(Logger.LogLevel.DATABASE, TAG, "opened " + database.getPath());
    }
}
