package androidx.documentfile.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

/**
 * Reads one document's columns through the content resolver. A failed query gives the default
 * (null, false, 0), and every cursor is closed.
 */
class DocumentsContractApi19 {
    private static final String TAG = "DocumentFile";

    private DocumentsContractApi19() {
    }

    static String getName(Context context, Uri self) {
        return queryForString(context, self, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    static boolean isDirectory(Context context, Uri self) {
        // Putting the constant first gives false, not an exception, when the query yields null.
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(
                queryForString(context, self, DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    static long length(Context context, Uri self) {
        try (Cursor c = context.getContentResolver().query(self,
                new String[]{DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            // No row or a null size gives 0, the same as a failed query. Length alone cannot tell
            // an empty document from a missing one.
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            // A query that returns no cursor fails at the first call on it and ends up here too.
            Log.w(TAG, "Failed query: " + e);
        }
        return 0;
    }

    /**
     * True when a query for the document returns a row.
     */
    static boolean exists(Context context, Uri self) {
        try (Cursor c = context.getContentResolver().query(self,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            // One small column is enough, since only whether a row comes back is checked.
            return c.getCount() > 0;
        } catch (Exception e) {
            // Any failure counts as not existing, including a null cursor.
            Log.w(TAG, "Failed query: " + e);
            return false;
        }
    }

    private static String queryForString(Context context, Uri self, String column) {
        try (Cursor c = context.getContentResolver().query(self, new String[]{column}, null, null, null)) {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed query: " + e);
        }
        return null;
    }
}
