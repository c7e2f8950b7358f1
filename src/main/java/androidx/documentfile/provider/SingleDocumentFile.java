/*
 * Represents one document URI with no tree behind it, so it cannot create or list children. Name,
 * type, size and existence are fetched through DocumentsContractApi19 on every call, using the
 * stored context and URI, and nothing is cached here.
 */
package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;

class SingleDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    SingleDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        // A lone document URI has no tree to create a child under, so callers must be ready for
        // this exception.
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }
}
