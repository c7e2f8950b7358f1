package com.obrolio.storage.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrolio.storage.SchemaManager;

/**
 * Document ids of the prepared commands this device has executed, in the launcher database's
 * command_log table (document_id, executed_at), so a command runs once.
 */
public class CommandExecutionLog {

    private static final String TABLE = "command_log";

    public static void markExecuted(String documentId) {
        ContentValues values = new ContentValues();
        values.put("document_id", documentId);
        values.put("executed_at", System.currentTimeMillis());
        // On a unique-key conflict on document_id, the row is replaced and executed_at refreshed.
        SchemaManager.getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static boolean isRecorded(String documentId) {
        try (Cursor cursor = SchemaManager.getDatabase().query(TABLE, new String[]{"document_id"}, "document_id = ?", new String[]{documentId}, null, null, null)) {
            // True when any row exists for this id, whatever its executed_at.
            return cursor.moveToFirst();
        }
    }

    public static void clearRecord(String documentId) {
        // Without the record, the command counts as not executed and can run again.
        SchemaManager.getDatabase().delete(TABLE, "document_id = ?", new String[]{documentId});
    }
}
