/*
 * Represents a document reached through a Storage Access Framework tree URI, so it can create
 * child directories and list children through the provider. The metadata getters delegate to
 * DocumentsContractApi19, while createDirectory and listFiles call DocumentsContract directly.
 * Every child made here keeps this object as its parent and shares its context.
 */
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class TreeDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    /**
     * Any exception from the resolver call is swallowed and reported as null, and createDirectory
     * passes that null on to its caller.
     */
    private static Uri createDocument(Context context, Uri self, String mimeType, String displayName) {
        try {
            ContentResolver resolver = context.getContentResolver();
            return DocumentsContract.createDocument(resolver, self, mimeType, displayName);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        // The directory MIME type tells the provider to create a folder rather than a file under
        // this document.
        Uri result = createDocument(this.context, this.uri, "vnd.android.document/directory", displayName);
        if (result != null) {
            return new TreeDocumentFile(this, this.context, result);
        }
        return null;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public String getName() {
        return DocumentsContractApi19.getName(this.context, this.uri);
    }

    @Override
    public boolean isDirectory() {
        return DocumentsContractApi19.isDirectory(this.context, this.uri);
    }

    @Override
    public long length() {
        return DocumentsContractApi19.length(this.context, this.uri);
    }

    @Override
    public boolean exists() {
        return DocumentsContractApi19.exists(this.context, this.uri);
    }

    @Override
    public DocumentFile[] listFiles() {
        DocumentFile[] result;
        ContentResolver resolver = this.context.getContentResolver();
        // The children URI is built from this tree URI plus this document's own id, so listing
        // works for any directory in the tree, not only its root.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(this.uri, DocumentsContract.getDocumentId(this.uri));
        List<Uri> results = new ArrayList<>();
        Cursor c = null;
        try {
            try {
                // Only the document_id column is requested. Names and types are fetched later, per
                // child, through the getters.
                c = resolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
                while (c.moveToNext()) {
                    String documentId = c.getString(0);
                    // Each child URI is built under the same tree, so later calls on the child are
                    // resolved through the tree rather than through a bare document URI.
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(this.uri, documentId);
                    results.add(documentUri);
                }
            } catch (Exception e) {
                // Any exception during the query or the iteration is logged. The children gathered
                // so far are still returned, which may be none.
                Log.w("DocumentFile", "Failed query: " + e);
            }
            Uri[] resultUris = results.toArray(new Uri[results.size()]);
            result = new DocumentFile[resultUris.length];
            for (int i = 0; i < resultUris.length; i++) {
                result[i] = new TreeDocumentFile(this, this.context, resultUris[i]);
            }
            // The cursor is closed here on the normal path and below on the throwing path.
            closeQuietly(c);
            return result;
        } catch (Throwable th) {
            closeQuietly(c);
            throw th;
        }
    }

    /**
     * Null is ignored, runtime exceptions from close propagate, and checked exceptions are
     * dropped.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception e) {
            }
        }
    }
}
