/*
 * Stand-in for Couchbase Lite's Database: a named folder of JSON documents, one file
 * <dir>/<id>.json per document (see Document).
 */
package com.couchbase.lite;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Database {
    private static final String SUFFIX = ".json";

    private final File dir;

    public Database(File dir) {
        this.dir = dir;
    }

    /**
     * The saved document with this id, or null if there is none.
     */
    public Document getDocument(String id) {
        // This gives null when the document is unsaved; Couchbase Lite's getDocument creates the
        // document instead.
        File file = new File(dir, id + SUFFIX);
        return file.isFile() ? new Document(file, id) : null;
    }

    /**
     * A new document with this id; it is stored on its first putProperties.
     */
    public Document createDocument(String id) {
        return new Document(new File(dir, id + SUFFIX), id);
    }

    /**
     * Every saved document, ordered by id.
     */
    public List<Document> getAllDocuments() {
        List<Document> documents = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(SUFFIX)) {
                    documents.add(new Document(file, fileName.substring(0, fileName.length() - SUFFIX.length())));
                }
            }
        }
        return documents;
    }

    /**
     * Drops what the database keeps besides the current documents. Each save here replaces the
     * document's file, so no old revisions are kept and there is nothing to drop.
     */
    public void compact() {
    }

    /**
     * Removes the folder with all its documents.
     */
    public void delete() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
