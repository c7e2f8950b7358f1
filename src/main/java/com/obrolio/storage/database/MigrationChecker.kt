package com.obrolio.storage.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.obrolio.storage.SchemaManager

/**
 * Migration records in the launcher database's migrations table (user_id, app_id, is_apk): which
 * of a user's apps are APKs now, so a sub-app still installed as a zip is moved to its APK.
 */
object MigrationChecker {
    /**
     * Lets Java callers write MigrationChecker.instance.
     */
    @JvmField
    val instance = this

    /**
     * True when the app is recorded as an APK (for any user).
     */
    fun isMigratable(appId: String?): Boolean {
        // A null id matches nothing, so the answer is false without a query.
        if (appId == null) {
            return false
        }
        // user_id is not filtered: one user's APK record counts for every user.
        SchemaManager.getDatabase().query(
            "migrations", arrayOf("app_id"), "app_id = ? AND is_apk = 1", arrayOf(appId),
            null, null, null
        ).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    /**
     * Records (or replaces) whether the user's app is an APK (1) or a zip app (0).
     */
    fun record(userId: String?, appId: String?, isApk: Int) {
        val values = ContentValues()
        values.put("user_id", userId)
        values.put("app_id", appId)
        values.put("is_apk", isApk)
        // A row that conflicts on a unique key is deleted and this one inserted.
        SchemaManager.getDatabase().insertWithOnConflict("migrations", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
