/*
 * Stand-in for Couchbase Lite's Document: a JSON object in <database dir>/<id>.json, written with
 * Jackson. As in Couchbase, the stored properties carry "_id" and "_rev"; every save bumps the
 * revision to "N-<hash of the content>".
 */
package com.couchbase.lite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Document {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final File file;
    private final String id;
    private Map<String, Object> properties = new HashMap<>();

    Document(File file, String id) {
        this.file = file;
        this.id = id;
        if (file.isFile()) {
            try {
                properties = MAPPER.readValue(file, new TypeReference<Map<String, Object>>() {});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public String getId() {
        return id;
    }

    /**
     * The saved properties with "_id" and "_rev"; empty before the first save.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Saves these properties as the new revision of the document.
     */
    public void putProperties(Map<String, Object> newProperties) {
        Map<String, Object> saved = new LinkedHashMap<>(newProperties);
        // Any given _rev is dropped unchecked; Couchbase Lite rejects a stale _rev as a conflict.
        saved.remove("_rev");
        saved.put("_id", id);
        String revision = getCurrentRevision();
        int generation = revision == null ? 1 : Integer.parseInt(revision.substring(0, revision.indexOf('-'))) + 1;
        try {
            // This uses the Java string hash, not the digest Couchbase Lite uses.
            String hash = Integer.toHexString(MAPPER.writeValueAsString(saved).hashCode());
            saved.put("_rev", generation + "-" + hash);
            file.getParentFile().mkdirs();
            MAPPER.writeValue(file, saved);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        properties = saved;
    }

    /**
     * The revision id, or null if the document was never saved.
     */
    public String getCurrentRevision() {
        return (String) properties.get("_rev");
    }

    /**
     * Removes the document and all its revisions.
     */
    public void purge() {
        file.delete();
        properties = new HashMap<>();
    }
}
