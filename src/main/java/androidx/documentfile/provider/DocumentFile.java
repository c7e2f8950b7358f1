package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * A file or folder seen the same way whether it is a plain java.io.File (RawDocumentFile), a
 * document inside a granted tree (TreeDocumentFile) or a single document Uri (SingleDocumentFile).
 * Each keeps a link to the folder it was reached from.
 */
public abstract class DocumentFile {
    /**
     * The factories always pass null here. The field never changes after construction, so
     * getParentFile only returns the folder this one was reached from.
     */
    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public static DocumentFile fromFile(File file) {
        // A plain file made here was not reached from any folder, so its parent is null.
        return new RawDocumentFile(null, file);
    }

    /**
     * The root document of a tree Uri (as granted by ACTION_OPEN_DOCUMENT_TREE); null when the Uri
     * is not a tree Uri.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if (!DocumentsContract.isTreeUri(treeUri)) {
            return null;
        }
        // This is the tree's root id. The document Uri is built under the tree Uri so that it
        // stays inside the granted tree.
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new SingleDocumentFile(null, context, singleUri);
    }

    /**
     * The folder this one was reached from; null for the one a factory made.
     */
    public DocumentFile getParentFile() {
        return parent;
    }

    /**
     * The child folder with this name; null on failure.
     */
    public abstract DocumentFile createDirectory(String displayName);

    public abstract Uri getUri();

    public abstract String getName();

    public abstract boolean isDirectory();

    public abstract long length();

    public abstract boolean exists();

    public abstract DocumentFile[] listFiles();
}
