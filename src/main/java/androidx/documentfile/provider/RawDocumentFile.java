/*
 * Wraps a plain java.io.File as a DocumentFile and answers every query straight from the file
 * system. Children built by createDirectory and listFiles keep this object as their parent.
 */
package androidx.documentfile.provider;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RawDocumentFile extends DocumentFile {
    private File file;

    RawDocumentFile(DocumentFile parent, File file) {
        super(parent);
        this.file = file;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        File target = new File(this.file, displayName);
        // Succeeds when the directory already exists or mkdir creates it. If a regular file
        // already holds the name, or mkdir fails, the caller gets null.
        if (target.isDirectory() || target.mkdir()) {
            return new RawDocumentFile(this, target);
        }
        return null;
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(this.file);
    }

    @Override
    public String getName() {
        return this.file.getName();
    }

    @Override
    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    @Override
    public long length() {
        return this.file.length();
    }

    @Override
    public boolean exists() {
        return this.file.exists();
    }

    @Override
    public DocumentFile[] listFiles() {
        List<DocumentFile> result = new ArrayList<>();
        File[] files = this.file.listFiles();
        // File.listFiles gives null when this is not a directory or cannot be read, and that
        // yields an empty array.
        if (files != null) {
            for (File file : files) {
                result.add(new RawDocumentFile(this, file));
            }
        }
        return result.toArray(new DocumentFile[result.size()]);
    }
}
