package com.obrolio.storage.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrolio.storage.SchemaManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The users known on this device, in the launcher database's users table
 * (user_id, user_name, password, nfc, company, json).
 */
public class UserDatabase {

    private static final String TABLE = "users";
    /**
     * Only id and json are read back; name, password, nfc and company are only written.
     */
    private static final String[] COLUMNS = {"user_id", "json"};

    /**
     * Deletes the user with this user name (the callers pass the backend user's name).
     */
    public static void deleteUser(String userName) {
        // Matches by name, not id, so every row with that name is deleted.
        SchemaManager.getDatabase().delete(TABLE, "user_name = ?", new String[]{userName});
    }

    public static List<UserRecord> getUsers() {
        List<UserRecord> users = new ArrayList<>();
        // An empty table gives an empty list; the cursor is closed by try-with-resources.
        try (Cursor cursor = SchemaManager.getDatabase().query(TABLE, COLUMNS, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                users.add(toRecord(cursor));
            }
        }
        return users;
    }

    /**
     * @return the user with this id, or null
     */
    public static UserRecord findUser(String userId) {
        try (Cursor cursor = SchemaManager.getDatabase().query(TABLE, COLUMNS, "user_id = ?", new String[]{userId}, null, null, null)) {
            // If several rows share the id, the first one the cursor returns is used.
            return cursor.moveToFirst() ? toRecord(cursor) : null;
        }
    }

    /**
     * @return the new row id, -1 on error
     */
    public static long insertUser(String userId, String userName, String password, String nfc, String company, String json) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        return SchemaManager.getDatabase().insert(TABLE, null, toValues(userId, userName, password, nfc, company, json));
    }

    /**
     * @return the number of rows changed
     */
    public static int updateUser(String userId, String userName, String password, String nfc, String company, String json) {
        SQLiteDatabase db = SchemaManager.getDatabase();
        // Returns 0 when no row has this id. Nothing is inserted then, so a new user needs
        // insertUser.
        return db.update(TABLE, toValues(userId, userName, password, nfc, company, json), "user_id = ?", new String[]{userId});
    }

    private static ContentValues toValues(String userId, String userName, String password, String nfc, String company, String json) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("user_name", userName);
        values.put("password", password);
        values.put("nfc", nfc);
        values.put("company", company);
        values.put("json", json);
        return values;
    }

    private static UserRecord toRecord(Cursor cursor) {
        // Column indexes follow COLUMNS: 0 is user_id, 1 is json.
        return new UserRecord(cursor.getString(0), cursor.getString(1));
    }
}
