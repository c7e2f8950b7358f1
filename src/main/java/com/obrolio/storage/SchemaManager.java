package com.obrolio.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger;

/**
 * Owner of the launcher's one SQLite database (launcher.db): creates its tables (users, e-mails,
 * migration records, system devices, command log) and hands the open database to the table
 * classes.
 */
public class SchemaManager {
    private static final String TAG = "SchemaManager";
    private static final String DATABASE_NAME = "launcher.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Guarded by the class lock. It is null while the database is closed.
     */
    private static Helper helper;

    /**
     * The open launcher database; opens (and on first use creates) it when needed.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            // Uses the application instance, so the helper does not hold on to an activity.
            helper = new Helper(ObrolioLauncherApplication.getInstance());
        }
        // Opens the file on first use and runs onCreate if it is new. Later calls return the
        // already open database.
        return helper.getWritableDatabase();
    }

    public static synchronized void close() {
        if (helper != null) {
            helper.close();
            // Cleared so that the next getDatabase builds a new helper and reopens the file.
            helper = null;
            Logger.log(Logger.LogLevel.DATABASE, TAG, "database closed");
        }
    }

    /**
     * Creates or opens the tables.
     */
    public void initialize() {
        getDatabase();
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // At version 1, onCreate runs only when launcher.db does not exist yet. A higher
            // version would call onUpgrade on existing files.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // These statements reach only new database files. An existing launcher.db keeps the
            // tables it was created with.
            db.execSQL("CREATE TABLE users(user_id TEXT PRIMARY KEY, user_name TEXT, password TEXT, nfc TEXT, company TEXT, json TEXT)");
            db.execSQL("CREATE TABLE emails(id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, html TEXT, recipients TEXT, cc TEXT, bcc TEXT, attachments TEXT, user TEXT, status TEXT)");
            // At most one row per user and app pair.
            db.execSQL("CREATE TABLE migrations(user_id TEXT, app_id TEXT, is_apk INTEGER, PRIMARY KEY(user_id, app_id))");
            db.execSQL("CREATE TABLE system_devices(id INTEGER PRIMARY KEY AUTOINCREMENT, network_type TEXT, state TEXT, timestamp INTEGER, details TEXT)");
            // At most one log row per command document.
            db.execSQL("CREATE TABLE command_log(document_id TEXT PRIMARY KEY, executed_at INTEGER)");
            Logger.log(Logger.LogLevel.DATABASE, TAG, "tables created");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
